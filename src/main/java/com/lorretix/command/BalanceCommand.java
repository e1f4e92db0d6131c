/*
 * Answers the balance command. With no arguments, a player sees their own balance. With one
 * argument, any sender holding the others permission sees the balance of the named target, whose
 * name the balance manager resolves to a UUID. Player senders get replies through
 * Messages.sendMessage, while other senders are sent the string built by Messages.get, so the two
 * lookup branches differ mainly in how the reply is delivered. Every path returns true, so Bukkit
 * never falls back to printing the command's usage text.
 */
package com.lorretix.command;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.manager.BalanceManager;
import com.lorretix.util.MoneyUtil;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /balance [&lt;player&gt;] — For player (economyprovider.balance), others
 * (economyprovider.balance.others).
 * Non-player senders may check other balances with the same permission.
 */
public class BalanceCommand implements CommandExecutor {

  private final EconomyProviderPlugin plugin;

  public BalanceCommand(EconomyProviderPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command,
      String label, String[] args) {
    BalanceManager balanceManager = plugin.getBalanceManager();

    // Only args[0] is read in the other branches; any further arguments are silently ignored.
    if (args.length == 0) {
      // Self check
      if (sender instanceof Player player) {
        if (!player.hasPermission("economyprovider.balance")) {
          Messages.sendMessage(player, "no-permission");
          return true;
        }
        BigDecimal balance = balanceManager.getBalance(player.getUniqueId());
        Messages.sendMessage(player, "balance-self", "{balance}", MoneyUtil.format(balance));
      } else {
        // A non-player sender has no balance of its own, so a bare call from the console gets the
        // player-only reply instead of a number.
        sender.sendMessage(Messages.get("player-only"));
      }
      return true;
    }

    // Check other player's balance
    if (sender instanceof Player player) {
      if (!player.hasPermission("economyprovider.balance.others")) {
        Messages.sendMessage(player, "no-permission");
        return true;
      }

      // A null UUID means the typed name could not be resolved to a known account, and the reply
      // echoes that name back.
      UUID targetUuid = balanceManager.resolveUUID(args[0]);
      if (targetUuid == null) {
        Messages.sendMessage(player, "player-not-found", "{player}", args[0]);
        return true;
      }

      BigDecimal balance = balanceManager.getBalance(targetUuid);
      // The target is shown by the name exactly as typed, not by any stored or corrected spelling.
      Messages.sendMessage(player, "balance-other",
          "{player}", args[0],
          "{balance}", MoneyUtil.format(balance));
      return true;
    }

    // Console or entity sender checking another player's balance
    if (!sender.hasPermission("economyprovider.balance.others")) {
      sender.sendMessage(Messages.get("no-permission"));
      return true;
    }

    UUID targetUuid = balanceManager.resolveUUID(args[0]);
    if (targetUuid == null) {
      sender.sendMessage(Messages.get("player-not-found", "{player}", args[0]));
      return true;
    }

    BigDecimal balance = balanceManager.getBalance(targetUuid);
    sender.sendMessage(Messages.get("balance-other",
        "{player}", args[0],
        "{balance}", MoneyUtil.format(balance)));
    return true;
  }
}
