package com.lorretix.vault;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.event.EconomyTransactionEvent;
import com.lorretix.manager.BalanceManager;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;
import com.lorretix.util.MoneyUtil;
import com.lorretix.util.TransactionLock;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * The Vault economy other plugins call. Balances live in {@link BalanceManager}; every deposit or
 * withdrawal made here runs under the player's transaction lock, fires the plugin's events and is
 * logged as a PLUGIN_* transaction.
 *
 * Vault calls can come from any thread. Both events take their async flag from the thread that
 * builds them, so they are built and fired on the calling thread.
 */
public class VaultEconomyImpl implements Economy {

    /** Source recorded in the log and the events for every transaction made through Vault. */
    private static final String SOURCE = "Vault";

    /** The answer of every bank member: hasBankSupport() is false. */
    private static final EconomyResponse NO_BANKS =
            new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, "Banks are not supported");

    private final EconomyProviderPlugin plugin;

    public VaultEconomyImpl(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    // ================================================================
    // Provider info
    // ================================================================

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "EconomyProvider";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        return MoneyUtil.SCALE;
    }

    @Override
    public String format(double amount) {
        return MoneyUtil.format(amount);
    }

    @Override
    public String currencyNamePlural() {
        return plugin.getEcoConfig().getCurrencyNamePlural();
    }

    @Override
    public String currencyNameSingular() {
        return plugin.getEcoConfig().getCurrencyNameSingular();
    }

    // ================================================================
    // Accounts & balances
    // ================================================================

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return plugin.getBalanceManager().hasAccount(player.getUniqueId());
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        // False when the account already exists.
        return plugin.getBalanceManager().createAccount(player.getUniqueId(), player.getName());
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return plugin.getBalanceManager().getBalance(player.getUniqueId()).doubleValue();
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // A double comparison, so a NaN amount answers false instead of throwing.
        return getBalance(player) >= amount;
    }

    // ================================================================
    // Transactions
    // ================================================================

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return transact(player, amount, TransactionType.PLUGIN_WITHDRAW);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return transact(player, amount, TransactionType.PLUGIN_DEPOSIT);
    }

    /**
     * Shared path of withdrawPlayer and depositPlayer. The type is PLUGIN_WITHDRAW or
     * PLUGIN_DEPOSIT; a withdrawal is logged and evented with a negative amount.
     */
    private EconomyResponse transact(OfflinePlayer player, double amount, TransactionType type) {
        UUID uuid = player.getUniqueId();
        BalanceManager bm = plugin.getBalanceManager();
        boolean withdraw = type == TransactionType.PLUGIN_WITHDRAW;

        // Nothing would store the money of a player without an account.
        if (!hasAccount(player)) {
            return failure(uuid, "Player has no account");
        }
        // Infinities are refused with NaN: BigDecimal.valueOf cannot represent either.
        if (!Double.isFinite(amount)) {
            return failure(uuid, "Invalid amount");
        }
        if (amount < 0) {
            return failure(uuid, withdraw ? "Cannot withdraw a negative amount" : "Cannot deposit a negative amount");
        }
        // The minimum is compared before rounding, so 0.004 stays below a 0.01 minimum.
        BigDecimal minimum = plugin.getEcoConfig().getMinTransaction();
        if (BigDecimal.valueOf(amount).compareTo(minimum) < 0) {
            return failure(uuid, "Amount is below the minimum transaction of " + MoneyUtil.format(minimum));
        }
        BigDecimal value = MoneyUtil.of(amount);
        BigDecimal signed = withdraw ? value.negate() : value;

        ReentrantLock lock = TransactionLock.getPlayerLock(uuid);
        if (!TransactionLock.tryLockWithTimeout(lock)) {
            return failure(uuid, "Account is busy, try again");
        }
        try {
            EconomyTransactionEvent event = new EconomyTransactionEvent(uuid, null, signed, type, SOURCE);
            if (!event.callEvent()) {
                return failure(uuid, "Transaction cancelled");
            }

            BigDecimal before = bm.getBalance(uuid);
            if (withdraw) {
                if (!bm.withdraw(uuid, value)) return failure(uuid, "Insufficient funds");
            } else {
                if (!bm.deposit(uuid, value)) return failure(uuid, "Deposit would exceed the max balance");
            }
            BigDecimal after = bm.getBalance(uuid);

            plugin.getTransactionLogger().logAsync(Transaction.builder()
                    .playerUuid(uuid)
                    .amount(signed)
                    .balanceBefore(before)
                    .balanceAfter(after)
                    .type(type)
                    .source(SOURCE)
                    .timestamp(System.currentTimeMillis())
                    .build());

            new EconomyTransactionCompleteEvent(uuid, null, signed, before, after, type, SOURCE).callEvent();

            return new EconomyResponse(value.doubleValue(), after.doubleValue(), ResponseType.SUCCESS, null);
        } finally {
            lock.unlock();
        }
    }

    // ================================================================
    // Name and world overloads: a name resolves to the server's offline player, and balances are
    // global, so the world is ignored.
    // ================================================================

    @Override public boolean hasAccount(String playerName) { return hasAccount(Bukkit.getOfflinePlayer(playerName)); }
    @Override public boolean hasAccount(String playerName, String worldName) { return hasAccount(playerName); }
    @Override public boolean hasAccount(OfflinePlayer player, String worldName) { return hasAccount(player); }

    @Override public double getBalance(String playerName) { return getBalance(Bukkit.getOfflinePlayer(playerName)); }
    @Override public double getBalance(String playerName, String world) { return getBalance(playerName); }
    @Override public double getBalance(OfflinePlayer player, String world) { return getBalance(player); }

    @Override public boolean has(String playerName, double amount) { return has(Bukkit.getOfflinePlayer(playerName), amount); }
    @Override public boolean has(String playerName, String worldName, double amount) { return has(playerName, amount); }
    @Override public boolean has(OfflinePlayer player, String worldName, double amount) { return has(player, amount); }

    @Override public EconomyResponse withdrawPlayer(String playerName, double amount) { return withdrawPlayer(Bukkit.getOfflinePlayer(playerName), amount); }
    @Override public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) { return withdrawPlayer(playerName, amount); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) { return withdrawPlayer(player, amount); }

    @Override public EconomyResponse depositPlayer(String playerName, double amount) { return depositPlayer(Bukkit.getOfflinePlayer(playerName), amount); }
    @Override public EconomyResponse depositPlayer(String playerName, String worldName, double amount) { return depositPlayer(playerName, amount); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) { return depositPlayer(player, amount); }

    @Override public boolean createPlayerAccount(String playerName) { return createPlayerAccount(Bukkit.getOfflinePlayer(playerName)); }
    @Override public boolean createPlayerAccount(String playerName, String worldName) { return createPlayerAccount(playerName); }
    @Override public boolean createPlayerAccount(OfflinePlayer player, String worldName) { return createPlayerAccount(player); }

    // ================================================================
    // Banks: not supported
    // ================================================================

    @Override public EconomyResponse createBank(String name, String player) { return NO_BANKS; }
    @Override public EconomyResponse createBank(String name, OfflinePlayer player) { return NO_BANKS; }
    @Override public EconomyResponse deleteBank(String name) { return NO_BANKS; }
    @Override public EconomyResponse bankBalance(String name) { return NO_BANKS; }
    @Override public EconomyResponse bankHas(String name, double amount) { return NO_BANKS; }
    @Override public EconomyResponse bankWithdraw(String name, double amount) { return NO_BANKS; }
    @Override public EconomyResponse bankDeposit(String name, double amount) { return NO_BANKS; }
    @Override public EconomyResponse isBankOwner(String name, String playerName) { return NO_BANKS; }
    @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) { return NO_BANKS; }
    @Override public EconomyResponse isBankMember(String name, String playerName) { return NO_BANKS; }
    @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) { return NO_BANKS; }
    @Override public List<String> getBanks() { return List.of(); }

    /** A FAILURE that moved nothing, carrying the player's current balance and the reason. */
    private EconomyResponse failure(UUID uuid, String reason) {
        double balance = plugin.getBalanceManager().getBalance(uuid).doubleValue();
        return new EconomyResponse(0, balance, ResponseType.FAILURE, reason);
    }
}
