/* Stand-in for the Paper API: a position in a world. */
package org.bukkit;

/** The stand-in host reads no position back, so none is kept. */
public class Location {
}
