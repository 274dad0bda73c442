package net.beltaza.chatcore.announce;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.beltaza.chatcore.lib.platform.Scheduler;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.FormattedCommandAlias;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Backs <b>{@code command-aliases}</b> - the option that gives a command extra
 * names while every sub-command and argument behaves exactly the same.
 *
 * <h2>How an alias is registered</h2>
 * For every requested name one {@link Alias} is created - a thin {@link Command}
 * that delegates to the real {@link PluginCommand}: {@code execute},
 * {@code tabComplete} and the permission tests call it, and description, usage
 * and permission are copied across. It is registered on the live
 * {@link CommandMap} under this plugin's name as fallback prefix.
 *
 * <h2>It never takes over a command someone else owns</h2>
 * A name that is already on the {@link CommandMap} is skipped with a warning
 * saying who owns it; the existing command is left untouched.
 *
 * <h2>Reflection</h2>
 * The command map, its known-commands table and {@code syncCommands} are reached
 * through reflection, so a server that lacks one of them only loses the aliases.
 */
final class CommandAliases {

    /** The config key - a list of names or one CSV/whitespace string. */
    static final String KEY = "command-aliases";

    /** Everything a command name can be: letters, digits, and {@code _ . -}. */
    private static final Pattern NAME =
            Pattern.compile("[\\p{L}\\p{N}_.\\-]+");

    private final Plugin plugin;
    /** May be null; then nothing is registered. */
    private final PluginCommand main;
    /**
     * Kept in the order read() produced; requested() hands out this read-only view.
     */
    private final Set<String> requested;

    /** What we put on the live {@link CommandMap}, so it can be taken off again. */
    private final List<Alias> registered = new ArrayList<>();

    CommandAliases(Plugin plugin, PluginCommand main, Set<String> requested) {
        this.plugin = plugin;
        this.main = main;
        this.requested = Collections.unmodifiableSet(requested);
    }

    // ------------------------------------------------------------------
    // Config
    // ------------------------------------------------------------------

    /** Reads the option from a section: a list first, a CSV/whitespace string second. */
    static Set<String> read(ConfigurationSection config) {
        List<String> names;
        if (config.isList(KEY)) {
            names = config.getStringList(KEY);
        } else if (config.isString(KEY)) {
            // Splits on runs of commas and whitespace, so "rc, chat  ann" gives three names; a
            // leading separator yields an empty first element, dropped below.
            names = Arrays.asList(config.getString(KEY, "").split("[,\\s]+"));
        } else {
            names = List.of();
        }

        // Keeps config order and drops duplicates that only differed in case or a leading slash.
        Set<String> result = new LinkedHashSet<>();
        for (String raw : names) {
            if (raw == null) continue;
            // "/rc" is just "rc" - the slash is how a command is typed, not part
            // of its name.
            String name = raw.trim().toLowerCase(Locale.ROOT);
            while (name.startsWith("/")) name = name.substring(1);
            // A blank entry or a lone "/" ends up empty and is ignored.
            if (!name.isEmpty()) {
                result.add(name);
            }
        }
        return result;
    }

    Set<String> requested() {
        return requested;
    }

    // ------------------------------------------------------------------
    // Registration
    // ------------------------------------------------------------------

    /** Schedules the registration of the aliases on the global scheduler. */
    void registerAfterStartup() {
        // No task is queued when there is nothing to add or no command to point at.
        if (requested.isEmpty() || main == null) return;
        // register() runs from the scheduler, so it re-checks the plugin state itself.
        Scheduler.global(plugin, this::register);
    }

