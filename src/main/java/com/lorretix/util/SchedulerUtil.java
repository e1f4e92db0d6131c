package com.lorretix.util;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Thin wrapper over the Bukkit scheduler. Callers say which kind of thread they need and this
 * class picks the scheduler call for it.
 */
public final class SchedulerUtil {

    private SchedulerUtil() {}

    /** Runs the task once on an async worker thread. */
    public static void runAsync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** Runs the task once on the main thread, on the next tick. */
    public static void runSync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Runs work that touches the player (inventories, messages, kicks). On Paper that is the main
     * thread, so this is the same as runSync; the player argument names whose work it is.
     */
    public static void runOnEntity(Plugin plugin, Player player, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Repeats the task on an async thread. Both values are in server ticks (20 per second): the
     * first run comes after delayTicks, then one every periodTicks.
     */
    public static TaskHandle runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return new TaskHandle(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks));
    }
}
