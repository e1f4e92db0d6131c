/* Stand-in for the Paper API: sound names (no bundled file names one); the stand-in host plays nothing. */
package org.bukkit;

public enum Sound {
}
