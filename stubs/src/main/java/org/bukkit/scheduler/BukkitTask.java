/* Stand-in for the Paper API: a scheduled task. */
package org.bukkit.scheduler;

public interface BukkitTask {

    /** Stops further runs; a run in progress finishes. */
    void cancel();
}
