/* Stand-in for the Paper API: the scheduler, with one main thread, an async pool and 50 ms ticks. */
package standin;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_MS = 50;

    private final StandInServer server;
    private final ScheduledThreadPoolExecutor main;
    private final ExecutorService async;
    private volatile Thread mainThread;
    private final AtomicInteger ids = new AtomicInteger();
    /** One-shot tasks queued or running now; what settle() waits for. */
    private final AtomicInteger pending = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    StandInScheduler(StandInServer server) {
        this.server = server;
        this.main = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "Server thread");
            thread.setDaemon(true);
            mainThread = thread;
            return thread;
        });
        this.main.prestartAllCoreThreads();
        AtomicInteger workers = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Async worker #" + workers.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the work on the main thread and waits for it (directly when already there). */
    <T> T callOnMain(Callable<T> work) {
        if (isPrimaryThread()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            return main.submit(work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Waits (at most 10 s) until no one-shot task is queued or running, twice in a row. */
    void settle() {
        if (isPrimaryThread()) return;
        long deadline = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        while (quiet < 2) {
            if (System.currentTimeMillis() > deadline) {
                server.print("[server] WARNING: tasks still running after 10 s");
                return;
            }
            quiet = pending.get() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void shutdown() {
        main.shutdownNow();
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
            main.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Paper refuses a task from a disabled plug-in with IllegalPluginAccessException. This
        // method and the other two scheduling methods accept it.
        Task t = new Task(plugin, task, false, true);
        // The task is queued on the main thread at once rather than on the next 50 ms tick.
        t.future = main.submit(() -> execute(t));
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, false, true);
        t.future = async.submit(() -> execute(t));
        return t;
    }

    /** The main thread's ticks hand each run to the async pool. */
    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        Task t = new Task(plugin, task, true, false);
        t.future = main.scheduleAtFixedRate(() -> {
            try {
                async.execute(() -> execute(t));
            } catch (RejectedExecutionException ignored) {
                // shutting down
            }
        }, Math.max(0, delay) * TICK_MS, Math.max(1, period) * TICK_MS, TimeUnit.MILLISECONDS);
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) {
            if (task.owner == plugin) task.cancel();
        }
    }

    private void execute(Task task) {
        try {
            if (!task.cancelled) task.body.run();
        } catch (Throwable e) {
            server.print("[server] WARNING: Plugin " + task.owner.getDescription().getFullName()
                    + " generated an exception while executing task " + task.id);
            server.printStackTrace(e);
        } finally {
            if (!task.repeating) task.finish();
        }
    }

    private final class Task implements BukkitTask {

        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean repeating;
        /** Only tasks to run at once are waited for by settle(), not repeating ones. */
        private final boolean counted;
        private final AtomicBoolean finished = new AtomicBoolean();
        private volatile boolean cancelled;
        private volatile Future<?> future;

        Task(Plugin owner, Runnable body, boolean repeating, boolean counted) {
            this.owner = owner;
            this.body = body;
            this.repeating = repeating;
            this.counted = counted;
            if (counted) pending.incrementAndGet();
            tasks.put(id, this);
        }

        void finish() {
            tasks.remove(id);
            if (counted && finished.compareAndSet(false, true)) pending.decrementAndGet();
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> f = future;
            if (f != null) f.cancel(false);
            finish();
        }
    }
}
