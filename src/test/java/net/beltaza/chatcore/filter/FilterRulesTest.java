/*
 * Checks the chat filter's pure rules without a running server. It covers the repeat similarity
 * test and pace rounding in ChatGuardListener, ad detection with its whitelist in AdFilter, word
 * folding and masking in WordFilter, and the windowed counting with cooldown in Violations. Each
 * filter reads an in-memory YamlConfiguration built by the yaml helper. AdFilter is given a Logger
 * subclass that collects warnings, so the tests can count how many each construction logs.
 */
package net.beltaza.chatcore.filter;

import static net.beltaza.chatcore.filter.ChatGuardListener.aehnlich;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

final class FilterRulesTest {

    /**
     * Takes alternating path and value arguments, so the count must be even and every even
     * position must hold a String path.
     */
    private static YamlConfiguration yaml(Object... pathsAndValues) {
        YamlConfiguration yaml = new YamlConfiguration();
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        return yaml;
    }

    @Test
    void repeatSimilarityAndPaceSeconds() {
        // The fourth argument turns case folding on or off: "Hi" and "hi" are equal at 100 % only
        // when it is true.
        assertTrue(aehnlich("Hi", "hi", 100, true));
        assertFalse(aehnlich("Hi", "hi", 100, false));
        assertFalse(aehnlich("hallo", "hello", 100, true));
        // One edit in five letters is 80 %.
        assertTrue(aehnlich("hallo", "hello", 80, true));
        // The threshold is inclusive: 1 - 1/5 = 80 % passes at 80 and fails at 81.
        assertFalse(aehnlich("hallo", "hello", 81, true));
        // Far apart lengths fail before the distance is computed.
        assertFalse(aehnlich("abc", "abcdefghij", 31, true));
        // Lengths 3 and 10 give 3/10 = 30 %, so 30 is the highest threshold that passes.
        assertTrue(aehnlich("abc", "abcdefghij", 30, true));
        // An empty text against a one-letter text fails even at 1 %.
        assertFalse(aehnlich("", "a", 1, true));
        // Only the first 256 characters are compared.
        String head = "x".repeat(256);
        // The texts differ only after character 256, so they count as equal and pass even at 99.
        assertTrue(aehnlich(head + "a", head + "b", 99, true));

        // sekunden takes milliseconds, rounds up to whole seconds and never returns less than 1: 0
        // and 1 give 1, while 1001 and 2000 give 2.
        assertEquals("1", ChatGuardListener.sekunden(0));
        assertEquals("1", ChatGuardListener.sekunden(1));
        assertEquals("2", ChatGuardListener.sekunden(1001));
        assertEquals("2", ChatGuardListener.sekunden(2000));
    }

    @Test
    void adFilter() {
        List<String> warned = new ArrayList<>();
        // Only warning() is overridden, so any warning the filter logs lands in the list.
        Logger log = new Logger(null, null) {
            @Override
            public void warning(String msg) {
                warned.add(msg);
            }
        };
        AdFilter ads = new AdFilter(yaml("ads.endings", List.of("COM", "co.uk", "net"),
                "ads.whitelist", List.of("play.example.com")), log);
        // Building a filter from this config logs exactly one warning.
        assertEquals(1, warned.size());
        // Endings match regardless of case, the domain is reported as written, and the trailing
        // "!" is left off.
        assertEquals("Shop.Example.COM", ads.pruefe("visit Shop.Example.COM!"));
        assertEquals("my-site.net", ads.pruefe("at my-site.net."));
        // An ending must end the domain, so "example.community" is not a hit, and no part of this
        // message is reported.
        assertNull(ads.pruefe("example.community and shop.co.uk and a.b"));
        // The whitelist entry matches regardless of case.
        assertNull(ads.pruefe("join PLAY.EXAMPLE.COM now"));
        // Only a whole domain is whitelisted: no cut inside a longer word or a longer domain.
        assertNull(ads.pruefe("shop.play.example.comnet"));
        assertEquals("badplay.example.com", ads.pruefe("badplay.example.com"));
        assertEquals("play.example.com.evil.net", ads.pruefe("play.example.com.evil.net"));
        assertEquals("8.8.8.8", ads.pruefe("v1.2.3.4.5, 256.1.1.1 or 8.8.8.8."));
        // Three parts or a four-digit part is not an address.
        assertNull(ads.pruefe("version 1.20.4 and 10.0.0.1234"));

        // With no endings the filter logs a second warning but stays enabled, because address
        // blocking is still on.
        AdFilter ipsOnly = new AdFilter(yaml("ads.endings", List.of()), log);
        assertEquals(2, warned.size());
        assertTrue(ipsOnly.enabled());
        assertNull(ipsOnly.pruefe("shop.com"));
        assertEquals("1.2.3.4", ipsOnly.pruefe("at 1.2.3.4"));
        // With no endings and address blocking off, nothing is left to check, so the filter is
        // disabled.
        assertFalse(new AdFilter(yaml("ads.endings", List.of(), "ads.block-ips", false), log).enabled());
        // With ads.enabled set to false, nothing is reported even where an ending and an address
        // both match.
        assertNull(new AdFilter(yaml("ads.enabled", false, "ads.endings", List.of("com")), log).pruefe("a.com 1.2.3.4"));
    }

