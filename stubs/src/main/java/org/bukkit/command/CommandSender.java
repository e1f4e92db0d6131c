/* Stand-in for the Paper API: whoever runs a command; the stand-in host prints what it is sent. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    String getName();

    /** Legacy colour codes are stripped when printed. */
    void sendMessage(String message);

    void sendMessage(Component message);

    boolean hasPermission(String permission);
}
