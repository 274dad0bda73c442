// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setProgress(double progress);
    void addPlayer(Player player);
    void removeAll();
}
