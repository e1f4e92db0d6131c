/* Stand-in for the Paper API: a scheduled task. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {

    int getTaskId();

    Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    /** Stops further runs; a run in progress finishes. */
    void cancel();
}
