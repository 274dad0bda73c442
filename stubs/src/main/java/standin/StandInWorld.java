// Stand-in of a Minecraft server (none is served by any registry we reach), for running the plugin here.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;

/** A world: a name and its game rules, with the vanilla default of the rules the plugin reads. */
final class StandInWorld implements World {
    private final String name;
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>(Map.of(GameRule.ANNOUNCE_ADVANCEMENTS, true));

    StandInWorld(String name) {
        this.name = name;
    }

    @Override public String getName() { return name; }

    @Override
    public <T> T getGameRuleValue(GameRule<T> rule) {
        return rule.getType().cast(rules.get(rule));
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        rules.put(rule, newValue);
        // what the game prints for /gamerule, so a test can see the world's value
        Bukkit.getLogger().info("Gamerule " + rule.getName() + " is now set to: " + newValue + " in world " + name);
        return true;
    }
}
