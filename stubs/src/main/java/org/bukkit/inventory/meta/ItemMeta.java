/* Stand-in for the Paper API: an item's display name, lore, persistent data, enchantments and flags. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class that can be built directly here, unlike Bukkit, where ItemMeta is an interface that only
 * the server implements.
 */
public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;
    private PersistentDataContainer data = new PersistentDataContainer();
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public Component displayName() { return displayName; }

    public void displayName(Component name) { this.displayName = name; }

    public boolean hasDisplayName() { return displayName != null; }

    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    public void lore(List<? extends Component> lines) { this.lore = lines == null ? null : new ArrayList<>(lines); }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Returns whether the meta changed. The stand-in checks no level limits. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof ItemMeta other
                && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && data.equals(other.data) && enchants.equals(other.enchants) && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, data, enchants, flags);
    }
}
