/* Stand-in for the Paper API: what a player has open, a top inventory above the player's own. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.HumanEntity;

public class InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final Component title;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, Component title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }

    public Inventory getBottomInventory() { return bottom; }

    public HumanEntity getPlayer() { return player; }

    public Component title() { return title; }

    /** The title as plain text. */
    public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(title); }

    /** The inventory a raw slot belongs to: top first, then the bottom; null outside both. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top;
        return rawSlot < top.getSize() + bottom.getSize() ? bottom : null;
    }

    /**
     * Turns a raw slot into the slot of its inventory. Below the top inventory the player's main
     * slots (9-35) come first and the hotbar (0-8) last.
     */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }
}
