/* Stand-in for the Paper API: the meta of a player head, with its owner. */
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owner;

    /** Looks the name up as an offline player. */
    @Deprecated
    public boolean setOwner(String name) {
        this.owner = name == null ? null : Bukkit.getOfflinePlayer(name);
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owner, ((SkullMeta) o).owner);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(owner);
    }
}
