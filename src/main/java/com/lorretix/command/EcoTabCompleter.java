/*
 * Suggests tab completions for the economy commands, choosing a helper by command name and then by
 * how many arguments have been typed. Each helper picks a candidate list for the argument being
 * typed: online player names, fixed amount or day values, migration sources, currency ids or
 * subcommand names. filterStartsWith then narrows that list to the typed prefix. Some subcommands
 * and the trailing "-s" flag are offered only when plugin.getProFeatures().isPro() is true, and
 * eco subcommands are also filtered by the sender's permissions.
 */
package com.lorretix.command;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.currency.CurrencyManager;
import com.lorretix.model.Currency;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class EcoTabCompleter implements TabCompleter {

    private final EconomyProviderPlugin plugin;

    public EcoTabCompleter(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Shared amount hints for pay, withdraw, eco give/take/set and the currency give/take/set
     * actions; they are offered as literal text and nothing here parses them.
     */
    private static final List<String> AMOUNT_SUGGESTIONS = List.of("100", "1k", "10k", "100k", "1m");
    private static final List<String> ECO_SUBCOMMANDS = List.of(
            "help", "give", "take", "set", "reset", "reload", "migrate", "purge",
            "dashboard", "history", "currency"
    );
    private static final List<String> PURGE_DAY_SUGGESTIONS = List.of("30", "60", "90", "180", "365");
    private static final List<String> MIGRATE_SOURCES = List.of("essentialsx", "cmi", "gemseconomy");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Matches on the command's registered name, lowercased, not on the alias typed, so any
        // unlisted command name falls through to an empty list.
        return switch (command.getName().toLowerCase()) {
            case "balance", "bal" -> completeBalance(sender, args);
            case "pay" -> completePay(sender, args);
            case "withdraw" -> completeWithdraw(args);
            case "deposit" -> Collections.emptyList();
            case "baltop" -> completeBaltop(args);
            case "eco", "economy" -> completeEco(sender, args);
            default -> Collections.emptyList();
        };
    }

    private List<String> completeBalance(CommandSender sender, String[] args) {
        // args holds every word, including the one still being typed, so length 1 means the first
        // argument is in progress; players without the others permission get no names.
        if (args.length == 1 && sender.hasPermission("economyprovider.balance.others")) {
            return filterStartsWith(getOnlinePlayerNames(), args[0]);
        }
        return Collections.emptyList();
    }

    /**
     * Position 1 is the recipient (online names) and position 2 the amount hints; any later
     * position gets nothing.
     */
    private List<String> completePay(CommandSender sender, String[] args) {
        if (args.length == 1) {
            return filterStartsWith(getOnlinePlayerNames(), args[0]);
        }
        if (args.length == 2) {
            return filterStartsWith(AMOUNT_SUGGESTIONS, args[1]);
        }
        return Collections.emptyList();
    }

    private List<String> completeWithdraw(String[] args) {
        if (args.length == 1) {
            return filterStartsWith(AMOUNT_SUGGESTIONS, args[0]);
        }
        return Collections.emptyList();
    }

    private List<String> completeBaltop(String[] args) {
        if (args.length == 1) {
            // Offers page numbers 1 to 5 for the first argument only.
            return filterStartsWith(List.of("1", "2", "3", "4", "5"), args[0]);
        }
        return Collections.emptyList();
    }

    private List<String> completeEco(CommandSender sender, String[] args) {
        if (args.length == 1) {
            // Built fresh on each call so the list reflects the sender's current permissions; a
            // sender with none of the nodes gets an empty list.
            List<String> available = new ArrayList<>();
            if (sender.hasPermission("economyprovider.admin.give")) available.add("give");
            if (sender.hasPermission("economyprovider.admin.take")) available.add("take");
            if (sender.hasPermission("economyprovider.admin.set")) available.add("set");
            if (sender.hasPermission("economyprovider.admin.reset")) available.add("reset");
            if (sender.hasPermission("economyprovider.admin.reload")) available.add("reload");
            if (sender.hasPermission("economyprovider.admin.migrate")) available.add("migrate");
            // Purge, and currency below, are gated on the broad "economyprovider.admin" node
            // rather than on a dedicated sub-node.
            if (sender.hasPermission("economyprovider.admin")) available.add("purge");
            // Dashboard, history and currency appear only while the pro check passes.
            if (plugin.getProFeatures().isPro()) {
                if (sender.hasPermission("economyprovider.admin.dashboard")) available.add("dashboard");
                if (sender.hasPermission("economyprovider.admin.history")) available.add("history");
                if (sender.hasPermission("economyprovider.admin")) available.add("currency");
            }
            return filterStartsWith(available, args[0]);
        }

        if (args.length >= 2) {
            // The first argument is lowercased so "GIVE" routes like "give"; subcommands with no
            // case here, such as reload or dashboard, get no further suggestions.
            return switch (args[0].toLowerCase()) {
                case "give" -> completeEcoGive(args);
                case "take", "set" -> completeEcoTakeSet(args);
                case "reset" -> completeEcoReset(args);
                case "migrate" -> completeEcoMigrate(args);
                case "purge" -> completeEcoPurge(args);
                // The pro check is repeated because a sender can still type "history" or
                // "currency" by hand even when the first-level list hid it.
                case "history" -> plugin.getProFeatures().isPro() ? completeEcoHistory(args) : Collections.emptyList();
                case "currency" -> plugin.getProFeatures().isPro() ? completeEcoCurrency(args) : Collections.emptyList();
                default -> Collections.emptyList();
            };
        }

        return Collections.emptyList();
    }

    private List<String> completeEcoGive(String[] args) {
        if (args.length == 2) {
            // Copied into an ArrayList because Collectors.toList makes no promise that its list
            // can be modified, and "@a" is appended next.
            List<String> suggestions = new ArrayList<>(getOnlinePlayerNames());
            suggestions.add("@a");
            return filterStartsWith(suggestions, args[1]);
        }
        if (args.length == 3) {
            return filterStartsWith(AMOUNT_SUGGESTIONS, args[2]);
        }
        // The fourth position offers only the literal "-s" flag, and only under the pro check.
        if (args.length == 4 && plugin.getProFeatures().isPro()) {
            return filterStartsWith(List.of("-s"), args[3]);
        }
        return Collections.emptyList();
    }

    private List<String> completeEcoTakeSet(String[] args) {
        if (args.length == 2) {
            return filterStartsWith(getOnlinePlayerNames(), args[1]);
        }
        if (args.length == 3) {
            return filterStartsWith(AMOUNT_SUGGESTIONS, args[2]);
        }
        if (args.length == 4 && plugin.getProFeatures().isPro()) {
            return filterStartsWith(List.of("-s"), args[3]);
        }
        return Collections.emptyList();
    }

    /**
     * Reset takes a player name at position 2 and, under the pro check, "-s" at position 3.
     */
    private List<String> completeEcoReset(String[] args) {
        if (args.length == 2) {
            return filterStartsWith(getOnlinePlayerNames(), args[1]);
        }
        if (args.length == 3 && plugin.getProFeatures().isPro()) {
            return filterStartsWith(List.of("-s"), args[2]);
        }
        return Collections.emptyList();
    }

    private List<String> completeEcoMigrate(String[] args) {
        if (args.length == 2) {
            return filterStartsWith(MIGRATE_SOURCES, args[1]);
        }
        return Collections.emptyList();
    }

    private List<String> completeEcoPurge(String[] args) {
        if (args.length == 2) {
            return filterStartsWith(PURGE_DAY_SUGGESTIONS, args[1]);
        }
        return Collections.emptyList();
    }

    private List<String> completeEcoHistory(String[] args) {
        if (args.length == 2) {
            return filterStartsWith(getOnlinePlayerNames(), args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * Argument layout: args[1] action, args[2] player, args[3] currency id, args[4] amount; "list"
     * gets nothing after the action.
     */
    private List<String> completeEcoCurrency(String[] args) {
        if (args.length == 2) {
            return filterStartsWith(List.of("list", "balance", "give", "take", "set"), args[1]);
        }

        if (args.length == 3) {
            String action = args[1].toLowerCase();
            if (action.equals("balance") || action.equals("give") || action.equals("take") || action.equals("set")) {
                return filterStartsWith(getOnlinePlayerNames(), args[2]);
            }
        }

        if (args.length == 4) {
            String action = args[1].toLowerCase();
            if (action.equals("balance") || action.equals("give") || action.equals("take") || action.equals("set")) {
                return filterStartsWith(getCurrencyIds(), args[3]);
            }
        }

        if (args.length == 5) {
            String action = args[1].toLowerCase();
            // "balance" is left out here because it takes no amount, so it stops after the
            // currency id.
            if (action.equals("give") || action.equals("take") || action.equals("set")) {
                return filterStartsWith(AMOUNT_SUGGESTIONS, args[4]);
            }
        }

        return Collections.emptyList();
    }

    private List<String> getCurrencyIds() {
        CurrencyManager cm = plugin.getProFeatures().getCurrencyManager();
        // With no currency manager present the currency position yields nothing rather than
        // failing.
        if (cm == null) return Collections.emptyList();
        return cm.getAll().stream()
                .map(Currency::getId)
                .collect(Collectors.toList());
    }

    private List<String> getOnlinePlayerNames() {
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .collect(Collectors.toList());
    }

    private List<String> filterStartsWith(List<String> options, String prefix) {
        // An empty or null prefix returns a new copy of every option; otherwise matching ignores
        // case, so "Gi" matches "give" and "GIVE".
        if (prefix == null || prefix.isEmpty()) return new ArrayList<>(options);
        String lower = prefix.toLowerCase();
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }
}
