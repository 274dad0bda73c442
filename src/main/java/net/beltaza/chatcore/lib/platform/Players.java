package net.beltaza.chatcore.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Player names for tab completion. */
public final class Players {

    private Players() {
    }

    /**
     * Online players the sender can see whose names start with the prefix, ignoring case. The
     * console sees everyone; a player never learns of a hidden (e.g. vanished) one.
     */
    public static List<String> visibleNames(CommandSender sender, String prefix) {
        String start = prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if ((!(sender instanceof Player viewer) || viewer.canSee(player))
                    && player.getName().toLowerCase(Locale.ROOT).startsWith(start)) {
                names.add(player.getName());
            }
        }
        return names;
    }
}
