/* Stand-in for the Paper API: the hand (or other slot) an action used. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
