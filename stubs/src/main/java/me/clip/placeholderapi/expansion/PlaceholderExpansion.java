/* Stand-in for PlaceholderAPI: a set of %identifier_params% placeholders provided by a plug-in. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True keeps the expansion registered across PlaceholderAPI reloads. */
    public boolean persist() { return false; }

    /** The text for %identifier_params%; null leaves the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when an expansion with the same identifier is already registered. */
    public boolean register() { return PlaceholderAPI.registerExpansion(this); }
}
