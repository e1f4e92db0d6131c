/* Stand-in for the Paper API: tab completion for a plug-in command. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    /** Null lets the server offer online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
