/* Stand-in for the Paper API: the item types the plug-in, its bundled files and the stand-in name. */
package org.bukkit;

public enum Material {
    AIR,
    CAVE_AIR,
    VOID_AIR,
    STONE,
    ARROW,
    BARRIER,
    BLACK_STAINED_GLASS_PANE,
    BOOK,
    PAPER,
    PLAYER_HEAD;

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }
}
