/* Stand-in for the Paper API: the plugin manager, dispatching events to @EventHandler methods by priority. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                           EventPriority priority, boolean ignoreCancelled) {}

    private final StandInServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    /** Sorted by priority; equal priorities keep their registration order. */
    private volatile List<Handler> handlers = List.of();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) return plugin;
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plug-in is enabled, and none for a static getHandlerList on
        // the event class. Paper rejects a listener on either ground with
        // IllegalPluginAccessException.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> updated = new ArrayList<>(handlers);
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                server.print("[server] SEVERE: " + plugin.getName() + " has an invalid @EventHandler method "
                        + method + " in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            updated.add(new Handler(plugin, listener, method, method.getParameterTypes()[0],
                    annotation.priority(), annotation.ignoreCancelled()));
        }
        updated.sort(Comparator.comparing(Handler::priority));
        handlers = List.copyOf(updated);
    }

    @Override
    public void callEvent(Event event) {
        boolean primary = server.isPrimaryThread();
        if (event.isAsynchronous() && primary) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !primary) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (Handler handler : handlers) {
            if (!handler.plugin().isEnabled() || !handler.eventType().isInstance(event)) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                server.print("[server] SEVERE: Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getDescription().getFullName());
                server.printStackTrace(cause);
            }
        }
    }

    /** Runs on the main thread like the server's own disabling. */
    @Override
    public void disablePlugin(Plugin plugin) {
        // No PluginDisableEvent is fired, unlike Paper.
        server.callOnMain(() -> {
            if (!plugin.isEnabled()) return null;
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
                plugin.onDisable();
            } catch (Throwable e) {
                server.print("[server] SEVERE: Error occurred while disabling " + plugin.getDescription().getFullName());
                server.printStackTrace(e);
            }
            server.getScheduler().cancelTasks(plugin);
            server.getServicesManager().unregisterAll(plugin);
            synchronized (this) {
                handlers = handlers.stream().filter(h -> h.plugin() != plugin).toList();
            }
            return null;
        });
    }
}
