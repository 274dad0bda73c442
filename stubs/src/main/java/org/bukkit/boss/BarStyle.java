// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20 }
