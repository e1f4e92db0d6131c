/* Stand-in for the Paper API: handler order, NORMAL first and MONITOR last. */
package org.bukkit.event;

public enum EventPriority {
    NORMAL, HIGH, MONITOR
}