    private void register() {
        // The plugin may have been disabled since the task was queued.
        if (!plugin.isEnabled()) return;

        // Null when neither the getter nor the field reached a map; every alias is dropped with
        // one warning and the main command is untouched.
        CommandMap commandMap = commandMap();
        if (commandMap == null) {
            plugin.getLogger().warning("command-aliases: could not reach the server's command table, so "
                    + requested.stream().map(name -> "/" + name).toList()
                    + " are not available. /" + main.getName() + " and its plugin.yml aliases work as usual.");
            return;
        }

        // Names the main command already answers to.
        Set<String> ownNames = new HashSet<>();
        // Lower-cased to match the names read() produced.
        ownNames.add(main.getName().toLowerCase(Locale.ROOT));
        for (String alias : main.getAliases()) {
            ownNames.add(alias.toLowerCase(Locale.ROOT));
        }

        String prefix = plugin.getName().toLowerCase(Locale.ROOT);
        List<String> added = new ArrayList<>();
        for (String name : requested) {
            // read() only splits the string form, so a list entry can still carry spaces or ':'.
            if (!NAME.matcher(name).matches()) {
                plugin.getLogger().warning("command-aliases: '" + name
                        + "' is not a usable command name (letters, digits, _ - . only; no spaces or ':') - skipped.");
                continue;
            }
            // Checked before the map lookup, which would otherwise find the main command and blame
            // this plugin as a foreign owner.
            if (ownNames.contains(name)) {
                plugin.getLogger().warning("command-aliases: /" + name + " is already a name of /"
                        + main.getName() + " - skipped.");
                continue;
            }

            // Something owns this name already: refuse and say what holds it
            // instead of taking it over.
            Command taken = commandMap.getCommand(name);
            if (taken != null) {
                plugin.getLogger().warning("command-aliases: /" + name + " already belongs to "
                        + owner(taken, name) + " - skipped, nothing was taken over. Take it out of "
                        + KEY + " in announcements.yml to silence this.");
                continue;
            }

            // Each alias keeps a reference to the same main command.
            Alias alias = new Alias(name, main);

            // false means the bare name was taken in the meantime; only the
            // prefixed name was registered.
            if (!commandMap.register(prefix, alias)) {
                plugin.getLogger().warning("command-aliases: /" + name + " was taken at the same moment"
                        + " - only /" + prefix + ":" + name + " works.");
            } else {
                added.add("/" + name);
            }
            // Tracked either way, so unregister() also pulls the prefixed copy.
            registered.add(alias);
        }

        // Prefix-only registrations count too, so the clients hear about them.
        if (!registered.isEmpty()) {
            syncCommands();
        }
        if (!added.isEmpty()) {
            plugin.getLogger().info("Command aliases " + added + " registered, with the same sub-commands"
                    + " and tab completion as /" + main.getName() + ".");
        }
    }

