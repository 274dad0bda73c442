// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY, PLAY_BOSS_MUSIC, CREATE_FOG }
