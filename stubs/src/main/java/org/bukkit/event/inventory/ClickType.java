/* Stand-in for the Paper API: how an inventory slot was clicked. */
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT
}
