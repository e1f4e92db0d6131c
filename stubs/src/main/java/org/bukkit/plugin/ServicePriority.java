/* Stand-in for the Paper API: service provider priorities, lowest first. */
package org.bukkit.plugin;

public enum ServicePriority {
    Normal, High
}
