/* Stand-in for the Paper API: the enchantments the plug-in names. */
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public final class Enchantment {

    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");

    private final NamespacedKey key;

    private Enchantment(String name) {
        this.key = new NamespacedKey("minecraft", name);
    }

    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return key.toString(); }
}
