/*
 * Runs /withdraw: it turns part of a player's balance into a banknote item. After checks for
 * player sender, module, permission, argument count and amount limits, it works out the cost with
 * any tax added on top. It then checks funds and fires a cancellable BanknoteCreateEvent before
 * debiting anything. The player is debited, BanknoteManager builds the note for the untaxed
 * amount, and the note goes to the inventory or is dropped at the player's feet. The debit is then
 * logged and a completion event fired.
 */
package com.lorretix.command;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.event.BanknoteCreateEvent;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.manager.BalanceManager;
import com.lorretix.manager.BanknoteManager;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;
import com.lorretix.util.MoneyUtil;

import java.math.BigDecimal;
import java.util.HashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class WithdrawCommand implements CommandExecutor {

    private final EconomyProviderPlugin plugin;

    public WithdrawCommand(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.get("player-only"));
            return true;
        }

        if (!plugin.getEcoConfig().isModuleEnabled("banknotes")) {
            Messages.sendMessage(player, "module-disabled");
            return true;
        }

        if (!player.hasPermission("economyprovider.withdraw")) {
            Messages.sendMessage(player, "no-permission");
            return true;
        }

        if (args.length < 1) {
            Messages.sendMessage(player, "withdraw-usage");
            return true;
        }

        BigDecimal amount = MoneyUtil.parseAmount(args[0]);
        // A failed parse yields null, and zero or negative amounts are refused.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            Messages.sendMessage(player, "invalid-amount");
            return true;
        }

        BigDecimal minAmount = plugin.getEcoConfig().getBanknoteMinAmount();
        if (amount.compareTo(minAmount) < 0) {
            Messages.sendMessage(player, "withdraw-min-amount", "{amount}", MoneyUtil.format(minAmount));
            return true;
        }

        BigDecimal maxAmount = plugin.getEcoConfig().getBanknoteMaxAmount();
        // A configured maximum of zero or less means no upper limit.
        if (maxAmount.compareTo(BigDecimal.ZERO) > 0 && amount.compareTo(maxAmount) > 0) {
            Messages.sendMessage(player, "withdraw-max-amount", "{amount}", MoneyUtil.format(maxAmount));
            return true;
        }

        BigDecimal taxPercent = plugin.getEcoConfig().getBanknoteTaxPercent();
        BigDecimal taxAmount = BigDecimal.ZERO;
        BigDecimal totalCost = amount;
        // Tax is charged on top of the note's value: if the tax on 1000 comes to 20, the player
        // pays 1020 and the note is worth 1000.
        boolean hasTax = taxPercent.compareTo(BigDecimal.ZERO) > 0;

        if (hasTax) {
            // Dividing by 100 always terminates, so divide without a MathContext cannot throw.
            taxAmount = MoneyUtil.tax(amount, taxPercent.divide(BigDecimal.valueOf(100)));
            totalCost = MoneyUtil.round(amount.add(taxAmount));
        }

        BalanceManager balanceManager = plugin.getBalanceManager();
        BigDecimal balance = balanceManager.getBalance(player.getUniqueId());
        if (balance.compareTo(totalCost) < 0) {
            Messages.sendMessage(player, "insufficient-funds");
            return true;
        }

        BanknoteCreateEvent createEvent = new BanknoteCreateEvent(player, amount);
        // The event fires before any money moves, so a listener that cancels it leaves the balance
        // untouched.
        if (!createEvent.callEvent()) {
            Messages.sendMessage(player, "withdraw-cancelled");
            return true;
        }

        // Read just before the debit so the log and event record the balance around this
        // withdrawal.
        BigDecimal before = balanceManager.getBalance(player.getUniqueId());
        if (!balanceManager.withdraw(player.getUniqueId(), totalCost)) {
            Messages.sendMessage(player, "withdraw-failed");
            return true;
        }

        BigDecimal after = balanceManager.getBalance(player.getUniqueId());

        BanknoteManager banknoteManager = plugin.getBanknoteManager();
        // The note is built for amount, not totalCost, so the tax stays out of circulation.
        ItemStack banknote = banknoteManager.createBanknote(player, amount);

        // addItem returns whatever did not fit; those items are dropped at the player's location.
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(banknote);
        if (!overflow.isEmpty()) {
            for (ItemStack item : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }

        // The tax, when present, is recorded only inside the source text, while the logged amount
        // is the full cost.
        String txSource = "Banknote withdraw" + (hasTax ? " (tax: " + MoneyUtil.format(taxAmount) + ")" : "");
        plugin.getTransactionLogger().logAsync(Transaction.builder()
                .playerUuid(player.getUniqueId())
                .amount(totalCost.negate())
                .balanceBefore(before)
                .balanceAfter(after)
                .type(TransactionType.BANKNOTE_WITHDRAW)
                .source(txSource)
                .timestamp(System.currentTimeMillis())
                .build());

        new EconomyTransactionCompleteEvent(
                player.getUniqueId(), null, totalCost.negate(),
                before, after, TransactionType.BANKNOTE_WITHDRAW, txSource
        ).callEvent();

        if (hasTax) {
            Messages.sendMessage(player, "withdraw-success-tax",
                    "{amount}", MoneyUtil.format(amount),
                    "{tax}", MoneyUtil.format(taxAmount),
                    "{total}", MoneyUtil.format(totalCost));
        } else {
            Messages.sendMessage(player, "withdraw-success", "{amount}", MoneyUtil.format(amount));
        }
        return true;
    }
}
