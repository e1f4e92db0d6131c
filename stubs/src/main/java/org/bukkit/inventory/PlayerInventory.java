/* Stand-in for the Paper API: a player's 36 slots; slots 0-8 are the hotbar and one of them is held. */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    /** Never null: an empty hand gives an AIR stack. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();
}
