package net.beltaza.chatcore.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.beltaza.chatcore.ServerTestBase;

import org.junit.jupiter.api.Test;

final class FilterTest extends ServerTestBase {

    @Test
    void chatChecksTellThePlayerAndStaff() {
        configure("chat-filter.yml", "rate.enabled", false, "words.list", List.of("darn"),
                "ads.whitelist", List.of("play.example.com"),
                "messages.staff-notice", "{player}|{count}|{reason}|{message}");
        start();
        run("join Alice", "join Bob op", "join Carl",
                "chat Alice hello there", "chat Alice Hello there!",
                "chat Alice STOP SHOUTING NOW", "chat Alice join mc.evil.net",
                "chat Alice try 10.0.0.300 or 1.2.3.4", "chat Alice see play.example.com",
                "chat Alice well d4rn it", "chat Alice HEY YOU", "chat Alice OK!!!!!!", "chat Alice WXYZABCdef",
                "chat Alice QRSTUVmnop", "chat Alice 12345678!?");
        // Caps: at least 8 characters of any kind, and 70 % of the letters or more.
        assertTrue(seen("Carl").containsAll(List.of("<Alice> hello there", "<Alice> stop shouting now",
                "<Alice> see play.example.com", "<Alice> well **** it", "<Alice> HEY YOU", "<Alice> ok!!!!!!",
                "<Alice> wxyzabcdef", "<Alice> QRSTUVmnop", "<Alice> 12345678!?")));
        assertFalse(saw("Carl", "<Alice> Hello there!"));
        assertFalse(saw("Carl", "evil"));
        assertFalse(saw("Carl", "1.2.3.4"));
        // The player is told the address or word that was found.
        assertTrue(saw("Alice", "mc.evil.net"));
        assertTrue(saw("Alice", "1.2.3.4"));
        assertTrue(saw("Alice", "'d4rn'"));
        // The third refusal (repeat, ad, ad) tells the op only; the mask a moment later is in the cooldown.
        assertEquals(List.of("Alice|3|advertising|try 10.0.0.300 or 1.2.3.4"),
                seen("Bob").stream().filter(l -> l.contains("Alice|")).map(l -> l.substring(l.indexOf("Alice|"))).toList());
        assertFalse(saw("Carl", "Alice|"));
    }

    @Test
    void paceAndRefusingModes() {
        configure("chat-filter.yml", "rate.chat-seconds", 60, "caps.lowercase", false, "words.mode", "block",
                "words.list", List.of("darn"));
        start();
        // Each player chats once, but Alice twice within the 60 s pace.
        run("join Alice", "join Bob", "join Carl", "chat Alice hi", "chat Alice hi again",
                "chat Bob WHY SO LOUD", "chat Carl oh d4rn");
        assertTrue(saw("Carl", "<Alice> hi"));
        assertFalse(saw("Carl", "hi again"));
        assertTrue(saw("Alice", "60s"));
        assertFalse(saw("Alice", "LOUD"));
        assertTrue(saw("Bob", "capitals"));
        assertFalse(saw("Alice", "<Carl>"));
        assertTrue(saw("Carl", "'d4rn'"));
    }

    @Test
    void commandPaceSparesExemptCommands() {
        configure("chat-filter.yml", "rate.command-seconds", 60, "rate.exempt-commands", List.of("/Foo"));
        start();
        run("join Alice", "cmd Alice /bar", "cmd Alice /bar", "cmd Alice /x:foo 1", "cmd Alice /foo");
        // bar once, then refused; foo both times.
        assertEquals(3, count("Alice", "Unknown command"));
        assertTrue(saw("Alice", "/bar"));
    }

    @Test
    void chatClear() {
        start();
        run("join Alice op", "join Bob", "cmd Bob /chatclear", "cmd Alice /chatclear", "wait 2");
        // Bob lacks the node, so the 100 blank lines come from Alice's clear alone.
        assertEquals(100, seen("Bob").stream().filter(" "::equals).count());
        assertEquals(100, seen("Alice").stream().filter(" "::equals).count());
        assertTrue(saw("Bob", "cleared by Alice"));
        assertFalse(saw("Alice", "cleared by"));
        assertEquals(1, count("Alice", "You cleared the chat"));
    }
}
