/*
 * Bootstraps the economy plugin on a Bukkit server. onEnable loads and merges the config, sets
 * currency formatting, opens storage, builds the managers and registers with Vault, then wires
 * commands, listeners, optional hooks and scheduled tasks in that order; it disables itself if
 * storage or Vault setup fails. The plugin object holds the shared managers and hands them out
 * through getters, with a static instance for code that has no reference to it. onDisable saves
 * balances and stops add-on modules before storage closes, and null-checks each field because an
 * aborted enable leaves later fields unset.
 */
package com.lorretix;

import com.lorretix.command.BalanceCommand;
import com.lorretix.command.BaltopCommand;
import com.lorretix.command.DepositCommand;
import com.lorretix.command.EcoCommand;
import com.lorretix.command.EcoTabCompleter;
import com.lorretix.command.PayCommand;
import com.lorretix.command.WithdrawCommand;
import com.lorretix.config.EcoConfig;
import com.lorretix.config.GuiConfigManager;
import com.lorretix.config.Messages;
import com.lorretix.hook.EcoPlaceholderExpansion;
import com.lorretix.hook.LuckPermsHook;
import com.lorretix.lib.bstats.bukkit.Metrics;
import com.lorretix.listener.BanknoteListener;
import com.lorretix.listener.GuiListener;
import com.lorretix.listener.PlayerSessionListener;
import com.lorretix.manager.BalanceManager;
import com.lorretix.manager.BaltopManager;
import com.lorretix.manager.BanknoteManager;
import com.lorretix.manager.TransactionLogger;
import com.lorretix.migration.MigrationEngine;
import com.lorretix.module.ModuleManager;
import com.lorretix.storage.StorageFactory;
import com.lorretix.storage.StorageProvider;
import com.lorretix.util.MoneyUtil;
import com.lorretix.util.SchedulerUtil;
import com.lorretix.util.TransactionLock;
import com.lorretix.util.UpdateChecker;
import com.lorretix.vault.VaultEconomyImpl;
import com.lorretix.webhook.WebhookListener;
import com.lorretix.webhook.WebhookService;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class EconomyProviderPlugin extends JavaPlugin {

    /**
     * Set at the very start of onEnable and not cleared in onDisable, so getInstance keeps
     * returning this object after the plugin is disabled.
     */
    private static EconomyProviderPlugin instance;
    /**
     * Filled by loadProFeatures before anything else runs; if the reflective load throws an
     * Exception, it becomes an anonymous implementation that only has the ProFeatures defaults.
     */
    private ProFeatures proFeatures;

    /* Core managers */
    private EcoConfig ecoConfig;
    private GuiConfigManager guiConfigManager;
    /**
     * Assigned before initialize is called, so if initialize throws, this stays set and onDisable
     * still calls shutdown on it.
     */
    private StorageProvider storage;
    private BalanceManager balanceManager;
    private TransactionLogger transactionLogger;
    private BaltopManager baltopManager;
    private BanknoteManager banknoteManager;
    private MigrationEngine migrationEngine;
    private ModuleManager moduleManager;

    /* Vault */
    private VaultEconomyImpl vaultEconomy;

    /* Webhooks */
    private WebhookService webhookService;

    /* ═══════════════════════════════════════════════════════════════════════
     *  Lifecycle
     * ═══════════════════════════════════════════════════════════════════════ */

    @Override
    public void onEnable() {
        instance = this;

        // 1. Load Pro features (reflection, graceful)
        loadProFeatures();

        // 2. Config files
        saveDefaultConfig();
        // Runs after saveDefaultConfig so a config file exists, and before EcoConfig is
        // constructed so it is created only after the merged config has been saved.
        mergeConfigDefaults();
        ecoConfig = new EcoConfig(this);
        guiConfigManager = new GuiConfigManager(this);
        guiConfigManager.init();
        Messages.load(this);

        // 3. Currency formatting
        applyCurrencyFormat();

        // 4. bStats Metrics
        int pluginId = 30790;
        // A missing metrics key counts as true, so metrics are on unless explicitly disabled.
        if (getConfig().getBoolean("metrics", true)) {
            new Metrics(this, pluginId);
        }

        // 5. Storage
        try {
            storage = StorageFactory.create(ecoConfig, getDataFolder(), getLogger());
            storage.initialize();
            getLogger().info("Storage initialized: " + ecoConfig.getStorageType());
        } catch (Exception e) {
            getLogger().severe("Failed to initialize storage: " + e.getMessage());
            e.printStackTrace();
            // The return below stops the rest of onEnable, leaving every field from step 6 onward
            // null; this is why onDisable checks each one before use.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // 6. Core managers
        transactionLogger = new TransactionLogger(this);
        // These managers are created only after storage initialized without throwing.
        balanceManager = new BalanceManager(this);
        baltopManager = new BaltopManager(this);
        banknoteManager = new BanknoteManager(this);
        migrationEngine = new MigrationEngine(this);
        moduleManager = new ModuleManager(this);

        // 6b. Preload offline-player name cache asynchronously
        SchedulerUtil.runAsync(this, () -> balanceManager.loadNameCache());

        // 7. Vault economy
        if (!registerVaultEconomy()) {
            // registerVaultEconomy returns false only when no plugin named Vault is loaded.
            getLogger().severe("Failed to register Vault economy provider! Is Vault installed?");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // 8. Commands
        registerCommands();

        // 9. Listeners
        Bukkit.getPluginManager().registerEvents(new GuiListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerSessionListener(this), this);
        // Gated by the same banknotes flag that decides whether the withdraw and deposit commands
        // get executors.
        if (ecoConfig.isModuleEnabled("banknotes")) {
            Bukkit.getPluginManager().registerEvents(new BanknoteListener(this), this);
        }
        webhookService = new WebhookService(this);
        Bukkit.getPluginManager().registerEvents(new WebhookListener(this, webhookService), this);

        // 10. Pro features
        proFeatures.initManagers(this);
        // Calls go to whatever loadProFeatures chose; with the fallback implementation both are
        // no-ops.
        proFeatures.registerListeners(this);

        // 11. Hooks
        hookPlaceholderAPI();
        hookLuckPerms();

        // 12. Scheduled tasks
        balanceManager.startSyncTask();
        if (ecoConfig.isModuleEnabled("baltop")) {
            // The refresh task starts only when baltop is enabled, but onDisable calls
            // stopRefreshTask regardless.
            baltopManager.startRefreshTask();
        }

        // 13. Load balances for already-online players (e.g. after /reload)
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each online player gets their own async load, covering players who were already on
            // the server before this enable, such as after a reload.
            SchedulerUtil.runAsync(this, () ->
                    balanceManager.loadPlayer(player.getUniqueId(), player.getName()));
        }

        getLogger().info("EconomyProvider v" + getDescription().getVersion() + " enabled!");

        // 14. Update checker
        UpdateChecker.check(this, 133978);
    }

    @Override
    public void onDisable() {
        // Stop balance sync and save all cached balances
        if (balanceManager != null) {
            // The sync task is stopped first. saveAll then writes the cached balances while
            // storage is still open, because storage.shutdown comes later in this method.
            balanceManager.stopSyncTask();
            balanceManager.saveAll();
        }
        if (baltopManager != null) baltopManager.stopRefreshTask();

        // Pro shutdown
        if (proFeatures != null) proFeatures.shutdownManagers();

        // Add-on modules stop while storage is still open.
        if (moduleManager != null) moduleManager.disableAll();

        // Shutdown storage
        if (storage != null) {
            try {
                storage.shutdown();
            } catch (Exception e) {
                getLogger().warning("Error shutting down storage: " + e.getMessage());
            }
        }

        // Unregister Vault
        if (vaultEconomy != null) {
            // Unregisters the same instance that registerVaultEconomy registered.
            Bukkit.getServicesManager().unregister(Economy.class, vaultEconomy);
        }

        TransactionLock.clearAll();

        getLogger().info("EconomyProvider disabled.");
    }

    /* ═══════════════════════════════════════════════════════════════════════
     *  Initialization helpers
     * ═══════════════════════════════════════════════════════════════════════ */

    /**
     * Self-heal: add any missing keys from the bundled config.yml to the
     * user's saved config.yml without overwriting existing values.
     */
    private void mergeConfigDefaults() {
        // getResource reads the config.yml bundled in the plugin jar; a null stream means none is
        // bundled, and the saved config is left untouched.
        try (InputStream defaultsStream = getResource("config.yml")) {
            if (defaultsStream == null) return;
            try (InputStreamReader reader = new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)) {
                YamlConfiguration defaults =
                        YamlConfiguration.loadConfiguration(reader);
                getConfig().setDefaults(defaults);
                // With copyDefaults enabled, saveConfig writes the bundled keys that are missing
                // from the user's file and keeps the values the user already has.
                getConfig().options().copyDefaults(true);
                saveConfig();
            }
        } catch (Exception e) {
            // A failure here is only logged; enabling continues with the config as it was loaded.
            getLogger().warning("Could not self-heal config.yml defaults: " + e.getMessage());
        }
    }

    private void loadProFeatures() {
        try {
            Class<?> clazz = Class.forName("com.lorretix.ProFeaturesImpl");
            proFeatures = (ProFeatures) clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            getLogger().warning("Failed to load ProFeaturesImpl: " + e.getMessage());
            proFeatures = new ProFeatures() {};
        }
    }

    private boolean registerVaultEconomy() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        vaultEconomy = new VaultEconomyImpl(this);
        RegisteredServiceProvider<Economy> existing = Bukkit.getServicesManager().getRegistration(Economy.class);
        // Registers at High priority when no Economy provider is registered yet, and at Normal
        // when another provider already holds a registration.
        ServicePriority priority = existing == null ? ServicePriority.High : ServicePriority.Normal;
        Bukkit.getServicesManager().register(Economy.class, vaultEconomy, this, priority);
        getLogger().info("Registered as Vault economy provider with " + priority + " priority.");
        return true;
    }

    /**
     * Commands for disabled modules get no executor and no tab completer. A single EcoTabCompleter
     * instance is shared by all enabled commands.
     */
    private void registerCommands() {
        // /balance
        getCommand("balance").setExecutor(new BalanceCommand(this));

        // /pay
        if (ecoConfig.isModuleEnabled("pay")) {
            getCommand("pay").setExecutor(new PayCommand(this));
        }

        // /baltop
        if (ecoConfig.isModuleEnabled("baltop")) {
            getCommand("baltop").setExecutor(new BaltopCommand(this));
        }

        // /withdraw & /deposit (banknotes)
        if (ecoConfig.isModuleEnabled("banknotes")) {
            getCommand("withdraw").setExecutor(new WithdrawCommand(this));
            getCommand("deposit").setExecutor(new DepositCommand(this));
        }

        // /eco
        getCommand("eco").setExecutor(new EcoCommand(this));

        // Tab completers
        EcoTabCompleter tabCompleter = new EcoTabCompleter(this);
        getCommand("balance").setTabCompleter(tabCompleter);
        if (ecoConfig.isModuleEnabled("pay")) {
            getCommand("pay").setTabCompleter(tabCompleter);
        }
        if (ecoConfig.isModuleEnabled("baltop")) {
            getCommand("baltop").setTabCompleter(tabCompleter);
        }
        if (ecoConfig.isModuleEnabled("banknotes")) {
            getCommand("withdraw").setTabCompleter(tabCompleter);
            getCommand("deposit").setTabCompleter(tabCompleter);
        }
        getCommand("eco").setTabCompleter(tabCompleter);
    }

    /**
     * First sets a plain prefix or suffix symbol from the position setting. If the format string
     * contains both placeholders, that setting is replaced by splitting the format around
     * {amount}. Both placeholders are 8 characters long, which is where the +8 offsets come from.
     */
    public void applyCurrencyFormat() {
        String fmt = ecoConfig.getCurrencyFormat();
        String symbol = ecoConfig.getCurrencySymbol();
        String pos = ecoConfig.getCurrencySymbolPosition();

        if ("after".equalsIgnoreCase(pos)) {
            MoneyUtil.setCurrencyFormat("", symbol);
        } else {
            MoneyUtil.setCurrencyFormat(symbol, "");
        }

        // Override format from config if custom format is set
        if (fmt.contains("{symbol}") && fmt.contains("{amount}")) {
            int symbolIdx = fmt.indexOf("{symbol}");
            int amountIdx = fmt.indexOf("{amount}");
            if (symbolIdx < amountIdx) {
                // Example: format "{symbol}{amount}" with symbol "$" gives symbolIdx 0 and
                // amountIdx 8, so the prefix is "$" and the suffix is "".
                String prefix = fmt.substring(0, symbolIdx) + symbol + fmt.substring(symbolIdx + 8, amountIdx);
                String suffix = fmt.substring(amountIdx + 8);
                MoneyUtil.setCurrencyFormat(prefix, suffix);
            } else {
                String prefix = fmt.substring(0, amountIdx);
                // Example: format "{amount} {symbol}" with symbol "$" gives amountIdx 0 and
                // symbolIdx 9, so the prefix is "" and the suffix is " $".
                String suffix = fmt.substring(amountIdx + 8, symbolIdx) + symbol + fmt.substring(symbolIdx + 8);
                MoneyUtil.setCurrencyFormat(prefix, suffix);
            }
        }
    }

    private void hookPlaceholderAPI() {
        // The expansion is created and registered only when a plugin named PlaceholderAPI is
        // loaded.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new EcoPlaceholderExpansion(this).register();
            getLogger().info("Hooked into PlaceholderAPI.");
        }
    }

    private void hookLuckPerms() {
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            LuckPermsHook.init(getLogger());
        }
    }

    /* ═══════════════════════════════════════════════════════════════════════
     *  Accessors
     * ═══════════════════════════════════════════════════════════════════════ */

    public static EconomyProviderPlugin getInstance() { return instance; }
    /**
     * Each getter returns null for a field that was never assigned, for example after onEnable
     * stopped early on a storage or Vault failure.
     */
    public ProFeatures getProFeatures()               { return proFeatures; }
    public EcoConfig getEcoConfig()                    { return ecoConfig; }
    public GuiConfigManager getGuiConfigManager()      { return guiConfigManager; }
    public StorageProvider getStorage()                { return storage; }
    public BalanceManager getBalanceManager()          { return balanceManager; }
    public TransactionLogger getTransactionLogger()    { return transactionLogger; }
    public BaltopManager getBaltopManager()            { return baltopManager; }
    public BanknoteManager getBanknoteManager()        { return banknoteManager; }
    public MigrationEngine getMigrationEngine()        { return migrationEngine; }
    public ModuleManager getModuleManager()            { return moduleManager; }
    public WebhookService getWebhookService()           { return webhookService; }
}
