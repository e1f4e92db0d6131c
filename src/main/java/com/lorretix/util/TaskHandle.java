package com.lorretix.util;

import org.bukkit.scheduler.BukkitTask;

/**
 * A scheduled task as returned by SchedulerUtil, so callers hold no scheduler type of their own.
 */
public final class TaskHandle {

    private final BukkitTask task;

    TaskHandle(BukkitTask task) {
        this.task = task;
    }

    /** Stops the task. A run already in progress is allowed to finish. */
    public void cancel() {
        task.cancel();
    }
}
