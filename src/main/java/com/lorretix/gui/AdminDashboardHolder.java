/*
 * An inventory holder for the admin dashboard. It stores the dashboard inventory and its mutable
 * view state: active tab, page within that tab, and the transaction purge age in days.
 */
package com.lorretix.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Persistent state for the admin dashboard GUI.
 * Tracks active tab, tab page, and transaction purge days.
 */
public class AdminDashboardHolder implements InventoryHolder {
    private Inventory inventory;

    public enum Tab { GENERAL, MODULES, SECURITY, ACTIONS }

    private Tab activeTab = Tab.GENERAL;
    private int tabPage = 0;
    /**
     * Starts at 90 until changed through setPurgeDays.
     */
    private int purgeDays = 90;

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    public Tab getActiveTab() { return activeTab; }

    public void setActiveTab(Tab tab) { this.activeTab = tab; }

    public int getTabPage() { return tabPage; }

    public void setTabPage(int tabPage) { this.tabPage = tabPage; }

    public int getPurgeDays() { return purgeDays; }

    public void setPurgeDays(int purgeDays) {
        // Clamped to at least 1, so 0 or -5 becomes 1; there is no upper bound. The tab page, by
        // contrast, is stored unchecked.
        this.purgeDays = Math.max(1, purgeDays);
    }
}
