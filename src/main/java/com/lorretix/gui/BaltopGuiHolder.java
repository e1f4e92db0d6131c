package com.lorretix.gui;

import com.lorretix.model.PlayerAccount;

import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * State holder for one page of the baltop GUI. GuiListener recognises the GUI by this type.
 */
public class BaltopGuiHolder implements InventoryHolder {
    /**
     * Null until setInventory is called after the inventory is created.
     */
    private Inventory inventory;
    /**
     * 0-based and fixed for this holder, so another page needs a new holder.
     */
    private final int page;
    private List<PlayerAccount> cachedEntries;

    public BaltopGuiHolder(int page) {
        this.page = page;
    }

    @Override
    public Inventory getInventory() { return inventory; }

    public void setInventory(Inventory inventory) { this.inventory = inventory; }

    public int getPage() { return page; }

    /**
     * The entries shown on this page, as they were when it was built.
     */
    public void setCachedEntries(List<PlayerAccount> cachedEntries) { this.cachedEntries = cachedEntries; }
}
