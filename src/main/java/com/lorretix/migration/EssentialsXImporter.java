/*
 * Imports balances from EssentialsX userdata YAML files, where each file name must be the player's
 * UUID. Existing accounts are skipped before the file is even read. Otherwise the money and last
 * account name are copied into a new account, and every file reports progress in the finally
 * block.
 */
package com.lorretix.migration;

import com.lorretix.EconomyProviderPlugin;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;

public class EssentialsXImporter implements MigrationEngine.Importer {

    private final EconomyProviderPlugin plugin;

    public EssentialsXImporter(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public MigrationEngine.MigrationResult run(Consumer<Integer> progress) {
        File userdataFolder = new File(plugin.getServer().getWorldContainer(), "plugins/Essentials/userdata");
        if (!userdataFolder.exists() || !userdataFolder.isDirectory()) {
            return new MigrationEngine.MigrationResult(0, 0, 1);
        }

        File[] files = userdataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return new MigrationEngine.MigrationResult(0, 0, 0);

        int imported = 0, skipped = 0, failed = 0, count = 0;

        for (File file : files) {
            count++;
            try {
                String filename = file.getName().replace(".yml", "");
                // A file name that is not a UUID throws here, and the outer catch counts it as
                // failed.
                UUID uuid = UUID.fromString(filename);

                if (plugin.getStorage().accountExists(uuid)) {
                    skipped++;
                    continue;
                }

                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                String moneyStr = yaml.getString("money", "0");
                // money is read as text and parsed straight to BigDecimal, keeping its exact
                // decimal digits. A non-numeric value throws NumberFormatException and counts as
                // failed.
                BigDecimal balance = new BigDecimal(moneyStr);
                // Without last-account-name, the name falls back to the first eight characters of
                // the UUID, e.g. 123e4567 for 123e4567-e89b-12d3-a456-426614174000.
                String username = yaml.getString("last-account-name", uuid.toString().substring(0, 8));

                plugin.getStorage().createAccount(uuid, username, balance);
                imported++;
            } catch (Exception e) { failed++; } finally { progress.accept(count); }
        }

        return new MigrationEngine.MigrationResult(imported, skipped, failed);
    }
}
