/*
 * Imports GemsEconomy balances from one of two layouts: a data folder of per-player files named by
 * UUID, or, when that folder is absent, a single data.yml holding an accounts section keyed by
 * UUID. Both paths apply the same steps to each entry. They parse the UUID, skip existing
 * accounts, read balance and name with defaults, and create the account. They count imported,
 * skipped and failed entries and report progress after each one.
 */
package com.lorretix.migration;

import com.lorretix.EconomyProviderPlugin;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class GemsEconomyImporter implements MigrationEngine.Importer {

    private final EconomyProviderPlugin plugin;

    public GemsEconomyImporter(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public MigrationEngine.MigrationResult run(Consumer<Integer> progress) {
        File dataFolder = new File(plugin.getServer().getWorldContainer(), "plugins/GemsEconomy/data");
        // Only the folder's absence triggers the single-file fallback, and with neither layout
        // present the result is one failure.
        if (!dataFolder.exists()) {
            File dataFile = new File(plugin.getServer().getWorldContainer(), "plugins/GemsEconomy/data.yml");
            if (dataFile.exists()) {
                return importFromSingleFile(dataFile, progress);
            }
            return new MigrationEngine.MigrationResult(0, 0, 1);
        }

        File[] files = dataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        // If data exists but is a regular file, or cannot be listed, listFiles returns null and
        // all counts come back as zero.
        if (files == null) return new MigrationEngine.MigrationResult(0, 0, 0);

        int imported = 0, skipped = 0, failed = 0, count = 0;

        for (File file : files) {
            count++;
            try {
                String filename = file.getName().replace(".yml", "");
                UUID uuid = UUID.fromString(filename);

                if (plugin.getStorage().accountExists(uuid)) {
                    skipped++;
                    continue;
                }

                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                // A missing balance key imports the account with zero rather than failing it.
                double balance = yaml.getDouble("balance", 0.0);
                String username = yaml.getString("name", uuid.toString().substring(0, 8));

                plugin.getStorage().createAccount(uuid, username, BigDecimal.valueOf(balance));
                imported++;
            } catch (Exception e) { failed++; } finally { progress.accept(count); }
        }

        return new MigrationEngine.MigrationResult(imported, skipped, failed);
    }

    private MigrationEngine.MigrationResult importFromSingleFile(File file,
                                                                  Consumer<Integer> progress) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection accounts = yaml.getConfigurationSection("accounts");
        // A file without an accounts section yields one failure, the same signal as having no data
        // at all.
        if (accounts == null) return new MigrationEngine.MigrationResult(0, 0, 1);

        int imported = 0, skipped = 0, failed = 0, count = 0;
        // getKeys(false) lists only the direct children of accounts, so each key is one player
        // entry and nested keys such as balance are not iterated.
        for (String key : accounts.getKeys(false)) {
            count++;
            try {
                UUID uuid = UUID.fromString(key);
                // Checked before the section is read, so an existing account is skipped even if
                // its entry is malformed.
                if (plugin.getStorage().accountExists(uuid)) { skipped++; continue; }
                ConfigurationSection section = accounts.getConfigurationSection(key);
                // A key whose value is a scalar rather than a section has no balance or name to
                // read, so it counts as failed.
                if (section == null) { failed++; continue; }
                double balance = section.getDouble("balance", 0.0);
                String username = section.getString("name", uuid.toString().substring(0, 8));
                plugin.getStorage().createAccount(uuid, username, BigDecimal.valueOf(balance));
                imported++;
            } catch (Exception e) { failed++; } finally { progress.accept(count); }
        }
        return new MigrationEngine.MigrationResult(imported, skipped, failed);
    }
}
