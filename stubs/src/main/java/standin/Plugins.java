// Stand-in of a Minecraft server (none is served by any registry we reach), for running the plugin here.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

/** The installed plugins by name, and the event bus behind each event class's HandlerList. */
final class Plugins implements PluginManager {
    private final StandInServer server;
    final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // This throws IllegalStateException, unlike Bukkit's SimplePluginManager, which throws
        // IllegalPluginAccessException for a plugin that is not enabled.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            handlers(type).register(new RegisteredListener(listener, (target, event) -> {
                if (!type.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new EventException(e);
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** As on a real server: the event class, or the nearest superclass, declares getHandlerList(). */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method getter = current.getDeclaredMethod("getHandlerList");
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // one level up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName());
    }

    /**
     * There is no thread check here, unlike Bukkit, which throws IllegalStateException when an
     * asynchronous event such as AsyncPlayerChatEvent is fired on the main thread, or a
     * synchronous one off it.
     */
    void callEvent(Event event) {
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            if (!registered.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registered.callEvent(event);
            } catch (Throwable e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + registered.getPlugin().getDescription().getFullName(), e instanceof EventException ? e.getCause() : e);
            }
        }
    }
}
