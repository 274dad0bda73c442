// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases = new ArrayList<>();
    private CommandMap commandMap;
    protected String description = "";
    protected String usageMessage;
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.label = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Without a completer: the names of the online players the sender can see. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        if (args.length == 0) {
            return names;
        }
        String last = args[args.length - 1];
        for (Player player : Bukkit.getOnlinePlayers()) {
            if ((!(sender instanceof Player viewer) || viewer.canSee(player))
                    && player.getName().regionMatches(true, 0, last, 0, last.length())) {
                names.add(player.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() { return name; }
    public String getLabel() { return label; }
    /**
     * Applies the label and answers true even while registered, while the real Command then only
     * stores it as the next label and answers false.
     */
    public boolean setLabel(String label) { this.label = label; return true; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getDescription() { return description; }
    public Command setDescription(String description) { this.description = description == null ? "" : description; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        // This fixed text is always sent, while the real class sends a permission message set on
        // the command instead, or nothing when that message is empty.
        target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = null;
        label = name;
        return true;
    }

}
