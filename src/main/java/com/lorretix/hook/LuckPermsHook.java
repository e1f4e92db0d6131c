package com.lorretix.hook;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

import org.bukkit.entity.Player;

/**
 * Optional LuckPerms integration. Per-player meta values override the pay tax and the max balance
 * from config.yml. Only users LuckPerms already holds in memory are read, so no lookup here ever
 * waits on LuckPerms loading a user.
 */
public final class LuckPermsHook {

    /** Meta key holding a player's pay tax in percent, for example 10 for 10%. */
    private static final String PAY_TAX_KEY = "economyprovider-pay-tax";

    /** Meta key holding a player's max balance; zero or less means no limit. */
    private static final String MAX_BALANCE_KEY = "economyprovider-max-balance";

    /**
     * Null until init succeeds. Read from any thread, so volatile.
     */
    private static volatile LuckPerms luckPerms;

    private LuckPermsHook() {}

    /**
     * Fetches the LuckPerms API. Any failure, including LuckPerms classes missing at runtime,
     * leaves the hook unavailable.
     */
    public static void init(Logger logger) {
        try {
            luckPerms = LuckPermsProvider.get();
            logger.info("Hooked into LuckPerms.");
        } catch (Exception | LinkageError e) {
            luckPerms = null;
            logger.warning("Could not hook into LuckPerms: " + e.getMessage());
        }
    }

    public static boolean isAvailable() {
        return luckPerms != null;
    }

    /**
     * The player's pay tax percentage from LuckPerms meta, or the fallback.
     */
    public static double getPayTax(Player player, double fallback) {
        return getMetaNumber(player.getUniqueId(), PAY_TAX_KEY, fallback);
    }

    /**
     * The player's max balance from LuckPerms meta, or the fallback. Works for offline players
     * only while LuckPerms still has them loaded.
     */
    public static double getMaxBalance(UUID uuid, double fallback) {
        return getMetaNumber(uuid, MAX_BALANCE_KEY, fallback);
    }

    /**
     * Reads a numeric meta value. The fallback is returned when LuckPerms is unavailable, the user
     * is not loaded, the key is unset or the value is not a number.
     */
    private static double getMetaNumber(UUID uuid, String key, double fallback) {
        LuckPerms lp = luckPerms;
        if (lp == null) return fallback;

        // getUser only looks at loaded users and returns null otherwise; loadUser would block.
        User user = lp.getUserManager().getUser(uuid);
        if (user == null) return fallback;

        String value = user.getCachedData().getMetaData().getMetaValue(key);
        if (value == null) return fallback;
        try {
            // BigDecimal rejects "NaN" and "Infinity", which Double.parseDouble would accept.
            return new BigDecimal(value.trim()).doubleValue();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
