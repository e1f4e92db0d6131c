/* Stand-in for the Paper API: a human (the stand-in host has only players), as inventory events name it. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender, InventoryHolder {

    UUID getUniqueId();

    @Override
    PlayerInventory getInventory();

    GameMode getGameMode();

    /** Opens the inventory above the player's own and returns the new view. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
