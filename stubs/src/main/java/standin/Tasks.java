// Stand-in of a Minecraft server (none is served by any registry we reach), for running the plugin here.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run in tick(); async ones on a real thread pool, which tick() lets finish first. */
final class Tasks implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private long now;
    private int nextId = 1;
    private int running;

    Tasks(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long next, long period) {
            this.id = nextId++;
            this.owner = owner;
            this.body = body;
            this.next = next;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName()
                        + " generated an exception", t);
            }
        }
    }

    private synchronized Task add(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, body, now + Math.max(delay, 0), period);
        if (sync) {
            tasks.add(task);
        } else {
            running++;
            pool.execute(() -> {
                if (!task.cancelled) {
                    task.run();
                }
                finished();
            });
        }
        return task;
    }

    private synchronized void finished() {
        running--;
        notifyAll();
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return add(plugin, task, false, 0, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, true, delay, Math.max(period, 1));
    }

    synchronized void cancelTasks(Plugin plugin) {
        // Only sync tasks are dropped here, and async tasks of the plugin are neither removed nor
        // marked cancelled, whereas the Bukkit scheduler cancels those too.
        tasks.removeIf(task -> task.owner == plugin);
    }

    /** Waits until no async task is running, so what they leave for the main thread is there. */
    synchronized void awaitAsync() {
        while (running > 0) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One server tick: the due tasks in order of due time, then of creation. */
    void tick() {
        // Unlike a real server, whose main thread does not wait for async tasks, each tick here
        // first blocks until every async task has finished.
        awaitAsync();
        List<Task> due;
        synchronized (this) {
            now++;
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.next <= now)
                    .sorted(Comparator.comparingLong((Task task) -> task.next).thenComparingInt(task -> task.id)).toList();
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.run();
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.next = now + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    /** On stop: what is left of the sync tasks is dropped, the async ones may finish. */
    void shutdown() {
        synchronized (this) {
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
