/* Stand-in for the Paper API: the server the static Bukkit facade delegates to (standin.StandInServer). */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only these members, far fewer than Paper's Server interface, so an implementation needs
 * to supply only them.
 */
public interface Server {

    String getName();

    String getVersion();

    boolean getOnlineMode();

    File getWorldContainer();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID uuid);

    OfflinePlayer getOfflinePlayer(UUID uuid);

    OfflinePlayer getOfflinePlayer(String name);

    PluginCommand getPluginCommand(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    boolean isPrimaryThread();

    Inventory createInventory(InventoryHolder holder, int size, Component title);
}
