// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
