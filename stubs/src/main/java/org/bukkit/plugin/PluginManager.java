/* Stand-in for the Paper API: loaded plug-ins and event dispatch (standin.StandInPluginManager implements it). */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    /** Registers every @EventHandler method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /**
     * Runs the handlers for the event, the lowest priority first. Throws IllegalStateException for an
     * async event on the main thread or a sync event off it.
     */
    void callEvent(Event event);

    /** Runs onDisable, then drops the plug-in's tasks, listeners and services. */
    void disablePlugin(Plugin plugin);
}
