package com.lorretix.command;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.Messages;
import com.lorretix.gui.BaltopGui;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /baltop [page] opens the leaderboard GUI. The page is 1-based for the player and 0-based for
 * BaltopGui, which also clamps it to the pages that exist.
 */
public class BaltopCommand implements CommandExecutor {

    private final EconomyProviderPlugin plugin;

    public BaltopCommand(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.get("player-only"));
            return true;
        }

        if (!plugin.getEcoConfig().isModuleEnabled("baltop")) {
            Messages.sendMessage(player, "module-disabled");
            return true;
        }

        if (!player.hasPermission("economyprovider.baltop")) {
            Messages.sendMessage(player, "no-permission");
            return true;
        }

        // Anything that is not a whole number opens the first page.
        int page = 1;
        if (args.length > 0) {
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException ignored) {
            }
        }

        BaltopGui.open(player, plugin, page - 1);
        return true;
    }
}