    @Test
    void wordFilter() {
        WordFilter words = new WordFilter(yaml("words.list", List.of("zzz", "sh1t", "ass", "leet", " "),
                "words.mask-character", "#-"));
        // The blank entry is dropped, which leaves four words.
        assertEquals(4, words.size());
        // Leet is folded in the list and the message; the hit is reported as written.
        WordFilter.Treffer hit = words.pruefe("Oh SH!T, ass and zzz");
        assertEquals("zzz", hit.word());
        // Each hit is replaced by one mask character per character, and only '#' from "#-" is
        // used: "SH!T" becomes "####".
        assertEquals("Oh ####, ### and ###", hit.cleaned());
        assertEquals("l33t", words.pruefe("l33t").word());
        // By default a listed word must stand alone, so "assistant" and "glass" do not hit "ass".
        assertNull(words.pruefe("1337 assistant glass"));

        WordFilter inside = new WordFilter(yaml("words.list", List.of("ass"), "words.match-inside-words", true,
                "words.mode", "BLOCK"));
        // In BLOCK mode the hit is reported with the message left unmasked, and matching inside
        // words finds "ass" in "glass".
        assertEquals(new WordFilter.Treffer("ass", "glass assistant"), inside.pruefe("glass assistant"));

        WordFilter empty = new WordFilter(yaml("words.list", List.of()));
        // An empty list disables the filter.
        assertFalse(empty.enabled());
        assertNull(empty.pruefe("anything"));
    }

    @Test
    void violationsWindowAndCooldown() {
        Violations v = new Violations();
        UUID p = UUID.randomUUID();
        long t = 1_000_000;
        // after 3, window 60 s, cooldown 30 s
        assertEquals(0, v.note(p, t, 3, 60_000, 30_000));
        assertEquals(0, v.note(p, t + 10_000, 3, 60_000, 30_000));
        assertEquals(3, v.note(p, t + 20_000, 3, 60_000, 30_000));
        // Count 4 comes only 10 s after the report at +20 s, which is inside the 30 s cooldown.
        assertEquals(0, v.note(p, t + 30_000, 3, 60_000, 30_000));
        // Exactly 30 s after the last report the cooldown is over, so count 5 is reported.
        assertEquals(5, v.note(p, t + 50_000, 3, 60_000, 30_000));
        // The window end still counts; cooldown 0 reports every time.
        assertEquals(6, v.note(p, t + 60_000, 3, 60_000, 0));
        assertEquals(6, v.counted(p, t + 60_000, 60_000));
        // One millisecond past the window's end the counts are gone.
        assertEquals(0, v.counted(p, t + 60_001, 60_000));
        // A new window starts at 1, but the cooldown spans windows.
        assertEquals(0, v.note(p, t + 60_001, 1, 60_000, 30_000));
        assertEquals(1, v.counted(p, t + 60_001, 60_000));
        // At +90 s the 30 s since the last report have passed, so count 2 is reported.
        assertEquals(2, v.note(p, t + 90_000, 1, 60_000, 30_000));
        v.forget(p);
        assertEquals(0, v.counted(p, t + 90_000, 60_000));
    }
}
