package net.beltaza.chatcore.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** The start report: which version runs on which server, the first thing asked in a bug report. */
public final class Startup {

    private Startup() {
    }

    public static void melde(JavaPlugin plugin) {
        plugin.getLogger().info("Version " + plugin.getDescription().getVersion() + " on "
                + Bukkit.getName() + " " + Bukkit.getVersion() + ".");
    }
}
