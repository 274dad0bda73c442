// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit;

public interface World {
    String getName();
    <T> T getGameRuleValue(GameRule<T> rule);
    <T> boolean setGameRule(GameRule<T> rule, T newValue);
}
