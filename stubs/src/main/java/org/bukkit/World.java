/* Stand-in for the Paper API: the stand-in host's single world. */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public interface World {

    /** The stand-in host prints what is dropped; nothing lies around afterwards. */
    void dropItemNaturally(Location location, ItemStack item);
}
