/* Stand-in for the Paper API: the item types the plug-in and its GUI files name, plus common GUI items. */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    CAVE_AIR,
    VOID_AIR,
    STONE,
    ANVIL,
    ARROW,
    BARRIER,
    BLACK_STAINED_GLASS_PANE,
    BOOK,
    CHEST,
    CLOCK,
    COMPASS,
    DIAMOND,
    DIAMOND_BLOCK,
    EMERALD,
    EMERALD_BLOCK,
    GOLD_BLOCK,
    GOLD_INGOT,
    GOLD_NUGGET,
    GRAY_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE,
    HOPPER,
    IRON_INGOT,
    LIME_STAINED_GLASS_PANE,
    MAP,
    NAME_TAG,
    OAK_SIGN,
    PAPER,
    PLAYER_HEAD,
    RED_STAINED_GLASS_PANE,
    SPECTRAL_ARROW,
    SUNFLOWER,
    WHITE_STAINED_GLASS_PANE,
    WRITABLE_BOOK,
    YELLOW_STAINED_GLASS_PANE;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Accepts "paper", "minecraft:paper" or "PAPER"; null for an unknown name. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
