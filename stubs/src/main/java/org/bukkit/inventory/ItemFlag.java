/* Stand-in for the Paper API: tooltip parts an item hides. */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
