/*
 * Turns the banknote item in a player's main hand back into balance. The note's embedded id is
 * looked up in storage so a cancellable redeem event can fire. The banknote manager then marks the
 * note redeemed and returns its amount, and only after that is the item taken from the hand and
 * the amount deposited. If the deposit fails, the note is re-armed and a saved copy of the item is
 * put back. A successful deposit is logged asynchronously with the balances read before and after,
 * followed by a completion event.
 */
package com.lorretix.command;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.event.BanknoteRedeemEvent;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.manager.BalanceManager;
import com.lorretix.manager.BanknoteManager;
import com.lorretix.model.Banknote;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;
import com.lorretix.util.MoneyUtil;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DepositCommand implements CommandExecutor {

  private final EconomyProviderPlugin plugin;

  public DepositCommand(EconomyProviderPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command,
      String label, String[] args) {
    if (sender instanceof Player player) {

      // Check module is enabled
      if (!plugin.getEcoConfig().isModuleEnabled("banknotes")) {
        Messages.sendMessage(player, "module-disabled");
        return true;
      }

      // Check permission
      if (!player.hasPermission("economyprovider.deposit")) {
        Messages.sendMessage(player, "no-permission");
        return true;
      }

      // Get item in hand
      ItemStack heldItem = player.getInventory().getItemInMainHand();
      BanknoteManager banknoteManager = plugin.getBanknoteManager();

      // Validate it's a banknote
      if (!banknoteManager.isBanknote(heldItem)) {
        Messages.sendMessage(player, "deposit-not-banknote");
        return true;
      }

      // Get the UUID embedded in the note
      UUID banknoteUuid = banknoteManager.getBanknoteId(heldItem);
      // An item can pass the banknote check yet carry no readable id; that case gets its own
      // message.
      if (banknoteUuid == null) {
        Messages.sendMessage(player, "deposit-invalid-banknote");
        return true;
      }

      // Look up the stored note so the redeem event can be fired for unredeemed notes
      Banknote note = plugin.getStorage().getBanknote(banknoteUuid);
      // Notes missing from storage or already redeemed skip the event and fall through to
      // redeemBanknote, whose null result then leads to the anti-dupe handling below.
      if (note != null && !note.isRedeemed()) {
        // Fire the redeem event before redeeming
        BanknoteRedeemEvent redeemEvent = new BanknoteRedeemEvent(
            player, note.getAmount(), banknoteUuid);
        // callEvent returns false when a listener cancels, in which case nothing is redeemed and
        // the item stays in hand.
        if (!redeemEvent.callEvent()) {
          Messages.sendMessage(player, "deposit-cancelled");
          return true;
        }
      }

      // Redeem the note; null means it could not be redeemed
      BigDecimal amount = banknoteManager.redeemBanknote(banknoteUuid, player);
      if (amount == null) {
        // Unable to redeem — apply anti-dupe action
        String action = plugin.getEcoConfig().getBanknoteAntiDupeAction();
        // The action is lower-cased, so "DESTROY" also matches; only destroy clears the held item,
        // while warn and any other value just send the already-redeemed message.
        switch (action.toLowerCase()) {
          case "destroy" -> {
            player.getInventory().setItemInMainHand(null);
            Messages.sendMessage(player, "deposit-already-redeemed-destroyed");
          }
          case "warn" -> Messages.sendMessage(player, "deposit-already-redeemed");
          default -> Messages.sendMessage(player, "deposit-already-redeemed");
        }
        return true;
      }

      // Success, remove the note from the hand.
      BalanceManager balanceManager = plugin.getBalanceManager();
      // The clone is taken before the stack is shrunk so the failure path can restore the original
      // count; for example, a stack of 3 becomes 2 in hand, but savedItem still holds 3.
      ItemStack savedItem = heldItem.clone();

      // Decrement stack or remove item
      if (heldItem.getAmount() > 1) {
        heldItem.setAmount(heldItem.getAmount() - 1);
      } else {
        player.getInventory().setItemInMainHand(null);
      }

      // If the deposit fails, re-arm the note and give the item back
      BigDecimal before = balanceManager.getBalance(player.getUniqueId());
      if (!balanceManager.deposit(player.getUniqueId(), amount)) {
        // If re-arming fails, the returned item can no longer be redeemed, so the log line names
        // the note id and gives an update statement for repairing it by hand.
        if (!plugin.getBanknoteManager().unredeemBanknote(banknoteUuid)) {
          plugin.getLogger().severe(
              "[BANKNOTE] Could not re-arm banknote " + banknoteUuid +
                  " after failed /deposit — returned item is a dead note; manual fix: " +
                  "UPDATE banknotes SET redeemed=0 WHERE uuid='" + banknoteUuid + "'");
        }
        // The saved copy replaces whatever is now in the main hand, including the shrunk stack.
        player.getInventory().setItemInMainHand(savedItem);
        Messages.sendMessage(player, "deposit-failed");
        return true;
      }
      BigDecimal after = balanceManager.getBalance(player.getUniqueId());

      // Log and fire event
      String txSource = "Banknote deposit (" + banknoteUuid + ")";
      // The source string embeds the note id so a logged deposit can be traced back to a specific
      // banknote.
      plugin.getTransactionLogger().logAsync(
          Transaction.builder()
              .playerUuid(player.getUniqueId())
              .amount(amount)
              .balanceBefore(before)
              .balanceAfter(after)
              .type(TransactionType.BANKNOTE_DEPOSIT)
              .source(txSource)
              .timestamp(System.currentTimeMillis())
              .build());

      // Fire the completion event
      new EconomyTransactionCompleteEvent(
          player.getUniqueId(), null, amount, before, after,
          TransactionType.BANKNOTE_DEPOSIT, txSource)
          .callEvent();

      Messages.sendMessage(player, "deposit-success",
          "{amount}", MoneyUtil.format(amount));

    } else {
      sender.sendMessage(Messages.get("player-only"));
    }
    return true;
  }

}
