/*
 * Picks an importer by source name and runs it off the main thread through SchedulerUtil.runAsync.
 * Progress and the final tallies are relayed back to the command sender through
 * SchedulerUtil.runSync. After the results message, the baltop manager is refreshed so rankings
 * include the imported accounts.
 */
package com.lorretix.migration;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.util.SchedulerUtil;

import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

public class MigrationEngine {

    private final EconomyProviderPlugin plugin;

    public MigrationEngine(EconomyProviderPlugin plugin) { this.plugin = plugin; }

    /**
     * Counts of accounts created, accounts skipped because they already existed, and entries that
     * failed.
     */
    public record MigrationResult(int imported, int skipped, int failed) {}

    public interface Importer {
        MigrationResult run(Consumer<Integer> progress);
    }

    public void migrate(String source, CommandSender sender) {
        Importer importer;
        // Locale.ROOT keeps lowercasing independent of the server locale, so input such as
        // EssentialsX or CMI matches its case everywhere.
        switch (source.toLowerCase(Locale.ROOT)) {
            case "essentialsx" -> importer = new EssentialsXImporter(plugin);
            case "cmi" -> importer = new CMIImporter(plugin);
            case "gemseconomy" -> importer = new GemsEconomyImporter(plugin);
            default -> {
                sender.sendMessage(Messages.comp("migration-invalid"));
                return;
            }
        }

        sender.sendMessage(Messages.comp("migration-start", "{source}", source));

        SchedulerUtil.runAsync(plugin, () -> {
            MigrationResult result = importer.run(count -> {
                // Reports only on multiples of 100, so a run over 250 entries sends messages at
                // 100 and 200; the final counts arrive in the completion message.
                if (count % 100 == 0) {
                    SchedulerUtil.runSync(plugin, () ->
                        sender.sendMessage(Messages.comp("migration-progress", "{count}", String.valueOf(count))));
                }
            });

            SchedulerUtil.runSync(plugin, () -> {
                sender.sendMessage(Messages.comp("migration-complete",
                    "{imported}", String.valueOf(result.imported()),
                    "{skipped}", String.valueOf(result.skipped()),
                    "{failed}", String.valueOf(result.failed())));
                plugin.getBaltopManager().refresh();
            });
        });
    }
}
