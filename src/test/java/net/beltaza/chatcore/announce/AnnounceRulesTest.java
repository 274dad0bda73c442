/*
 * Tests the announcement helpers straight from YAML strings, with no server running. They cover
 * how groups are loaded and in which order they pick announcements, Cascade's layered lookup,
 * TimeText's duration formatting and CommandAliases parsing. The yaml helper parses the text into
 * a YamlConfiguration. The groups helper hands its groups and defaults sections, with one shared
 * logger, to AnnounceGroup.load.
 */
package net.beltaza.chatcore.announce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

final class AnnounceRulesTest {

    private static final Logger LOG = Logger.getLogger("AnnounceRulesTest");

    private static YamlConfiguration yaml(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    private static List<AnnounceGroup> groups(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = yaml(text);
        return AnnounceGroup.load(yaml.getConfigurationSection("groups"),
                yaml.getConfigurationSection("defaults"), LOG);
    }

    @Test
    void pickRunsInOrderOrRandomlyWithoutRepeats() throws Exception {
        // "off" has text only on a channel that is off and no sound: left out of the rotation
        String abc = "  list: {a: {lines: [a]}, b: {lines: [b]}, c: {lines: [c]},"
                + " mute: {actionbar: x, lines: []}}\n";
        // seq overrides the defaults' random with false, while rnd, one and none inherit random:
        // true and the zero interval.
        List<AnnounceGroup> all = groups("defaults: {random: true, interval-minutes: 0}\ngroups:\n"
                + " seq:\n  random: false\n" + abc + " rnd:\n" + abc
                + " one:\n  list: {a: {lines: [a]}}\n none: {}\n");
        // Groups come back in the order the YAML lists them: seq, rnd, one, none.
        AnnounceGroup seq = all.get(0);
        StringBuilder order = new StringBuilder();
        // Seven in-order picks over the three entries wrap round twice, giving a b c a b c a.
        for (int i = 0; i < 7; i++) {
            order.append(seq.pick().id());
        }
        assertEquals("abcabca", order.toString());
        // random and the interval come from defaults; 0 minutes is raised to the floor
        AnnounceGroup rnd = all.get(1);
        assertTrue(rnd.random());
        assertEquals(0.05, rnd.intervalMinutes());
        Set<String> drawn = new HashSet<>();
        String last = rnd.pick().id();
        // Over 300 random draws no entry may follow itself, and every one of a, b and c must turn
        // up.
        for (int i = 0; i < 300; i++) {
            String next = rnd.pick().id();
            assertNotEquals(last, next);
            drawn.add(last = next);
        }
        assertEquals(Set.of("a", "b", "c"), drawn);
        // A random group with one entry keeps returning that entry despite the no-repeat rule.
        assertEquals("a", all.get(2).pick().id());
        assertEquals("a", all.get(2).pick().id());
        // A group with no list picks nothing and is not running.
        assertNull(all.get(3).pick());
        assertFalse(all.get(3).running());
    }

    @Test
    void cascadeTakesTheMostSpecificLayerThatSetsAPath() throws Exception {
        YamlConfiguration yaml = yaml("a: {channels: {chat: false}, padding: 0, worlds: []}\n"
                + "g: {padding: 3, worlds: [nether], title: {text: G}, sound: plain}\n"
                + "d: {channels: {chat: true, title: true}, padding: 5, title: {text: D}, sound: {sound: y}}\n");
        // The announcement layer comes first and the defaults layer last, with a null layer in
        // second place that lookups must get past.
        Cascade value = new Cascade(yaml.getConfigurationSection("a"), null,
                yaml.getConfigurationSection("g"), yaml.getConfigurationSection("d"));
        // false, 0 and an empty list set on the announcement still win
        assertFalse(value.bool("channels.chat", true));
        assertEquals(0, value.integer("padding", 1));
        assertEquals(List.of(), value.strings("worlds"));
        // channels.title is set only in d, so the lookup falls through a and g to reach true.
        assertTrue(value.bool("channels.title", false));
        // Both g and d set title.text, and g's G wins as the more specific layer.
        assertEquals("G", value.string("title.text", ""));
        // a plain value where a section is asked for is passed over
        assertEquals("y", value.section("sound").getString("sound"));
        // A path that no layer sets returns the fallback given by the caller.
        assertEquals("fb", value.string("missing", "fb"));
        assertEquals(1.5, value.number("missing", 1.5));
    }

    @Test
    void timeTextPicksTheLargestUnit() throws Exception {
        TimeText standard = new TimeText(null);
        // 3725 seconds are 1 h 2 min 5 s; under an hours format the seconds are dropped, while 125
        // seconds stay at minutes as 2m 5s.
        assertEquals("1h 2m", standard.format(3725));
        assertEquals("2m 5s", standard.format(125));
        assertEquals("0s", standard.format(0));
        // Negative durations print the none text, "-" by default.
        assertEquals("-", standard.format(-1));
        // The YAML replaces the hours format and the none text: 3725 fills zero-padded fields as
        // 01:02:05, while 7 seconds still uses the standard 7s.
        TimeText own = new TimeText(yaml("hours: '{hh}:{mm}:{ss}'\nnone: never"));
        assertEquals("01:02:05", own.format(3725));
        assertEquals("never", own.format(-1));
        assertEquals("7s", own.format(7));
    }

    @Test
    void aliasNamesAreReadFromAListOrAString() throws Exception {
        // Commas and spaces both separate names; slashes and the empty leading entry go, case is
        // lowered and the second rc is dropped, leaving rc, chat, ann.
        assertEquals(List.of("rc", "chat", "ann"),
                List.copyOf(CommandAliases.read(yaml("command-aliases: ', /RC, chat  ann rc'"))));
        // List entries are trimmed and lose their slash; the bare slash leaves nothing and the
        // duplicate x is kept once.
        assertEquals(List.of("x"), List.copyOf(CommandAliases.read(yaml("command-aliases: [' /X ', x, '/']"))));
        // A config without the command-aliases key yields no names.
        assertTrue(CommandAliases.read(yaml("other: 1")).isEmpty());
    }
}
