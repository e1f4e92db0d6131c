/* Stand-in for the Paper API: the server console as a command sender. */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
