package com.lorretix.manager;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.hook.LuckPermsHook;
import com.lorretix.model.PlayerAccount;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;
import com.lorretix.storage.StorageProvider;
import com.lorretix.util.MoneyUtil;
import com.lorretix.util.SchedulerUtil;
import com.lorretix.util.TaskHandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Core balance manager. ConcurrentHashMap cache with dirty flag tracking.
 * Flushes changes to storage on a configurable interval.
 */
public class BalanceManager {

    private final EconomyProviderPlugin plugin;

    /**
     * In-memory balance cache. ConcurrentHashMap for thread-safe reads/writes.
     * All modifications go through this map first, then sync to storage.
     */
    private final ConcurrentHashMap<UUID, BigDecimal> balanceCache = new ConcurrentHashMap<>();

    /** Dirty flag set — true means balance has changed since last DB sync. */
    private final ConcurrentHashMap<UUID, Boolean> dirtyFlags = new ConcurrentHashMap<>();

    /** Name-to-UUID cache for resolving offline players. */
    private final ConcurrentHashMap<String, UUID> nameCache = new ConcurrentHashMap<>();

    private final StorageProvider storage;

    private TaskHandle syncTask;

    public BalanceManager(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
        this.storage = plugin.getStorage();
    }

    // ================================================================
    // Lifecycle
    // ================================================================

    /**
     * Start the periodic balance sync task.
     */
    public void startSyncTask() {
        int intervalSec = plugin.getEcoConfig().getBalanceSyncInterval();
        // At 20 server ticks per second, 300 seconds becomes 6000 ticks. The long literal keeps
        // the product in long arithmetic.
        long ticks = intervalSec * 20L;
        // syncAll runs off the main thread. The first run comes one full interval after start, not
        // immediately.
        syncTask = SchedulerUtil.runAsyncTimer(plugin, this::syncAll, ticks, ticks);
    }

    public void stopSyncTask() {
        if (syncTask != null) syncTask.cancel();
    }

    /**
     * Pre-load all name->UUID mappings from DB for offline player resolution.
     */
    public void loadNameCache() {
        // Keys are lower-cased so that resolveUUID, which also lower-cases, matches names
        // regardless of case. When two names differ only in case, the later entry replaces the
        // earlier one.
        storage.getAllNameUuidMappings().forEach((name, uuid) -> nameCache.put(name.toLowerCase(), uuid));
    }

    // ================================================================
    // Player lifecycle
    // ================================================================

    /**
     * Called on player join. Loads balance into cache.
     * Creates account with starting balance if first join.
     */
    public void loadPlayer(UUID uuid, String username) {
        PlayerAccount account = storage.getAccount(uuid);
        if (account == null) {
            // First join — create account
            BigDecimal start = plugin.getEcoConfig().getStartingBalance();
            // The new row already holds the starting balance, so the cache entry is not flagged
            // dirty.
            storage.createAccount(uuid, username, start);
            balanceCache.put(uuid, start);

            // Log starting balance transaction
            plugin.getTransactionLogger().logAsync(
                    new Transaction.Builder()
                            .playerUuid(uuid)
                            .amount(start)
                            .balanceBefore(BigDecimal.ZERO)
                            .balanceAfter(start)
                            .type(TransactionType.STARTING_BALANCE)
                            .source("First join")
                            .timestamp(System.currentTimeMillis())
                            .build()
            );
        } else {
            // The stored balance replaces a value already cached for this UUID, unless that value
            // holds changes not yet written to storage.
            if (!dirtyFlags.containsKey(uuid)) balanceCache.put(uuid, account.getBalance());
            // Update username if changed
            if (!username.equals(account.getUsername())) {
                // The comparison is case-sensitive, so a change in capitalisation alone also
                // updates storage.
                storage.updateUsername(uuid, username);
            }
        }

        nameCache.put(username.toLowerCase(), uuid);
    }

    /**
     * Called on player quit. Flush to DB and remove from cache.
     */
    public void unloadPlayer(UUID uuid) {
        // Flush before removing from the cache, because flushPlayer reads the balance from
        // balanceCache. Removing it first would leave nothing to write.
        flushPlayer(uuid);
        balanceCache.remove(uuid);
        dirtyFlags.remove(uuid);
    }

    // ================================================================
    // Balance operations
    // ================================================================

    /**
     * Get a player's balance (from cache if loaded, otherwise from DB).
     */
    public BigDecimal getBalance(UUID uuid) {
        BigDecimal cached = balanceCache.get(uuid);
        if (cached != null) return cached;

        // Not cached — check DB
        PlayerAccount account = storage.getAccount(uuid);
        // Both an unknown account and a real zero balance return zero. The storage result is not
        // cached here.
        return account != null ? account.getBalance() : BigDecimal.ZERO;
    }

    /**
     * Check if a player has an account.
     */
    public boolean hasAccount(UUID uuid) {
        if (balanceCache.containsKey(uuid)) return true;
        return storage.accountExists(uuid);
    }

    /**
     * Create an account for a player.
     */
    public boolean createAccount(UUID uuid, String username) {
        // Only a successful storage insert is mirrored into the caches.
        if (hasAccount(uuid)) return false;

        BigDecimal start = plugin.getEcoConfig().getStartingBalance();
        boolean created = storage.createAccount(uuid, username, start);
        if (created) {
            balanceCache.put(uuid, start);
            nameCache.put(username.toLowerCase(), uuid);
        }
        return created;
    }

    /**
     * Get the effective maximum balance for a player.
     * Respects LuckPerms meta override if available, otherwise uses server config.
     * A value of zero or less means no limit.
     */
    private BigDecimal resolveMaxBalance(UUID uuid) {
        BigDecimal configMax = plugin.getEcoConfig().getMaxBalance();
        if (!LuckPermsHook.isAvailable()) return configMax;
        // The config limit is passed in as the default. The result travels through a double, so
        // very large or finely scaled limits can lose precision.
        return BigDecimal.valueOf(LuckPermsHook.getMaxBalance(uuid, configMax.doubleValue()));
    }

