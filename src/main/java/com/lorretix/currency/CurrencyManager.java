/*
 * Keeps the currency definitions from the multi-currency config section, and routes each player's
 * per-currency balance reads and writes to the plugin's storage. Ids are lowercased on every
 * lookup and write, so they are case-insensitive. setBalance, deposit and withdraw each take a
 * ReentrantLock keyed by player and lowercased currency id. A read-modify-write made through them
 * for one player and currency therefore cannot interleave with another change to that pair. The
 * constructor runs loadCurrencies, and it can be called again to reload.
 */
package com.lorretix.currency;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.model.Currency;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Manages multiple currencies.
 */
public class CurrencyManager {

    private final EconomyProviderPlugin plugin;
    /**
     * Insertion order follows the config keys, so getAll lists currencies in the order they appear
     * in the section.
     */
    private final Map<String, Currency> currencies = new LinkedHashMap<>();

    // Per-currency+player locks to prevent check-then-set races on deposit/withdraw
    private final ConcurrentHashMap<String, ReentrantLock> currencyLocks = new ConcurrentHashMap<>();

    public CurrencyManager(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
        loadCurrencies();
    }

    /**
     * Load all currencies from config.
     */
    public void loadCurrencies() {
        // Clearing first means a reload drops currencies removed from the config; if the section
        // is missing, the manager ends up with no currencies at all.
        currencies.clear();

        ConfigurationSection section = plugin.getEcoConfig().getMultiCurrencySection();
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            ConfigurationSection cs = section.getConfigurationSection(key);
            // Keys whose value is not a subsection are skipped silently.
            if (cs == null) continue;

            // Missing keys fall back to: singular = key, plural = key + "s" (key "gem" gives
            // "gems"), empty symbol, "before", 0 decimals, and starting and max balance of 0.
            // BigDecimal.valueOf uses the double's string form, so 2.5 stays 2.5 rather than a
            // long binary expansion.
            Currency currency = new Currency(
                    key.toLowerCase(),
                    cs.getString("name-singular", key),
                    cs.getString("name-plural", key + "s"),
                    cs.getString("symbol", ""),
                    cs.getString("symbol-position", "before"),
                    cs.getInt("decimal-places", 0),
                    BigDecimal.valueOf(cs.getDouble("starting-balance", 0)),
                    BigDecimal.valueOf(cs.getDouble("max-balance", 0))
            );

            // Two keys differing only in case ("Gems", "gems") map to one entry, and the later key
            // read overwrites the earlier one.
            currencies.put(key.toLowerCase(), currency);
        }
    }

    /**
     * Get a currency by ID.
     */
    public Currency getCurrency(String id) {
        // A null id throws NullPointerException from toLowerCase.
        return currencies.get(id.toLowerCase());
    }

    /**
     * Get all currencies.
     */
    public Collection<Currency> getAll() {
        // The view is read-only but backed by the map, so it reflects later reloads.
        return Collections.unmodifiableCollection(currencies.values());
    }

    /**
     * Check if a currency exists.
     */
    public boolean exists(String id) {
        return currencies.containsKey(id.toLowerCase());
    }

    /**
     * Get a player's balance in a specific currency.
     */
    public BigDecimal getBalance(UUID playerUuid, String currencyId) {
        // Reads storage directly without taking the per-player lock; deposit and withdraw call
        // this while already holding it.
        return plugin.getStorage().getCurrencyBalance(playerUuid, currencyId.toLowerCase());
    }

    /**
     * Set a player's balance in a specific currency.
     * Validates against max-balance cap if configured.
     */
    public boolean setBalance(UUID playerUuid, String currencyId, BigDecimal amount) {
        Currency currency = getCurrency(currencyId);
        if (currency == null) return false;
        if (amount.compareTo(BigDecimal.ZERO) < 0) return false;

        // Enforce max-balance cap
        BigDecimal max = currency.getMaxBalance();
        // A max of 0 or less means no cap. With max 1000, an amount of 1000 passes and 1000.01 is
        // rejected before any lock is taken.
        if (max.compareTo(BigDecimal.ZERO) > 0 && amount.compareTo(max) > 0) return false;

        // The same lock as deposit and withdraw, so a set cannot fall between their read and write.
        ReentrantLock lock = getCurrencyLock(playerUuid, currencyId);
        lock.lock();
        try {
            return plugin.getStorage().setCurrencyBalance(playerUuid, currencyId.toLowerCase(), amount);
        } finally {
            lock.unlock();
        }
    }

    private String lockKey(UUID uuid, String currencyId) {
        // Produces "<uuid>:<lowercased id>", so "Gems" and "gems" share one lock.
        return uuid + ":" + currencyId.toLowerCase();
    }

    private ReentrantLock getCurrencyLock(UUID uuid, String currencyId) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for the same key
        // always receive the same lock instance.
        return currencyLocks.computeIfAbsent(lockKey(uuid, currencyId), k -> new ReentrantLock());
    }

    /**
     * Deposit into a currency (atomic with lock + max-balance cap).
     */
    public boolean deposit(UUID playerUuid, String currencyId, BigDecimal amount) {
        // Zero and negative amounts are rejected before locking, so they never reach storage.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;

        ReentrantLock lock = getCurrencyLock(playerUuid, currencyId);
        lock.lock();
        try {
            BigDecimal current = getBalance(playerUuid, currencyId);
            BigDecimal newBalance = current.add(amount);

            // Enforce max-balance cap
            Currency currency = getCurrency(currencyId);
            // If the id has no loaded currency, the deposit is still written, just without a cap
            // check.
            if (currency != null) {
                BigDecimal max = currency.getMaxBalance();
                // With max 500, current 480 and a deposit of 30, the new balance is 510 > 500, so
                // it returns false and writes nothing. The finally block still releases the lock.
                if (max.compareTo(BigDecimal.ZERO) > 0 && newBalance.compareTo(max) > 0) return false;
            }

            return plugin.getStorage().setCurrencyBalance(playerUuid, currencyId.toLowerCase(), newBalance);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Withdraw from a currency (atomic with lock).
     */
    public boolean withdraw(UUID playerUuid, String currencyId, BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) <= 0) return false;

        ReentrantLock lock = getCurrencyLock(playerUuid, currencyId);
        lock.lock();
        try {
            BigDecimal current = getBalance(playerUuid, currencyId);
            // A balance below the amount returns false and leaves storage untouched; withdrawing
            // exactly the balance leaves zero.
            if (current.compareTo(amount) < 0) return false;
            return plugin.getStorage().setCurrencyBalance(playerUuid, currencyId.toLowerCase(), current.subtract(amount));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Format an amount in a specific currency.
     */
    public String format(String currencyId, BigDecimal amount) {
        Currency c = getCurrency(currencyId);
        // An unknown id falls back to toPlainString, which prints without exponent notation and
        // without symbol or name.
        return c != null ? c.format(amount) : amount.toPlainString();
    }
}
