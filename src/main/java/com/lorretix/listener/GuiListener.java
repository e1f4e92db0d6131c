/*
 * Locks down the plugin's three GUI kinds (baltop, admin dashboard and transaction history), which
 * it recognizes by the holder type of the top inventory. Clicks in them are always cancelled
 * first, then rate-limited and, when they land in the top inventory, routed by holder type. Baltop
 * paging and closing are handled here, while dashboard and history clicks go to the pro-features
 * handler. Drags are cancelled only when they touch a top-inventory slot.
 */
package com.lorretix.listener;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.GuiConfig;
import com.lorretix.gui.AdminDashboardHolder;
import com.lorretix.gui.BaltopGui;
import com.lorretix.gui.BaltopGuiHolder;
import com.lorretix.gui.TransactionHistoryHolder;
import com.lorretix.util.GuiSecurity;
import com.lorretix.util.SchedulerUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Handles clicks inside all plugin GUIs.
 * Cancels all inventory interactions for plugin-owned inventories.
 */
public class GuiListener implements Listener {

    private final EconomyProviderPlugin plugin;

    public GuiListener(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        // The holder type is the only test, so any other inventory, including vanilla ones, passes
        // through untouched.
        boolean isPluginGui = holder instanceof BaltopGuiHolder
                || holder instanceof AdminDashboardHolder
                || holder instanceof TransactionHistoryHolder;
        if (!isPluginGui) return;

        // Prevent ALL item movement in plugin GUIs
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);

        // The cancellation above runs before these checks, so clicks by non-players, rate-limited
        // clicks and clicks in the player inventory still move no items.
        if (!(event.getWhoClicked() instanceof Player player)) return;

        if (GuiSecurity.isRateLimited(player.getUniqueId())) {
            // Silently drop rate-limited clicks
            return;
        }

        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();
        // Raw slots below the top inventory size belong to the GUI; in a 54-slot GUI, raw slot 54
        // and up is the player's own inventory.
        if (rawSlot >= topSize) return; // clicked in player inventory, ignore

        if (holder instanceof BaltopGuiHolder baltopHolder) {
            handleBaltopClick(player, baltopHolder, rawSlot);
        } else if (holder instanceof AdminDashboardHolder dashboardHolder) {
            plugin.getProFeatures().handleDashboardClick(player, dashboardHolder, rawSlot, event.getClick(), plugin);
        } else if (holder instanceof TransactionHistoryHolder historyHolder) {
            plugin.getProFeatures().handleHistoryClick(player, historyHolder, rawSlot, plugin);
        }
    }

    /**
     * Prevents drag operations in plugin GUIs.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        boolean isPluginGui = holder instanceof BaltopGuiHolder
                || holder instanceof AdminDashboardHolder
                || holder instanceof TransactionHistoryHolder;
        if (!isPluginGui) return;
        // Cancel if any part of the drag is in the top inventory
        for (int slot : event.getRawSlots()) {
            // One top-inventory slot is enough to cancel the whole drag; a drag that crosses only
            // the player inventory is allowed.
            if (slot < event.getView().getTopInventory().getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private void handleBaltopClick(Player player, BaltopGuiHolder holder, int slot) {
        // Button positions come from the baltop GUI config, so each check below compares the
        // clicked slot to a configured item slot.
        GuiConfig gc = plugin.getGuiConfigManager().get("baltop");

        // Previous page
        if (slot == gc.getItemSlot("previous-page") && holder.getPage() > 0) {
            // Switch to region thread for inventory operations
            SchedulerUtil.runOnEntity(plugin, player,
                    () -> BaltopGui.open(player, plugin, holder.getPage() - 1));
            return;
        }
        // Next page
        int entriesPerPage = gc.getListingSlots().length;
        // The page count depends on how many listing slots the config gives each page.
        int totalPages = plugin.getBaltopManager().getTotalPages(entriesPerPage);
        // Pages count from zero: with totalPages 3, next works on pages 0 and 1 and does nothing
        // on page 2, just as previous does nothing on page 0.
        if (slot == gc.getItemSlot("next-page") && holder.getPage() < totalPages - 1) {
            // Switch to region thread for inventory operations
            SchedulerUtil.runOnEntity(plugin, player,
                    () -> BaltopGui.open(player, plugin, holder.getPage() + 1));
            return;
        }
        // Close
        if (slot == gc.getItemSlot("close")) {
            // Switch to region thread for inventory operations
            SchedulerUtil.runOnEntity(plugin, player, player::closeInventory);
        }
    }
}
