/* Stand-in for the Paper API: owns an inventory (plug-ins use custom holders to recognise their GUIs). */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
