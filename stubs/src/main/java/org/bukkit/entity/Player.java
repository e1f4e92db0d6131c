/* Stand-in for the Paper API: an online player (standin.StandInPlayer implements it). */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;

public interface Player extends HumanEntity, OfflinePlayer {

    @Override
    UUID getUniqueId();

    @Override
    String getName();

    Location getLocation();

    World getWorld();

    /** Accepted and ignored: the stand-in host plays no sound. */
    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Disconnects the player with the reason shown. */
    void kick(Component reason);
}
