/* Stand-in for the Paper API: player game modes. */
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE
}