    /**
     * Set a player's balance. Enforces max-balance limit.
     * Respects per-player LuckPerms override.
     * Returns false if the new balance would exceed the allowed maximum or is negative.
     */
    public boolean setBalance(UUID uuid, BigDecimal amount) {
        // Rounding comes first so the limit checks compare the exact value that gets stored.
        amount = MoneyUtil.round(amount);

        BigDecimal maxBalance = resolveMaxBalance(uuid);

        // Check max balance limit (only enforced when positive)
        if (maxBalance.compareTo(BigDecimal.ZERO) > 0 && amount.compareTo(maxBalance) > 0) {
            return false;
        }

        // Negative balances are refused even when the cap is disabled.
        if (amount.compareTo(BigDecimal.ZERO) < 0) {
            return false;
        }

        balanceCache.put(uuid, amount);
        dirtyFlags.put(uuid, true);

        // Immediate async DB save for set operations
        // The flush writes whatever value is cached by then, and nothing if a flush since has
        // already written it.
        SchedulerUtil.runAsync(plugin, () -> flushPlayer(uuid));
        return true;
    }

    /**
     * Ensure balance is loaded into cache.
     */
    private void ensureCached(UUID uuid) {
        if (balanceCache.containsKey(uuid)) return;
        PlayerAccount account = storage.getAccount(uuid);
        BigDecimal balance = account != null ? account.getBalance() : BigDecimal.ZERO;
        // putIfAbsent keeps a value that another thread cached in the meantime. A missing account
        // is cached as zero.
        balanceCache.putIfAbsent(uuid, balance);
    }

    /**
     * Deposit into a player's balance. Enforces max-balance limit.
     * Returns false if deposit would exceed max-balance.
     */
    public boolean deposit(UUID uuid, BigDecimal amount) {
        // Zero and negative amounts are refused.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;

        // The limit is resolved before compute, so the LuckPerms lookup does not run while the map
        // holds this key's lock.
        BigDecimal maxBalance = resolveMaxBalance(uuid);
        ensureCached(uuid);

        // A one-element array lets the lambda report the outcome, since captured locals must be
        // effectively final.
        final boolean[] success = {false};
        // compute is atomic per key, so concurrent deposits and withdrawals on one UUID cannot
        // overwrite each other.
        balanceCache.compute(uuid, (id, current) -> {
            // A null here means the entry was removed after ensureCached ran; it is treated as
            // zero.
            if (current == null) current = BigDecimal.ZERO;
            BigDecimal newBal = MoneyUtil.round(current.add(amount));

            // The cap is checked after rounding. With a limit of 1000, a balance of 999.99 plus
            // 0.02 gives 1000.01, which is refused and leaves the balance unchanged.
            if (maxBalance.compareTo(BigDecimal.ZERO) > 0 && newBal.compareTo(maxBalance) > 0) {
                success[0] = false;
                return current;
            }

            success[0] = true;
            return newBal;
        });

        if (success[0]) {
            dirtyFlags.put(uuid, true);
        }
        return success[0];
    }

    /**
     * Withdraw from a player's balance.
     * Returns false if insufficient funds.
     */
    public boolean withdraw(UUID uuid, BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;

        ensureCached(uuid);

        final boolean[] success = {false};
        balanceCache.compute(uuid, (id, current) -> {
            if (current == null) current = BigDecimal.ZERO;

            // Withdrawing the whole balance is allowed and leaves exactly zero.
            if (current.compareTo(amount) < 0) {
                success[0] = false;
                return current;
            }

            success[0] = true;
            return MoneyUtil.round(current.subtract(amount));
        });

        if (success[0]) {
            dirtyFlags.put(uuid, true);
        }
        return success[0];
    }

    // ================================================================
    // Name resolution (for offline players)
    // ================================================================

    /**
     * Resolve a player name to UUID. Checks cache, then DB.
     */
    public UUID resolveUUID(String name) {
        UUID cached = nameCache.get(name.toLowerCase());
        if (cached != null) return cached;

        // The storage lookup gets the name as typed; only the cache key is lower-cased.
        PlayerAccount account = storage.getAccountByName(name);
        if (account != null) {
            nameCache.put(name.toLowerCase(), account.getUuid());
            return account.getUuid();
        }
        // Names with no stored account return null.
        return null;
    }

    // ================================================================
    // Sync & Save
    // ================================================================

    /**
     * Flush a single player's cached balance to DB if dirty.
     */
    private void flushPlayer(UUID uuid) {
        // Removing the flag before reading means a change made after this point sets the flag
        // again and is written on the next run.
        if (dirtyFlags.remove(uuid) != null) {
            // This writes the current cached value, which includes any changes made since the flag
            // was set.
            BigDecimal balance = balanceCache.get(uuid);
            if (balance != null) {
                storage.updateBalance(uuid, balance);
            }
        }
    }

    /**
     * Sync all dirty balances to database.
     */
    public void syncAll() {
        // Iterating over a copy of the keys gives a fixed set, while flushPlayer removes flags as
        // it goes.
        for (UUID uuid : new ArrayList<>(dirtyFlags.keySet())) {
            flushPlayer(uuid);
        }
    }

    /**
     * Save all dirty cached balances to DB.
     */
    public void saveAll() {
        syncAll();
    }

    /**
     * Get all cached balances.
     */
    public ConcurrentHashMap<UUID, BigDecimal> getBalanceCache() {
        // This returns the live map. Writes made through it set no dirty flag.
        return balanceCache;
    }
}
