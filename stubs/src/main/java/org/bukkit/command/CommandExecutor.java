/* Stand-in for the Paper API: runs a plug-in command. */
package org.bukkit.command;

public interface CommandExecutor {

    /** False makes the server print the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
