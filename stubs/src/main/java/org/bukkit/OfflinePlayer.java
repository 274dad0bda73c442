// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
}
