/* Stand-in for the Paper API: each event class's handler list. */
package org.bukkit.event;

/**
 * The stand-in plugin manager keeps the registered handlers itself and matches them by event
 * type, so this holds nothing.
 */
public class HandlerList {
}
