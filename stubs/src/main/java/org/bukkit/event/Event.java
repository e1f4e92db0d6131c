/* Stand-in for the Paper API: the base of every event, dispatched by the plugin manager. */
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    /** An async event may only be fired off the main thread, a sync one only on it. */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() { return async; }

    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();

    /** Fires this event; false when it is Cancellable and a handler cancelled it. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    public enum Result {
        DENY, DEFAULT
    }
}
