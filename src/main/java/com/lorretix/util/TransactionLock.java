package com.lorretix.util;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class TransactionLock {

    /**
     * Player locks and banknote locks share one map and are kept apart by key prefix.
     */
    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private TransactionLock() {}

    public static ReentrantLock getPlayerLock(UUID playerId) {
        return LOCKS.computeIfAbsent("player:" + playerId, k -> new ReentrantLock());
    }

    public static ReentrantLock getBanknoteLock(UUID playerId) {
        return LOCKS.computeIfAbsent("banknote:" + playerId, k -> new ReentrantLock());
    }

    public static void cleanupPlayer(UUID playerId) {
        String key = "player:" + playerId;
        // The entry is kept while the lock is held or threads are queued on it. Otherwise it is
        // removed, and the next getPlayerLock call creates a new lock.
        LOCKS.computeIfPresent(key, (k, lock) -> lock.isLocked() || lock.hasQueuedThreads() ? lock : null);
    }

    public static void cleanupBanknote(UUID playerId) {
        String key = "banknote:" + playerId;
        LOCKS.computeIfPresent(key, (k, lock) -> lock.isLocked() || lock.hasQueuedThreads() ? lock : null);
    }

    /** Tries to acquire the lock within 5 seconds. */
    public static boolean tryLockWithTimeout(ReentrantLock lock) {
        try {
            // Returns false after 5 s instead of blocking indefinitely. Callers should unlock only
            // when this returns true.
            return lock.tryLock(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the caller's thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Clears all locks. */
    public static void clearAll() {
        LOCKS.clear();
    }

    public static int activeLockCount() {
        return LOCKS.size();
    }
}
