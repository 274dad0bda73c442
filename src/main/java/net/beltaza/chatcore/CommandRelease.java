package net.beltaza.chatcore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hands the built-in commands of modules that are switched off back to the server.
 * <p>
 * A command registered by a plugin owns its name, even if the plugin only answers that the
 * module is off. So the entries of such commands are removed from the server's command table,
 * and a plain name falls back to the server's {@code minecraft:} command of the same name, if
 * there is one.
 */
final class CommandRelease {

    private CommandRelease() {
    }

    /**
     * @param ourCommands our plugin.yml commands that now belong back to the server
     */
    static void release(JavaPlugin owner, List<String> ourCommands) {
        CommandMap map = commandMap(owner);
        Map<String, Command> known = map == null ? null : knownCommands(map);
        // If either lookup fails, nothing is removed and every command stays registered.
        if (known == null) {
            owner.getLogger().warning("Could not reach the server's command table - the commands "
                    + "of switched-off modules stay registered and answer that the module is off.");
            return;
        }

        List<String> released = new ArrayList<>();
        try {
            for (String name : ourCommands) {
                PluginCommand command = owner.getCommand(name);
                if (command == null) {
                    continue;
                }

                // Keys are collected first and removed afterwards; removing while iterating
                // entrySet would throw ConcurrentModificationException. Identity comparison
                // catches the plain name, the namespaced key and every alias of this command.
                List<String> keys = new ArrayList<>();
                for (Map.Entry<String, Command> entry : known.entrySet()) {
                    if (entry.getValue() == command) {
                        keys.add(entry.getKey());
                    }
                }

                for (String key : keys) {
                    known.remove(key);
                    // a plain name without namespace falls back to the minecraft: command of
                    // the same name, if there is one and nothing else holds the name.
                    if (key.indexOf(':') < 0) {
                        // E.g. removing "msg" lets "msg" resolve to the "minecraft:msg" command,
                        // if the table holds one.
                        Command fallback = known.get("minecraft:" + key);
                        if (fallback != null && !known.containsKey(key)) {
                            known.put(key, fallback);
                        }
                    }
                }
                // After the table entries are gone, the command also drops its own registration
                // with the map.
                command.unregister(map);
                // Only names that actually had table entries are logged as released.
                if (!keys.isEmpty()) {
                    released.add("/" + name);
                }
            }
        } catch (RuntimeException | LinkageError t) {
            owner.getLogger().warning("Could not release the commands of switched-off modules: " + t);
        }

        if (!released.isEmpty()) {
            owner.getLogger().info("Left to the server, because their module is off: "
                    + String.join(", ", released));
        }
    }

    private static CommandMap commandMap(Plugin owner) {
        // Server#getCommandMap(), where the server offers it.
        try {
            // Looked up by reflection, so the code works whether or not the server exposes
            // getCommandMap().
            Object api = owner.getServer().getClass().getMethod("getCommandMap")
                    .invoke(owner.getServer());
            if (api instanceof CommandMap map) {
                return map;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall back to the field below.
        }

        // Otherwise the commandMap field of the plugin manager.
        try {
            PluginManager manager = owner.getServer().getPluginManager();
            Field field = findField(manager.getClass(), "commandMap");
            if (field == null) {
                return null;
            }
            // On newer Java this may throw InaccessibleObjectException, a RuntimeException caught
            // below.
            field.setAccessible(true);
            return field.get(manager) instanceof CommandMap map ? map : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Command> knownCommands(CommandMap map) {
        // getKnownCommands(), where the command map offers it.
        try {
            Object api = map.getClass().getMethod("getKnownCommands").invoke(map);
            if (api instanceof Map) {
                return (Map<String, Command>) api;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall back to the field below.
        }

        // Otherwise the knownCommands field of the command map.
        try {
            Field field = findField(map.getClass(), "knownCommands");
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            // Unchecked cast: the table's values are taken to be Command instances.
            return (Map<String, Command>) field.get(map);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static Field findField(Class<?> type, String name) {
        // getDeclaredField only sees fields of the exact class, so the hierarchy is walked; the
        // nearest declaring class wins.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // continue with the superclass.
            }
        }
        return null;
    }
}
