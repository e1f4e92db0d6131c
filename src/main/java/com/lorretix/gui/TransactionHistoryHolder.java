/*
 * An inventory holder for the transaction history screen. Target player and page are fixed at
 * construction, so moving to another page or player needs a new holder. Only the type filter can
 * change afterwards.
 */
package com.lorretix.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Persistent state holder for the transaction history GUI.
 * Tracks the viewed player, current page, and active type filter.
 */
public class TransactionHistoryHolder implements InventoryHolder {
    private Inventory inventory;
    private final UUID targetPlayer;
    private final int page;
    private String filter;

    public TransactionHistoryHolder(UUID targetPlayer, int page) {
        this.targetPlayer = targetPlayer;
        this.page = page;
        // Every holder starts with the filter "ALL"; a new page's holder does not inherit a filter
        // set on an earlier one.
        this.filter = "ALL";
    }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    public UUID getTargetPlayer() { return targetPlayer; }

    public int getPage() { return page; }

    public String getFilter() { return filter; }

    public void setFilter(String filter) { this.filter = filter; }
}
