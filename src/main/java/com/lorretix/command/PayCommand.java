/*
 * Runs /pay: it moves money from the sending player to a named account, with optional tax and
 * per-sender cooldown. Checks happen in a fixed order: player sender, module enabled, permission,
 * argument count, creative-mode block, cooldown, amount parse and minimum, target lookup, self-pay
 * block, sender funds and receiver cap. Only then is the sender debited and the receiver credited,
 * with the sender refunded if the credit fails. A successful transfer writes one log entry and
 * fires one completion event for each side, then messages both players. Balances are read and
 * changed through BalanceManager, and the cooldowns map is the only state this class keeps between
 * calls.
 */
package com.lorretix.command;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.hook.LuckPermsHook;
import com.lorretix.manager.BalanceManager;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;
import com.lorretix.util.MoneyUtil;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PayCommand implements CommandExecutor {

    private final EconomyProviderPlugin plugin;
    /**
     * Holds the time in epoch milliseconds of each sender's last successful payment, keyed by
     * player UUID.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    public PayCommand(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.get("player-only"));
            return true;
        }

        if (!plugin.getEcoConfig().isModuleEnabled("pay")) {
            Messages.sendMessage(player, "module-disabled");
            return true;
        }

        if (!player.hasPermission("economyprovider.pay")) {
            Messages.sendMessage(player, "no-permission");
            return true;
        }

        // args[0] is the target name and args[1] the amount; any extra arguments are ignored.
        if (args.length < 2) {
            Messages.sendMessage(player, "pay-usage");
            return true;
        }

        if (plugin.getEcoConfig().isPayBlockCreative() && player.getGameMode() == GameMode.CREATIVE) {
            Messages.sendMessage(player, "pay-blocked-creative");
            return true;
        }

        long cooldownMs = plugin.getEcoConfig().getPayCooldown();
        if (cooldownMs > 0) {
            Long lastUse = cooldowns.get(player.getUniqueId());
            long now = System.currentTimeMillis();
            // With a 5000 ms cooldown and a last payment 3000 ms ago, now minus lastUse is 3000,
            // which is below 5000, so the payment is refused.
            if (lastUse != null && (now - lastUse) < cooldownMs) {
                Messages.sendMessage(player, "pay-cooldown");
                return true;
            }
        }

        BigDecimal amount = MoneyUtil.parseAmount(args[1]);
        // A failed parse yields null, and zero or negative amounts are refused here too.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            Messages.sendMessage(player, "invalid-amount");
            return true;
        }

        BigDecimal minAmount = plugin.getEcoConfig().getPayMinAmount();
        if (amount.compareTo(minAmount) < 0) {
            Messages.sendMessage(player, "pay-min-amount", "{amount}", MoneyUtil.format(minAmount));
            return true;
        }

        BalanceManager balanceManager = plugin.getBalanceManager();
        // The target is resolved by name through BalanceManager; null means no known account and
        // the payment stops.
        UUID targetUuid = balanceManager.resolveUUID(args[0]);

        if (targetUuid == null) {
            Messages.sendMessage(player, "player-not-found", "{player}", args[0]);
            return true;
        }

        // Paying oneself is refused only when the config enables that block.
        if (plugin.getEcoConfig().isPayBlockSelf() && targetUuid.equals(player.getUniqueId())) {
            Messages.sendMessage(player, "pay-self");
            return true;
        }

        BigDecimal senderBalance = balanceManager.getBalance(player.getUniqueId());
        // The sender must hold the full amount, because tax comes out of what the receiver gets,
        // not on top of the sender's cost.
        if (senderBalance.compareTo(amount) < 0) {
            Messages.sendMessage(player, "insufficient-funds");
            return true;
        }

        double configTax = plugin.getEcoConfig().getPayTaxPercent().doubleValue();
        // The configured percent is passed to LuckPermsHook.getPayTax, and whatever it returns is
        // the rate used.
        BigDecimal taxPercent = BigDecimal.valueOf(LuckPermsHook.getPayTax(player, configTax));
        BigDecimal taxAmount = BigDecimal.ZERO;
        BigDecimal receiveAmount = amount;
        boolean hasTax = plugin.getEcoConfig().isModuleEnabled("pay-tax")
                && taxPercent.compareTo(BigDecimal.ZERO) > 0;

        if (hasTax) {
            // Dividing by 100 always terminates, so divide without a MathContext cannot throw; 5
            // becomes 0.05. If the tax on 200 comes to 10, the receiver is credited 190 while the
            // sender still pays 200.
            taxAmount = MoneyUtil.tax(amount, taxPercent.divide(BigDecimal.valueOf(100)));
            receiveAmount = MoneyUtil.round(amount.subtract(taxAmount));
        }

        BigDecimal receiverBalance = balanceManager.getBalance(targetUuid);
        double configMax = plugin.getEcoConfig().getMaxBalance().doubleValue();
        BigDecimal maxBalance = BigDecimal.valueOf(LuckPermsHook.getMaxBalance(targetUuid, configMax));
        // A cap of zero or less means no limit; with a receiver at 950, a cap of 1000 and 60
        // incoming, 1010 exceeds the cap and the payment is refused.
        if (maxBalance.compareTo(BigDecimal.ZERO) > 0 && receiverBalance.add(receiveAmount).compareTo(maxBalance) > 0) {
            Messages.sendMessage(player, "pay-receiver-max-balance", "{player}", args[0]);
            return true;
        }

        // Captured just before the debit so the log and event show the sender's balance around
        // this transfer.
        BigDecimal senderBefore = balanceManager.getBalance(player.getUniqueId());
        if (!balanceManager.withdraw(player.getUniqueId(), amount)) {
            Messages.sendMessage(player, "pay-failed");
            return true;
        }

        // If the credit fails, the full amount is deposited back to the sender; if that also
        // fails, the loss is logged at severe level and the sender is told to contact an admin.
        if (!balanceManager.deposit(targetUuid, receiveAmount)) {
            if (!balanceManager.deposit(player.getUniqueId(), amount)) {
                plugin.getLogger().severe("[PAY] Rollback deposit failed for " + player.getName()
                        + " amount=" + amount + " target=" + args[0] + " — money lost, manual refund required");
                Messages.sendMessage(player, "pay-failed-contact-admin", "{amount}", MoneyUtil.format(amount));
            } else {
                Messages.sendMessage(player, "pay-failed");
            }
            return true;
        }

        BigDecimal senderAfter = balanceManager.getBalance(player.getUniqueId());
        BigDecimal receiverAfter = balanceManager.getBalance(targetUuid);

        // Stamped only after a successful transfer, so refused or failed attempts do not start a
        // cooldown.
        if (cooldownMs > 0) {
            cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        }

        // One entry per side: the sender's shows the full amount as negative, the receiver's shows
        // the after-tax amount.
        plugin.getTransactionLogger().logAsync(Transaction.builder()
                .playerUuid(player.getUniqueId())
                .amount(amount.negate())
                .balanceBefore(senderBefore)
                .balanceAfter(senderAfter)
                .type(TransactionType.PAY)
                .source("Pay to " + args[0])
                .timestamp(System.currentTimeMillis())
                .build());

        plugin.getTransactionLogger().logAsync(Transaction.builder()
                .playerUuid(targetUuid)
                .amount(receiveAmount)
                .balanceBefore(receiverBalance)
                .balanceAfter(receiverAfter)
                .type(TransactionType.PAY)
                .source("Pay from " + player.getName())
                .timestamp(System.currentTimeMillis())
                .build());

        // Completion events mirror the two log entries, each naming the other party as its
        // counterpart.
        new EconomyTransactionCompleteEvent(
                player.getUniqueId(), targetUuid, amount.negate(),
                senderBefore, senderAfter, TransactionType.PAY, "Pay to " + args[0]
        ).callEvent();

        new EconomyTransactionCompleteEvent(
                targetUuid, player.getUniqueId(), receiveAmount,
                receiverBalance, receiverAfter, TransactionType.PAY, "Pay from " + player.getName()
        ).callEvent();

        if (hasTax) {
            Messages.sendMessage(player, "pay-sent-tax",
                    "{player}", args[0],
                    "{amount}", MoneyUtil.format(amount),
                    "{tax}", MoneyUtil.format(taxAmount),
                    "{received}", MoneyUtil.format(receiveAmount));
        } else {
            Messages.sendMessage(player, "pay-sent",
                    "{player}", args[0],
                    "{amount}", MoneyUtil.format(amount));
        }

        // The receiver is messaged only when online; offline receivers are still credited but not
        // told.
        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && target.isOnline()) {
            if (hasTax) {
                Messages.sendMessage(target, "pay-received-tax",
                        "{player}", player.getName(),
                        "{amount}", MoneyUtil.format(receiveAmount),
                        "{original}", MoneyUtil.format(amount),
                        "{tax}", MoneyUtil.format(taxAmount));
            } else {
                Messages.sendMessage(target, "pay-received",
                        "{player}", player.getName(),
                        "{amount}", MoneyUtil.format(amount));
            }
        }

        return true;
    }
}
