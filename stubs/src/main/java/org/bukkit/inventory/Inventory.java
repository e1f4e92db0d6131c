/* Stand-in for the Paper API: numbered item slots (standin.StandInInventory implements it). */
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    /** The live item in the slot, or null when it is empty. */
    ItemStack getItem(int slot);

    /** Null or air empties the slot. */
    void setItem(int slot, ItemStack item);

    /** Stacks onto similar items first, then fills empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    InventoryHolder getHolder();
}
