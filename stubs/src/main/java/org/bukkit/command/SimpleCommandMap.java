// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    public boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(label, command, false, fallbackPrefix);
        // Aliases that lose to an existing plain name still stay in the command's alias list here,
        // whereas Bukkit's map removes each such alias from that list.
        for (String alias : command.getAliases()) {
            register(alias.toLowerCase(Locale.ROOT).trim(), command, true, fallbackPrefix);
        }
        if (!registered) {
            command.setLabel(fallbackPrefix + ":" + label);
        }
        command.register(this);
        return registered;
    }

    /** The prefixed name always; the plain name only while no other command's label holds it. */
    private synchronized boolean register(String label, Command command, boolean isAlias, String fallbackPrefix) {
        knownCommands.put(fallbackPrefix + ":" + label, command);
        Command conflict = knownCommands.get(label);
        if (conflict != null && (isAlias || conflict.getLabel().equals(label))) {
            return false;
        }
        if (!isAlias) {
            command.setLabel(label);
        }
        knownCommands.put(label, command);
        return true;
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        if (args.length == 0) {
            return false;
        }
        String label = args[0].toLowerCase(Locale.ENGLISH);
        Command target = getCommand(label);
        if (target == null) {
            return false;
        }
        // An exception from execute reaches the caller as thrown; Bukkit's map passes a
        // CommandException through and wraps any other throwable in a CommandException.
        target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ENGLISH));
    }

    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space < 0) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                if (entry.getKey().regionMatches(true, 0, cmdLine, 0, cmdLine.length())
                        && entry.getValue().testPermissionSilent(sender)) {
                    names.add("/" + entry.getKey());
                }
            }
            names.sort(String.CASE_INSENSITIVE_ORDER);
            return names;
        }
        String label = cmdLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) {
            return null;
        }
        return target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
    }

    /** The live table: what is removed here is gone for dispatch too. */
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}
