/* Stand-in for the Paper API: a command declared in plugin.yml, run by its executor or else by its plug-in. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, String permission, Plugin owner) {
        super(name, usage, permission);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** With no executor set, the plug-in's own onCommand answers (JavaPlugin's returns false). */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        CommandExecutor target = executor != null ? executor : (JavaPlugin) owner;
        return target.onCommand(sender, this, label, args);
    }

    /** The completer's list, or null when there is none (the server then offers player names). */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = completer != null ? completer
                : executor instanceof TabCompleter c ? c : (JavaPlugin) owner;
        return target.onTabComplete(sender, this, alias, args);
    }
}
