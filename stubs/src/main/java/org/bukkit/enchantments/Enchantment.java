/* Stand-in for the Paper API: the enchantments the plug-in names. */
package org.bukkit.enchantments;

public final class Enchantment {

    public static final Enchantment UNBREAKING = new Enchantment();

    private Enchantment() {}
}
