/*
 * Checks how Arrival.load merges a YAML section with the first matching rank, and how a Greeting
 * window counts greeters, caps rewards and closes. Players are dynamic proxies that log each
 * played sound to the shared played list, so the list assertion depends on the order of the play
 * calls before it.
 */
package net.beltaza.chatcore.welcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

final class WelcomeRulesTest {

    /**
     * Each entry is the second and third playSound arguments joined by a space.
     */
    private final List<String> played = new ArrayList<>();

    /** A player granted every node by default, as an op is, with only {@code set} nodes set explicitly. */
    private Player player(String... set) {
        return (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // isPermissionSet is true only for the listed nodes, while hasPermission is
                    // always true, which is what separates strict loads from non-strict ones.
                    case "isPermissionSet" -> List.of(set).contains(args[0]);
                    case "hasPermission" -> true;
                    case "playSound" -> played.add(args[1] + " " + args[2]);
                    default -> null;
                });
    }

    @Test
    void firstPassedRankOverridesTheSection() throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString("""
                message: m
                title: {text: t, fade-in-ticks: -3}
                sound: {sound: A_B, volume: 0.5}
                ranks:
                - {permission: r.one, message: one}
                - {permission: r.two, subtitle: two, sound: c.d}
                """);
        Logger log = Logger.getAnonymousLogger();
        // Strict: only the set node counts; a rank subtitle turns the title on, its sound keeps the volume.
        Arrival two = Arrival.load(c, player("r.two"), true, "join", log);
        // The -3 fade-in is expected back as 0, and the message m comes from the section because
        // rank two sets none.
        assertEquals(List.of("m", "t", "two", 0), List.of(two.message(), two.titleText(), two.titleSubtitle(), two.fadeIn()));
        assertTrue(two.hasTitle());
        two.sound().play(player());
        // Not strict: a default grant counts, so the first rank in the list wins.
        assertEquals("one", Arrival.load(c, player("r.two"), false, "join", log).message());
        Arrival none = Arrival.load(c, player(), true, "join", log);
        assertFalse(none.hasTitle());
        none.sound().play(player());
        // Expected in play order: rank two's own sound first, then the section's A_B as a.b, both
        // at the section's 0.5 volume.
        assertEquals(List.of("c.d 0.5", "a.b 0.5"), played);
        c.set("enabled", false);
        // With enabled false, no message is expected even though the player holds r.one.
        assertFalse(Arrival.load(c, player("r.one"), true, "join", log).hasMessage());
    }

    @Test
    void greetingWindowCountsGreetersCapsRewardsAndShuts() throws InterruptedException {
        UUID greeter = UUID.randomUUID();
        // 0 seconds still opens a one-second window.
        Greeting g = new Greeting(UUID.randomUUID(), "New", 0);
        assertEquals(1, g.secondsLeft());
        assertTrue(g.greet(greeter) && !g.greet(greeter) && g.hasGreeted(greeter));
        // A cap of 2 allows two claims and refuses the third, and a cap of 0 is still expected to
        // answer true.
        assertTrue(g.claimReward(2) && g.claimReward(2) && !g.claimReward(2) && g.claimReward(0));
        // 1100 ms is just past the one-second window opened above.
        Thread.sleep(1100);
        assertTrue(g.expired());
        assertEquals(0, g.secondsLeft());
    }
}
