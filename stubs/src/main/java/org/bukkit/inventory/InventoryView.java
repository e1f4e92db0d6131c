/* Stand-in for the Paper API: what a player has open, a top inventory above the player's own. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.HumanEntity;

public class InventoryView {

    private final Inventory top;
    private final HumanEntity player;
    private final Component title;

    public InventoryView(Inventory top, HumanEntity player, Component title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }

    public HumanEntity getPlayer() { return player; }

    /** The title as plain text. */
    public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(title); }
}
