// Stand-in of the real PlaceholderAPI (not served by any registry we reach), for running the plugin here.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    // As in 2.11: register() may be overridden, unregister() is final and answers boolean.
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.register(this);
    }

    public final boolean unregister() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        return papi != null && papi.unregister(this);
    }
}
