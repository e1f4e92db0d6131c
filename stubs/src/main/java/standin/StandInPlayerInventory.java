/* Stand-in for the Paper API: a player's 36 slots (0-8 the hotbar) and the held slot. */
package standin;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private int heldSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        // Only 36 slots, with no armour or off-hand slots, unlike Paper's 41.
        super(owner, 36, Component.text("Inventory"));
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public int getHeldItemSlot() { return heldSlot; }
}
