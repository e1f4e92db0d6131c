package com.lorretix.listener;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.util.GuiSecurity;
import com.lorretix.util.SchedulerUtil;
import com.lorretix.util.TransactionLock;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Loads a player's balance into the cache on join and flushes it on quit.
 */
public class PlayerSessionListener implements Listener {

    private final EconomyProviderPlugin plugin;

    public PlayerSessionListener(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The storage read runs off the main thread. A first join creates the account with the
     * starting balance inside loadPlayer. Join and quit stamp the last-seen time, which purge and
     * the active-player count read.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        SchedulerUtil.runAsync(plugin, () -> {
            plugin.getBalanceManager().loadPlayer(uuid, name);
            plugin.getStorage().updateUsername(uuid, name);
        });
    }

    /**
     * The balance is written and dropped from the cache off the main thread. The click cooldown
     * and the player's transaction lock entry are cleared here, since nothing else removes them.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        String name = event.getPlayer().getName();
        GuiSecurity.clearCooldown(uuid);
        TransactionLock.cleanupPlayer(uuid);
        SchedulerUtil.runAsync(plugin, () -> {
            plugin.getBalanceManager().unloadPlayer(uuid);
            plugin.getStorage().updateUsername(uuid, name);
        });
    }
}
