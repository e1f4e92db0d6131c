/*
 * Throttles GUI clicks per player with a shared static map of last accepted click times.
 */
package com.lorretix.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GuiSecurity {

    private GuiSecurity() {}

    private static final Map<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();
    private static final long CLICK_COOLDOWN_MS = 200;

    /** Returns true if the player is still on cooldown from a recent click. */
    public static boolean isRateLimited(UUID playerId) {
        long now = System.currentTimeMillis();
        Long lastClick = COOLDOWNS.get(playerId);
        if (lastClick != null && (now - lastClick) < CLICK_COOLDOWN_MS) {
            return true;
        }
        // Only accepted clicks refresh the timestamp: with clicks at 0, 150 and 300 ms, the one at
        // 150 is blocked and the one at 300 passes.
        COOLDOWNS.put(playerId, now);
        return false;
    }

    public static void clearCooldown(UUID playerId) {
        COOLDOWNS.remove(playerId);
    }
}
