/*
 * Handles the admin economy command by switching on the first argument and sending every unknown
 * word to the help listing. The give, take, set and reset handlers share one sequence: check
 * permission, honour and remove the silent flag, validate the amount and target, read the balance
 * before, change it through the balance manager, log a transaction asynchronously, report to the
 * sender, fire a completion event and notify an online target unless silent. Purge does its
 * storage work off the main thread and reports back through a sync task. Dashboard, history and
 * currency are gated on the pro features.
 */
package com.lorretix.command;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.currency.CurrencyManager;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.manager.BalanceManager;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;
import com.lorretix.util.MoneyUtil;
import com.lorretix.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EcoCommand implements CommandExecutor {
    private final EconomyProviderPlugin plugin;
    public EcoCommand(EconomyProviderPlugin plugin) { this.plugin = plugin; }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the help listing is shown instead of indexing args[0].
        if (args.length == 0) { sendHelp(sender); return true; }
        // Every branch except currency returns true, so Bukkit shows the plugin.yml usage text
        // only when the pro currency handler returns false.
        return switch (args[0].toLowerCase()) {
            case "give" -> handleGive(sender, args);
            case "take" -> handleTake(sender, args);
            case "set" -> handleSet(sender, args);
            case "reset" -> handleReset(sender, args);
            case "reload" -> handleReload(sender);
            case "migrate" -> handleMigrate(sender, args);
            case "purge" -> handlePurge(sender, args);
            case "dashboard" -> handleDashboard(sender);
            case "history" -> handleHistory(sender, args);
            case "currency" -> handleCurrency(sender, args);
            case "help" -> { sendHelp(sender); yield true; }
            default -> { sendHelp(sender); yield true; }
        };
    }

    /**
     * The silent flag is removed before the length check, so "-s" may appear anywhere; for "give
     * -s Steve 10" the args become ["give","Steve","10"], and the name and amount land at indexes
     * 1 and 2.
     */
    private boolean handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("economyprovider.admin.give")) { sendNoPermission(sender); return true; }
        boolean silent = hasSilentFlag(args);
        if (silent) args = stripFlags(args);
        if (args.length < 3) { sendMessage(sender, "eco-give-usage"); return true; }

        // parseAmount yields null for unreadable input, and zero or negative amounts are rejected
        // too, so a deposit is always positive.
        var parsed = MoneyUtil.parseAmount(args[2]);
        if (parsed == null || parsed.compareTo(BigDecimal.ZERO) <= 0) {
            sendMessage(sender, "invalid-amount"); return true;
        }
        BalanceManager bm = plugin.getBalanceManager();

        // @a = all online players
        if (args[1].equalsIgnoreCase("@a")) {
            String source = "Admin give by " + sender.getName() + (silent ? " (silent)" : "");
            int count = 0;
            for (var onlinePlayer : Bukkit.getOnlinePlayers()) {
                // The balance is read on each side of the deposit so the log and event record the
                // real before and after values rather than values computed from the amount.
                var before = bm.getBalance(onlinePlayer.getUniqueId());
                if (bm.deposit(onlinePlayer.getUniqueId(), parsed)) {
                    var after = bm.getBalance(onlinePlayer.getUniqueId());
                    plugin.getTransactionLogger().logAsync(Transaction.builder()
                            .playerUuid(onlinePlayer.getUniqueId()).amount(parsed).balanceBefore(before)
                            .balanceAfter(after).type(TransactionType.ADMIN_GIVE).source(source)
                            .timestamp(System.currentTimeMillis()).build());
                    if (!silent) Messages.sendMessage(onlinePlayer, "eco-give-received", "{amount}", MoneyUtil.format(parsed), "{admin}", sender.getName());
                    new EconomyTransactionCompleteEvent(onlinePlayer.getUniqueId(), null, parsed, before, after,
                        TransactionType.ADMIN_GIVE, source).callEvent();
                    count++;
                }
            }
            sendMessage(sender, "eco-give-all", "{amount}", MoneyUtil.format(parsed), "{count}", String.valueOf(count));
            return true;
        }

        // A null UUID means the name could not be resolved, and the handler stops before any
        // balance is read.
        UUID targetUuid = bm.resolveUUID(args[1]);
        if (targetUuid == null) { sendMessage(sender, "player-not-found", "{player}", args[1]); return true; }
        var before = bm.getBalance(targetUuid);
        // When the deposit fails, nothing is logged and no event fires; only the sender hears
        // about it.
        if (!bm.deposit(targetUuid, parsed)) { sendMessage(sender, "eco-give-failed", "{player}", args[1]); return true; }
        var after = bm.getBalance(targetUuid);
        plugin.getTransactionLogger().logAsync(Transaction.builder()
                .playerUuid(targetUuid).amount(parsed).balanceBefore(before)
                .balanceAfter(after).type(TransactionType.ADMIN_GIVE)
                .source("Admin give by " + sender.getName() + (silent ? " (silent)" : ""))
                .timestamp(System.currentTimeMillis()).build());
        sendMessage(sender, "eco-give-success", "{player}", args[1], "{amount}", MoneyUtil.format(parsed), "{balance}", MoneyUtil.format(after));
        // The event is fired after the log call and the sender message, with the same source text
        // that went into the log.
        new EconomyTransactionCompleteEvent(targetUuid, null, parsed, before, after,
            TransactionType.ADMIN_GIVE, "Admin give by " + sender.getName() + (silent ? " (silent)" : "")).callEvent();
        // Offline targets are not notified; only a player found online by UUID gets the received
        // message.
        if (!silent) {
            Player target = Bukkit.getPlayer(targetUuid);
            if (target != null && target.isOnline()) {
                Messages.sendMessage(target, "eco-give-received", "{amount}", MoneyUtil.format(parsed), "{admin}", sender.getName());
            }
        }
        return true;
    }

    /**
     * Mirrors give but withdraws, and both the log and the event carry the amount negated: taking
     * 25 from 100 records amount -25, before 100, after 75.
     */
    private boolean handleTake(CommandSender sender, String[] args) {
        if (!sender.hasPermission("economyprovider.admin.take")) { sendNoPermission(sender); return true; }
        boolean silent = hasSilentFlag(args);
        if (silent) args = stripFlags(args);
        if (args.length < 3) { sendMessage(sender, "eco-take-usage"); return true; }
        var parsed = MoneyUtil.parseAmount(args[2]);
        if (parsed == null || parsed.compareTo(BigDecimal.ZERO) <= 0) { sendMessage(sender, "invalid-amount"); return true; }
        BalanceManager bm = plugin.getBalanceManager();
        UUID targetUuid = bm.resolveUUID(args[1]);
        if (targetUuid == null) { sendMessage(sender, "player-not-found", "{player}", args[1]); return true; }
        var before = bm.getBalance(targetUuid);
        // A failed withdrawal leaves the flow at the failure message, with no transaction logged
        // and no event fired.
        if (!bm.withdraw(targetUuid, parsed)) { sendMessage(sender, "eco-take-failed", "{player}", args[1]); return true; }
        var after = bm.getBalance(targetUuid);
        String source = "Admin take by " + sender.getName() + (silent ? " (silent)" : "");
        plugin.getTransactionLogger().logAsync(Transaction.builder()
                .playerUuid(targetUuid).amount(parsed.negate()).balanceBefore(before)
                .balanceAfter(after).type(TransactionType.ADMIN_TAKE)
                .source(source).timestamp(System.currentTimeMillis()).build());
        sendMessage(sender, "eco-take-success", "{player}", args[1], "{amount}", MoneyUtil.format(parsed), "{balance}", MoneyUtil.format(after));
        new EconomyTransactionCompleteEvent(targetUuid, null, parsed.negate(), before, after,
            TransactionType.ADMIN_TAKE, source).callEvent();
        if (!silent) {
            Player target = Bukkit.getPlayer(targetUuid);
            if (target != null && target.isOnline()) {
                Messages.sendMessage(target, "eco-take-received", "{amount}", MoneyUtil.format(parsed), "{admin}", sender.getName());
            }
        }
        return true;
    }

    /**
     * Unlike give and take, zero is accepted here, so an account can be set to exactly nothing.
     */
    private boolean handleSet(CommandSender sender, String[] args) {
        if (!sender.hasPermission("economyprovider.admin.set")) { sendNoPermission(sender); return true; }
        boolean silent = hasSilentFlag(args);
        if (silent) args = stripFlags(args);
        if (args.length < 3) { sendMessage(sender, "eco-set-usage"); return true; }
        var parsed = MoneyUtil.parseAmount(args[2]);
        if (parsed == null || parsed.compareTo(BigDecimal.ZERO) < 0) { sendMessage(sender, "invalid-amount"); return true; }
        BalanceManager bm = plugin.getBalanceManager();
        UUID targetUuid = bm.resolveUUID(args[1]);
        if (targetUuid == null) { sendMessage(sender, "player-not-found", "{player}", args[1]); return true; }
        var before = bm.getBalance(targetUuid);
        if (!bm.setBalance(targetUuid, parsed)) { sendMessage(sender, "eco-set-failed", "{player}", args[1]); return true; }
        var after = bm.getBalance(targetUuid);
        // The recorded amount is the change, not the new value: setting 50 on a balance of 80 logs
        // 50 - 80 = -30.
        plugin.getTransactionLogger().logAsync(Transaction.builder()
                .playerUuid(targetUuid).amount(parsed.subtract(before)).balanceBefore(before)
                .balanceAfter(after).type(TransactionType.ADMIN_SET)
                .source("Admin set by " + sender.getName() + (silent ? " (silent)" : ""))
                .timestamp(System.currentTimeMillis()).build());
        // The sender is shown the requested amount rather than the balance read back after the
        // set.
        sendMessage(sender, "eco-set-success", "{player}", args[1], "{amount}", MoneyUtil.format(parsed));
        new EconomyTransactionCompleteEvent(targetUuid, null, parsed.subtract(before), before, after,
            TransactionType.ADMIN_SET, "Admin set by " + sender.getName() + (silent ? " (silent)" : "")).callEvent();
        if (!silent) {
            Player target = Bukkit.getPlayer(targetUuid);
            if (target != null && target.isOnline()) {
                Messages.sendMessage(target, "eco-set-received", "{amount}", MoneyUtil.format(parsed), "{admin}", sender.getName());
            }
        }
        return true;
    }

    /**
     * Needs only a target; the new balance comes from the configured starting balance.
     */
    private boolean handleReset(CommandSender sender, String[] args) {
        if (!sender.hasPermission("economyprovider.admin.reset")) { sendNoPermission(sender); return true; }
        boolean silent = hasSilentFlag(args);
        if (silent) args = stripFlags(args);
        if (args.length < 2) { sendMessage(sender, "eco-reset-usage"); return true; }
        BalanceManager bm = plugin.getBalanceManager();
        UUID targetUuid = bm.resolveUUID(args[1]);
        if (targetUuid == null) { sendMessage(sender, "player-not-found", "{player}", args[1]); return true; }
        BigDecimal startingBalance = plugin.getEcoConfig().getStartingBalance();
        // The balance is not read again after the set; the log and event use the starting balance
        // itself as the after value.
        var before = bm.getBalance(targetUuid);
        if (!bm.setBalance(targetUuid, startingBalance)) { sendMessage(sender, "eco-reset-failed", "{player}", args[1]); return true; }
        String source = "Admin reset by " + sender.getName() + (silent ? " (silent)" : "");
        // Resets are logged under the ADMIN_SET type, with a source string that tells them apart
        // from plain sets.
        plugin.getTransactionLogger().logAsync(Transaction.builder()
                .playerUuid(targetUuid).amount(startingBalance.subtract(before)).balanceBefore(before)
                .balanceAfter(startingBalance).type(TransactionType.ADMIN_SET)
                .source(source).timestamp(System.currentTimeMillis()).build());
        sendMessage(sender, "eco-reset-success", "{player}", args[1], "{amount}", MoneyUtil.format(startingBalance));
        new EconomyTransactionCompleteEvent(targetUuid, null, startingBalance.subtract(before), before, startingBalance,
            TransactionType.ADMIN_SET, source).callEvent();
        if (!silent) {
            Player target = Bukkit.getPlayer(targetUuid);
            if (target != null && target.isOnline()) {
                Messages.sendMessage(target, "eco-reset-received", "{amount}", MoneyUtil.format(startingBalance), "{admin}", sender.getName());
            }
        }
        return true;
    }

    /**
     * The config is reloaded first, then the currency format, messages and GUI configs are
     * reapplied, so the same command refreshes all of them.
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("economyprovider.admin.reload")) { sendNoPermission(sender); return true; }
        plugin.getEcoConfig().reload();
        plugin.applyCurrencyFormat();
        Messages.load(plugin);
        // Reload GUI configs
        plugin.getGuiConfigManager().reload();
        // Reload currencies
        CurrencyManager cm = plugin.getProFeatures().getCurrencyManager();
        // An existing currency manager just reloads its currencies; managers are created here only
        // when none exists and both pro and multi-currency are enabled.
        if (cm != null) {
            cm.loadCurrencies();
        } else if (plugin.getProFeatures().isPro() && plugin.getEcoConfig().isMultiCurrencyEnabled()) {
            // Init managers if pro with multi-currency is now enabled
            plugin.getProFeatures().initManagers(plugin);
        }
        sendMessage(sender, "reload-success");
        return true;
    }

    /**
     * The source name is lowercased with Locale.ROOT so the three accepted names match regardless
     * of the server locale; any other name gets the unknown-source message.
     */
    private boolean handleMigrate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("economyprovider.admin.migrate")) { sendNoPermission(sender); return true; }
        if (args.length < 2) { sendMessage(sender, "eco-migrate-usage"); return true; }
        String source = args[1].toLowerCase(Locale.ROOT);
        if (!source.equals("essentialsx") && !source.equals("cmi") && !source.equals("gemseconomy")) {
            sendMessage(sender, "eco-migrate-unknown", "{source}", args[1]); return true;
        }
        // The sender is passed to the migration engine along with the normalised source name.
        plugin.getMigrationEngine().migrate(source, sender);
        return true;
    }

    /**
     * Checks the general admin node rather than a purge-specific one.
     */
    private boolean handlePurge(CommandSender sender, String[] args) {
        if (!sender.hasPermission("economyprovider.admin")) { sendNoPermission(sender); return true; }
        if (args.length < 2) { sendMessage(sender, "eco-purge-usage"); return true; }
        int days;
        try {
            days = Integer.parseInt(args[1]);
            // Zero and negative day counts are thrown into the same catch as unparsable text, so
            // every bad input shows the usage message.
            if (days < 1) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            sendMessage(sender, "eco-purge-usage");
            return true;
        }
        sendMessage(sender, "eco-purge-started", "{days}", String.valueOf(days));
        // Casting to long before multiplying avoids int overflow: 30 days is 30 * 86,400,000 =
        // 2,592,000,000 ms, above the int maximum of 2,147,483,647.
        long thresholdMillis = System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000;
        // The purge runs asynchronously, and the completion message is sent back through runSync
        // so the sender is messaged from the server thread.
        SchedulerUtil.runAsync(plugin, () -> {
            int removed = plugin.getStorage().purgeInactiveAccounts(thresholdMillis);
            SchedulerUtil.runSync(plugin, () -> sendMessage(sender, "eco-purge-complete", "{count}", String.valueOf(removed), "{days}", String.valueOf(days)));
        });
        return true;
    }

    private boolean handleDashboard(CommandSender sender) {
        if (!sender.hasPermission("economyprovider.admin.dashboard")) { sendNoPermission(sender); return true; }
        // Permission is checked before the sender type, so a console without permission sees
        // no-permission rather than player-only.
        if (!(sender instanceof Player player)) { sender.sendMessage(Messages.get("player-only")); return true; }
        if (!plugin.getProFeatures().isPro()) { Messages.sendMessage(player, "pro-feature-disabled"); return true; }
        plugin.getProFeatures().openDashboard(player, plugin);
        return true;
    }

    private boolean handleHistory(CommandSender sender, String[] args) {
        if (!sender.hasPermission("economyprovider.admin.history")) { sendNoPermission(sender); return true; }
        if (!(sender instanceof Player player)) { sender.sendMessage(Messages.get("player-only")); return true; }
        // The usage check comes before the pro check here, so a non-pro player without a name sees
        // usage first; the history opens at page 0.
        if (args.length < 2) { sendMessage(sender, "eco-history-usage"); return true; }
        if (!plugin.getProFeatures().isPro()) { Messages.sendMessage(player, "pro-feature-disabled"); return true; }
        var targetUuid = plugin.getBalanceManager().resolveUUID(args[1]);
        if (targetUuid == null) { Messages.sendMessage(player, "player-not-found", "{player}", args[1]); return true; }
        plugin.getProFeatures().openHistory(player, targetUuid, plugin, 0);
        return true;
    }

    /**
     * Here the order is player check, then pro, then permission, unlike the other handlers, which
     * check permission first.
     */
    private boolean handleCurrency(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage(Messages.get("player-only")); return true; }
        if (!plugin.getProFeatures().isPro()) { Messages.sendMessage(player, "currency-pro-only"); return true; }
        if (!player.hasPermission("economyprovider.admin")) { Messages.sendMessage(player, "no-permission"); return true; }
        // The "currency" token is dropped before forwarding: ["currency","create","gems"] becomes
        // ["create","gems"], and a lone "currency" forwards an empty array.
        String[] subArgs = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
        return plugin.getProFeatures().handleCommand(player, "currency", subArgs, plugin);
    }

    /**
     * Player lines are always sent, module lines depend on the config module switches, and admin
     * lines need economyprovider.admin, with the pro lines gated on top of that.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Messages.comp("help-header"));
        sender.sendMessage(Messages.comp("help-balance"));
        sender.sendMessage(Messages.comp("help-balance-other"));
        if (plugin.getEcoConfig().isModuleEnabled("pay")) sender.sendMessage(Messages.comp("help-pay"));
        if (plugin.getEcoConfig().isModuleEnabled("baltop")) sender.sendMessage(Messages.comp("help-baltop"));
        if (plugin.getEcoConfig().isModuleEnabled("banknotes")) {
            sender.sendMessage(Messages.comp("help-withdraw"));
            sender.sendMessage(Messages.comp("help-deposit"));
        }
        sender.sendMessage(Messages.comp("help-eco-help"));
        if (sender.hasPermission("economyprovider.admin")) {
            sender.sendMessage(Messages.comp("help-admin-header"));
            sender.sendMessage(Messages.comp("help-eco-give"));
            sender.sendMessage(Messages.comp("help-eco-take"));
            sender.sendMessage(Messages.comp("help-eco-set"));
            sender.sendMessage(Messages.comp("help-eco-reset"));
            sender.sendMessage(Messages.comp("help-eco-reload"));
            sender.sendMessage(Messages.comp("help-eco-migrate"));
            sender.sendMessage(Messages.comp("help-eco-purge"));
            if (plugin.getProFeatures().isPro()) {
                sender.sendMessage(Messages.comp("help-eco-dashboard"));
                sender.sendMessage(Messages.comp("help-eco-history"));
                sender.sendMessage(Messages.comp("help-eco-currency"));
            }
        }
    }

    /**
     * Players are messaged through Messages.sendMessage, while other senders such as the console
     * receive the string from Messages.get.
     */
    private void sendNoPermission(CommandSender sender) {
        if (sender instanceof Player p) Messages.sendMessage(p, "no-permission");
        else sender.sendMessage(Messages.get("no-permission"));
    }
    /**
     * Placeholders are passed as alternating key and value strings, as in "{player}", name,
     * "{amount}", formatted amount.
     */
    private void sendMessage(CommandSender sender, String key, String... placeholders) {
        if (sender instanceof Player p) Messages.sendMessage(p, key, placeholders);
        else sender.sendMessage(Messages.get(key, placeholders));
    }

    /**
     * Without pro, "-s" is never treated as a flag, so it stays in args and can shift the
     * positional arguments.
     */
    private boolean hasSilentFlag(String[] args) {
        if (!plugin.getProFeatures().isPro()) return false;
        for (String a : args) if ("-s".equalsIgnoreCase(a)) return true;
        return false;
    }

    /**
     * Removes every "-s" token case-insensitively and keeps the rest in their original order.
     */
    private String[] stripFlags(String[] args) {
        return Arrays.stream(args).filter(a -> !"-s".equalsIgnoreCase(a)).toArray(String[]::new);
    }
}
