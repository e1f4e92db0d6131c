/* Stand-in for the Paper API: a named command with usage and permission. */
package org.bukkit.command;

public abstract class Command {

    private final String name;
    private final String usage;
    private final String permission;

    protected Command(String name, String usage, String permission) {
        this.name = name;
        this.usage = usage;
        this.permission = permission;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public String getPermission() { return permission; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
