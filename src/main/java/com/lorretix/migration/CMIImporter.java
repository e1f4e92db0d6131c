/*
 * Imports balances from CMI's per-player YAML files under plugins/CMI/Players into storage, one
 * account per file. run walks each .yml file, resolves a UUID, skips players who already have an
 * account, and creates the rest with the stored balance and name. Every file reports its running
 * count to progress in the finally block, whatever its outcome. The three tallies come back as a
 * MigrationResult.
 */
package com.lorretix.migration;

import com.lorretix.EconomyProviderPlugin;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;

public class CMIImporter implements MigrationEngine.Importer {

    private final EconomyProviderPlugin plugin;

    public CMIImporter(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public MigrationEngine.MigrationResult run(Consumer<Integer> progress) {
        File userdataFolder = new File(plugin.getServer().getWorldContainer(), "plugins/CMI/Players");
        // A missing folder, or a path that is not a directory, is reported as a single failure so
        // the caller sees that nothing could be read.
        if (!userdataFolder.exists() || !userdataFolder.isDirectory()) {
            return new MigrationEngine.MigrationResult(0, 0, 1);
        }

        File[] files = userdataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        // listFiles returns null on an I/O error, and that case reports zero for every count.
        if (files == null) return new MigrationEngine.MigrationResult(0, 0, 0);

        int imported = 0, skipped = 0, failed = 0, count = 0;

        for (File file : files) {
            count++;
            try {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                // Prefer the stored uuid; fall back to the file name without extension
                String uuidStr = yaml.getString("uuid", file.getName().replace(".yml", ""));
                UUID uuid;
                try {
                    uuid = UUID.fromString(uuidStr);
                } catch (IllegalArgumentException e) {
                    // The continue still passes through the outer finally, so progress is reported
                    // for this file too.
                    failed++;
                    continue;
                }

                if (plugin.getStorage().accountExists(uuid)) {
                    skipped++;
                    continue;
                }

                double balance = yaml.getDouble("Balance", 0.0);
                String username = yaml.getString("userName", uuid.toString().substring(0, 8));

                // BigDecimal.valueOf goes through Double.toString, so a stored 12.5 becomes
                // exactly 12.5 rather than a long binary expansion.
                plugin.getStorage().createAccount(uuid, username, BigDecimal.valueOf(balance));
                imported++;
            } catch (Exception e) { failed++; } finally { progress.accept(count); }
        }

        return new MigrationEngine.MigrationResult(imported, skipped, failed);
    }
}
