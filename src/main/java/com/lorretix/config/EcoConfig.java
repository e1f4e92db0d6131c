/*
 * Typed read-only accessors over the plugin's main config, each reading one fixed key (or a key
 * built from its argument) and returning a built-in default when the key is absent. The
 * FileConfiguration is captured once in the constructor and replaced only by reload, so every
 * getter reads whichever snapshot was loaded last. Money settings are read as doubles and wrapped
 * in BigDecimal. Everything else is returned as a plain string, boolean, int or long for callers
 * to interpret.
 */
package com.lorretix.config;

import java.math.BigDecimal;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class EcoConfig {

    private final JavaPlugin plugin;
    /**
     * Not final because reload replaces it; getters read through this field rather than calling
     * plugin.getConfig() on each access.
     */
    private FileConfiguration config;

    public EcoConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    /**
     * Order matters: reloadConfig makes the plugin load a new configuration object from disk, so
     * the field must be re-read afterwards or every getter would keep answering from the old
     * object.
     */
    public void reload() {
        plugin.reloadConfig();
        this.config = plugin.getConfig();
    }

    // General
    public String getLanguage() {
        return config.getString("language", "en_US");
    }

    public String getMessagePrefix() {
        return config.getString("message-prefix",
            "<gold><bold>Economy</bold></gold> <dark_gray>»</dark_gray> ");
    }

    public boolean isDebug() {
        return config.getBoolean("debug", false);
    }

    // Storage
    public String getStorageType() {
        return config.getString("storage.type", "sqlite");
    }

    public String getMySQLHost() {
        return config.getString("storage.mysql.host", "localhost");
    }

    public int getMySQLPort() {
        return config.getInt("storage.mysql.port", 3306);
    }

    public String getMySQLDatabase() {
        return config.getString("storage.mysql.database", "economyprovider");
    }

    public String getMySQLUsername() {
        return config.getString("storage.mysql.username", "root");
    }

    public String getMySQLPassword() {
        return config.getString("storage.mysql.password", "");
    }

    public int getMySQLPoolSize() {
        return config.getInt("storage.mysql.pool.maximum-pool-size", 10);
    }

    public int getMySQLMinIdle() {
        return config.getInt("storage.mysql.pool.minimum-idle", 2);
    }

    public long getMySQLConnectionTimeout() {
        return config.getLong("storage.mysql.pool.connection-timeout", 10000);
    }

    public long getMySQLMaxLifetime() {
        return config.getLong("storage.mysql.pool.max-lifetime", 1800000);
    }

    public long getMySQLKeepaliveTime() {
        return config.getLong("storage.mysql.pool.keepalive-time", 30000);
    }

    // Currency
    public String getCurrencyNameSingular() {
        return config.getString("currency.name-singular", "Dollar");
    }

    public String getCurrencyNamePlural() {
        return config.getString("currency.name-plural", "Dollars");
    }

    public String getCurrencySymbol() {
        return config.getString("currency.symbol", "$");
    }

    public String getCurrencySymbolPosition() {
        return config.getString("currency.symbol-position", "before");
    }

    /**
     * Returned as a raw int with no range check, so whatever number the file holds reaches callers
     * unchanged.
     */
    public int getDecimalPlaces() {
        return config.getInt("currency.decimal-places", 2);
    }

    public String getThousandSeparator() {
        return config.getString("currency.thousand-separator", ",");
    }

    public String getCurrencyFormat() {
        // No substitution is done here; the template comes back as written, and the default holds
        // the tokens {symbol} and {amount}.
        return config.getString("currency.format", "{symbol}{amount}");
    }

    // Economy
    public BigDecimal getStartingBalance() {
        // BigDecimal.valueOf goes through Double.toString, so the default 100.0 becomes 100.0 with
        // scale 1, and a configured 0.01 stays exactly 0.01 instead of the long binary expansion
        // that new BigDecimal(double) would produce.
        return BigDecimal.valueOf(config.getDouble("economy.starting-balance", 100.0));
    }

    public BigDecimal getMaxBalance() {
        // An absent key gives the double 0.0, so the result is 0.0 with scale 1; testing it
        // against BigDecimal.ZERO needs compareTo, because equals also compares scale and would
        // return false. The same holds for the other getters that default to 0.
        return BigDecimal.valueOf(config.getDouble("economy.max-balance", 0));
    }

    public BigDecimal getMinTransaction() {
        return BigDecimal.valueOf(config.getDouble("economy.min-transaction", 0.01));
    }

    // Modules
    public boolean isModuleEnabled(String module) {
        // The key is built by appending the argument, so "pay" reads "modules.pay"; any module
        // without an entry, including a misspelled name, counts as enabled because the default is
        // true.
        return config.getBoolean("modules." + module, true);
    }

    // Pay settings
    public long getPayCooldown() {
        return config.getLong("pay.cooldown-ms", 500);
    }

    public BigDecimal getPayMinAmount() {
        return BigDecimal.valueOf(config.getDouble("pay.min-amount", 0.01));
    }

    public boolean isPayBlockCreative() {
        return config.getBoolean("pay.block-creative", true);
    }

    public boolean isPayBlockSelf() {
        return config.getBoolean("pay.block-self-pay", true);
    }

    public BigDecimal getPayTaxPercent() {
        return BigDecimal.valueOf(config.getDouble("pay.tax-percent", 0));
    }

    // Baltop
    public int getBaltopRefreshInterval() {
        return config.getInt("baltop.refresh-interval", 300);
    }

    public int getBaltopEntriesPerPage() {
        return config.getInt("baltop.entries-per-page", 10);
    }

    // Balance cache
    public int getBalanceSyncInterval() {
        return config.getInt("balance-cache.sync-interval", 30);
    }

    // Banknotes
    public String getBanknoteMaterial() {
        return config.getString("banknotes.material", "PAPER");
    }

    public BigDecimal getBanknoteMinAmount() {
        return BigDecimal.valueOf(config.getDouble("banknotes.min-amount", 1.0));
    }

    public BigDecimal getBanknoteMaxAmount() {
        return BigDecimal.valueOf(config.getDouble("banknotes.max-amount", 0));
    }

    public BigDecimal getBanknoteTaxPercent() {
        return BigDecimal.valueOf(config.getDouble("banknotes.tax-percent", 0));
    }

    public boolean isBanknoteGlow() {
        return config.getBoolean("banknotes.glow", true);
    }

    public String getBanknoteAntiDupeAction() {
        return config.getString("banknotes.anti-dupe-action", "warn");
    }

    // Sounds
    public String getSound(String key) {
        return config.getString("sounds." + key, "");
    }

    // Multi-currency
    public boolean isMultiCurrencyEnabled() {
        return config.getBoolean("multi-currency.enabled", false);
    }

    public ConfigurationSection getMultiCurrencySection() {
        // Unlike the other getters this has no default: when "multi-currency.currencies" is
        // missing or is not a section, Bukkit returns null, so callers must check before reading
        // it.
        return config.getConfigurationSection("multi-currency.currencies");
    }

    // Discord
    public boolean isDiscordEnabled() {
        return config.getBoolean("discord.enabled", false);
    }

    public String getDiscordWebhookUrl() {
        return config.getString("discord.webhook-url", "");
    }

    public boolean isDiscordNotifyAdminCommands() {
        return config.getBoolean("discord.notify-admin-commands", true);
    }

    public boolean isDiscordNotifyLargeTransactions() {
        return config.getBoolean("discord.notify-large-transactions", true);
    }

    public BigDecimal getDiscordLargeTransactionThreshold() {
        return BigDecimal.valueOf(config.getDouble("discord.large-transaction-threshold", 10000.0));
    }

    public boolean isDiscordNotifyBanknoteActivity() {
        return config.getBoolean("discord.notify-banknote-activity", true);
    }

    public boolean isDiscordDailySummary() {
        return config.getBoolean("discord.daily-summary", false);
    }

    public boolean isDiscordNotifySuspiciousActivity() {
        return config.getBoolean("discord.notify-suspicious-activity", true);
    }

    /**
     * Multiplier and window are returned as independent ints (defaults 10 and 1); nothing here
     * validates them or ties them together.
     */
    public int getDiscordSuspiciousThresholdMultiplier() {
        return config.getInt("discord.suspicious-threshold-multiplier", 10);
    }

    public int getDiscordSuspiciousWindowHours() {
        return config.getInt("discord.suspicious-window-hours", 1);
    }

    public BigDecimal getDiscordSuspiciousMinServerAvg() {
        return BigDecimal.valueOf(config.getDouble("discord.suspicious-min-server-avg", 100.0));
    }

    public int getDiscordCircularPaymentThreshold() {
        return config.getInt("discord.circular-payment-threshold", 10);
    }

    public int getDiscordFanOutThreshold() {
        return config.getInt("discord.fan-out-threshold", 10);
    }

    // Snapshots
    public boolean isSnapshotsEnabled() {
        return config.getBoolean("snapshots.enabled", true);
    }

    public int getSnapshotsRetentionDays() {
        return config.getInt("snapshots.retention-days", 365);
    }
}