    /** Takes our aliases back off the map. */
    void unregister() {
        // Nothing to undo; a second call after clear() is a no-op.
        if (registered.isEmpty()) return;
        try {
            CommandMap commandMap = commandMap();
            // Null when the table is unreachable; then only the alias's own unregister runs.
            Map<String, Command> known = commandMap == null ? null : knownCommands(commandMap);

            for (Alias alias : registered) {
                if (known != null) {
                    // Drop every key (bare and prefixed) pointing at this alias.
                    List<String> ours = new ArrayList<>();
                    for (Map.Entry<String, Command> entry : known.entrySet()) {
                        if (entry.getValue() == alias) {
                            ours.add(entry.getKey());
                        }
                    }
                    for (String label : ours) {
                        known.remove(label);
                    }
                }
                if (commandMap != null) {
                    // Command.unregister releases the alias's own link to this map.
                    alias.unregister(commandMap);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // Logged, not thrown, so shutdown continues.
            plugin.getLogger().warning("Could not remove the command aliases: " + e);
        }
        // Cleared even after a failure, so a later register() starts from an empty list.
        registered.clear();
    }

    /** Names what holds a command so the refusal message can point the admin at it. */
    private String owner(Command command, String name) {
        // An identifiable command without a plugin falls through to the generic answers.
        if (command instanceof PluginIdentifiableCommand identifiable && identifiable.getPlugin() != null) {
            return "the plugin " + identifiable.getPlugin().getName();
        }
        // commands.yml aliases arrive as FormattedCommandAlias.
        if (command instanceof FormattedCommandAlias) {
            return "an alias in the server's commands.yml (remove '" + name
                    + "' there and restart to get it with tab completion)";
        }
        // Neither plugin-owned nor a commands.yml alias.
        return "Minecraft or the server itself";
    }

    // ------------------------------------------------------------------
    // Reflection - see the class comment.
    // ------------------------------------------------------------------

    /**
     * The live {@link CommandMap}: first through {@code Server.getCommandMap()},
     * then through the {@code commandMap} field of the {@link PluginManager}.
     */
    private CommandMap commandMap() {
        try {
            // Looked up by name at runtime; a server type without the method falls through to the
            // field.
            Object map = plugin.getServer().getClass().getMethod("getCommandMap").invoke(plugin.getServer());
            if (map instanceof CommandMap commandMap) return commandMap;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall through to the field.
        }
        try {
            PluginManager manager = plugin.getServer().getPluginManager();
            // The field may be declared on a superclass of the manager's implementation.
            Field field = findField(manager.getClass(), "commandMap");
            if (field == null) return null;
            // May throw a RuntimeException on restricted access; that is caught and ends as null.
            field.setAccessible(true);
            Object map = field.get(manager);
            return map instanceof CommandMap commandMap ? commandMap : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The table {@link #unregister()} removes from: the getter first, then the field. */
    @SuppressWarnings("unchecked")
    private static Map<String, Command> knownCommands(CommandMap commandMap) {
        try {
            Object known = commandMap.getClass().getMethod("getKnownCommands").invoke(commandMap);
            if (known instanceof Map<?, ?> map) {
                // Unchecked: the key and value types are not verified here.
                return (Map<String, Command>) map;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // No getter - read the field instead.
        }
        try {
            Field field = findField(commandMap.getClass(), "knownCommands");
            if (field == null) return null;
            field.setAccessible(true);
            return (Map<String, Command>) field.get(commandMap);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Finds a declared field, searching superclasses too. */
    private static Field findField(Class<?> type, String name) {
        // Walks up to Object; null when no class in the chain declares the field.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // One level further up.
            }
        }
        return null;
    }

    /** Tells the clients that the command tree changed, so the aliases are tab-completable. */
    private void syncCommands() {
        try {
            // A failure is logged only at fine level; the aliases stay registered either way.
            plugin.getServer().getClass().getMethod("syncCommands").invoke(plugin.getServer());
        } catch (ReflectiveOperationException | RuntimeException e) {
            plugin.getLogger().fine("syncCommands not available: " + e);
        }
    }

    // ------------------------------------------------------------------
    // The alias itself.
    // ------------------------------------------------------------------

    /**
     * The thin command that actually lives on the {@link CommandMap}.
     *
     * <p>Execution, tab completion and permission tests are delegated to the main
     * command on every use; description, usage and permission are copied at
     * registration.
     */
    private static final class Alias extends Command implements PluginIdentifiableCommand {

        private final PluginCommand main;

        private Alias(String name, PluginCommand main) {
            // The alias name is also its label on the map.
            super(name);
            this.main = main;
            setDescription(main.getDescription());
            setUsage(main.getUsage());
            setPermission(main.getPermission());
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The typed alias label is passed through, so the main command sees which name was
            // used.
            return main.execute(sender, label, args);
        }

        @Override
        public List<String> tabComplete(CommandSender sender, String label, String[] args) {
            return main.tabComplete(sender, label, args);
        }

        @Override
        public boolean testPermission(CommandSender target) {
            return main.testPermission(target);
        }

        @Override
        public boolean testPermissionSilent(CommandSender target) {
            return main.testPermissionSilent(target);
        }

        @Override
        public Plugin getPlugin() {
            // Makes owner() report this plugin for the aliases.
            return main.getPlugin();
        }
    }
}
