/* Stand-in for the Paper API: the inventories Bukkit.createInventory makes (and the base of a player's). */
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {

    private final ItemStack[] slots;
    private final InventoryHolder holder;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    /** The title a view of this inventory shows. */
    public Component title() { return title; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int slot) { return slots[slot]; }

    /** Stores a copy, as the server does. */
    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null entry throws NullPointerException here, while Paper rejects it with an
            // IllegalArgumentException.
            ItemStack item = items[i];
            int remaining = item.getAmount();
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                ItemStack existing = slots[slot];
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < existing.getMaxStackSize()) {
                    int moved = Math.min(remaining, existing.getMaxStackSize() - existing.getAmount());
                    existing.setAmount(existing.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < slots.length && remaining > 0; slot++) {
                if (slots[slot] == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, item.getMaxStackSize()));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public InventoryHolder getHolder() { return holder; }
}
