/* Stand-in for the Paper API: a named command with aliases, usage and permission. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private final String usage;
    private final List<String> aliases;
    private final String permission;

    protected Command(String name, String usage, List<String> aliases, String permission) {
        this.name = name;
        this.usage = usage;
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public List<String> getAliases() { return aliases; }

    public String getPermission() { return permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
