package net.beltaza.chatcore.lib.platform;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the right thread on Bukkit, Paper and Folia.
 * <p>
 * On Bukkit and Paper everything goes through the server's scheduler, and {@link #global} and
 * {@link #atEntity} run on the main thread on the next tick. Folia has no main thread: there the
 * global region, the entity's own and the async scheduler are used, reached by reflection since
 * Paper's API is not compiled against.
 */
public final class Scheduler {

    /** A scheduled task that can be stopped. */
    public interface Task {
        void cancel();
    }

    private static final String FOLIA = "io.papermc.paper.threadedregions.scheduler.";
    private static final boolean IS_FOLIA = detect();

    private Scheduler() {
    }

    private static boolean detect() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean folia() {
        return IS_FOLIA;
    }

    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (IS_FOLIA) {
            // Folia refuses delays and periods below one tick.
            return folia(server("getGlobalRegionScheduler"), "GlobalRegionScheduler", "runAtFixedRate",
                    plugin, consumer(task), Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks)::cancel;
    }

    public static Task later(Plugin plugin, Runnable task, long ticks) {
        if (IS_FOLIA) {
            return folia(server("getGlobalRegionScheduler"), "GlobalRegionScheduler", "runDelayed",
                    plugin, consumer(task), Math.max(1L, ticks));
        }
        return Bukkit.getScheduler().runTaskLater(plugin, task, ticks)::cancel;
    }

    public static Task global(Plugin plugin, Runnable task) {
        if (IS_FOLIA) {
            return folia(server("getGlobalRegionScheduler"), "GlobalRegionScheduler", "run",
                    plugin, consumer(task));
        }
        return Bukkit.getScheduler().runTask(plugin, task)::cancel;
    }

    /** On the thread that owns the entity; on Folia nothing runs if the entity is gone by then. */
    public static Task atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (IS_FOLIA) {
            return folia(invoke(Entity.class, "getScheduler", entity), "EntityScheduler", "run",
                    plugin, consumer(task), null);
        }
        return Bukkit.getScheduler().runTask(plugin, task)::cancel;
    }

    public static Task async(Plugin plugin, Runnable task) {
        if (IS_FOLIA) {
            return folia(server("getAsyncScheduler"), "AsyncScheduler", "runNow", plugin, consumer(task));
        }
        return Bukkit.getScheduler().runTaskAsynchronously(plugin, task)::cancel;
    }

    // ===== Folia, by reflection =====

    private static Consumer<Object> consumer(Runnable task) {
        return scheduled -> task.run();
    }

    private static Object server(String getter) {
        return invoke(Server.class, getter, Bukkit.getServer());
    }

    /** Calls the scheduler method; its name and argument count pick one method of the interface. */
    private static Task folia(Object scheduler, String type, String method, Object... args) {
        try {
            Class<?> taskType = Class.forName(FOLIA + "ScheduledTask");
            for (Method m : Class.forName(FOLIA + type).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    Object scheduled = m.invoke(scheduler, args);
                    // The entity scheduler returns null for an entity that was already removed.
                    return scheduled == null ? () -> { } : () -> invoke(taskType, "cancel", scheduled);
                }
            }
            throw new NoSuchMethodException(type + "." + method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia scheduler not reachable: " + e, e);
        }
    }

    private static Object invoke(Class<?> type, String method, Object target) {
        try {
            return type.getMethod(method).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia scheduler not reachable: " + e, e);
        }
    }
}
