/*
 * Drives chat visibility end to end on a scripted server. It covers each player's /chattoggle with
 * its count of missed lines, the hidden-by-default setting, the global lock with its bypass,
 * duration limit, timer and persistence across restarts, and the command guard while chat is
 * closed. Each test rewrites the chat-toggle.yml message templates so that the lines to check are
 * short and fixed.
 */
package net.beltaza.chatcore.toggle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.beltaza.chatcore.ServerTestBase;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

final class ToggleTest extends ServerTestBase {

    // Pace is the filter's job; off here so one player may chat and type commands tick by tick.
    @BeforeEach
    void noPace() {
        configure("chat-filter.yml", "rate.enabled", false);
    }

    @Test
    void playerHidesChatAndCountsMissed() {
        // Short templates make the status and missed lines easy to match.
        configure("chat-toggle.yml", "messages.status", "state {status} {global} {missed}",
                "messages.shown-missed", "missed {missed}");
        start();
        // Traced: Bob misses a1 and a2, while o1 from the op and his own b1 reach him, so the
        // status shows 2. Showing gives "missed 2"; hiding again starts a new count, and a4 gives
        // "missed 1".
        run("join Alice", "join Bob", "join Op op", "cmd Bob /chattoggle off",
                "chat Alice a1", "chat Alice a2", "chat Op o1", "chat Bob b1", "cmd Bob /chattoggle status",
                "cmd Bob /chattoggle on", "chat Alice a3",
                "cmd Bob /chattoggle off", "chat Alice a4", "cmd Bob /chattoggle on",
                "tab Bob /chattoggle ", "tab Op /chattoggle re");
        assertFalse(saw("Bob", "<Alice> a1") || saw("Bob", "<Alice> a2") || saw("Bob", "<Alice> a4"));
        // Ops hold the always-visible node; own messages stay visible.
        assertTrue(saw("Bob", "<Op> o1") && saw("Bob", "<Bob> b1") && saw("Alice", "<Bob> b1"));
        assertTrue(saw("Bob", "<Alice> a3") && saw("Bob", "state OFF OPEN 2"));
        // Showing and hiding both start the count afresh: 2, then 1 - never 3.
        assertTrue(saw("Bob", "missed 2") && saw("Bob", "missed 1") && !saw("Bob", "missed 3"));
        // Bob is offered on, off and status; the op's "re" completes to reload.
        assertTrue(saw("Bob", "tab: [on, off, status]") && saw("Op", "tab: [reload]"));
    }

    @Test
    void hiddenByDefaultWithoutOwnMessages() {
        // Hidden by default and without own lines, nobody sees chat until they show it.
        configure("chat-toggle.yml", "visibility.shown-by-default", false, "visibility.show-own-messages", false);
        start();
        // /chattoggle without an argument flips Bob to shown, so only a2 reaches him.
        run("join Alice", "join Bob", "chat Alice a1", "cmd Bob /chattoggle", "chat Alice a2");
        // The console gets every delivered line whatever the players have set.
        assertTrue(saw("console", "<Alice> a1"));
        assertFalse(saw("Bob", "<Alice> a1") || saw("Alice", "<Alice> a1") || saw("Alice", "<Alice> a2"));
        assertTrue(saw("Bob", "<Alice> a2"));
    }

    @Test
    void globalLockWithBypassTimerAndRestart() {
        // Short templates for the close broadcast, the timed reopen, the duration limit and the
        // remaining time.
        configure("chat-toggle.yml", "messages.broadcast-closed", "closed by {player}",
                "messages.broadcast-opened-timer", "reopened", "messages.duration-too-long", "max {max}",
                "messages.chat-closed-timed", "opens in {remaining}");
        start();
        // Traced: 2d is over the 24h maximum and is refused, so a1 goes through. After the close,
        // Bob's b2 is dropped while Cy, who holds the bypass node, still gets c3 delivered.
        run("join Op op", "join Bob", "join Cy", "perm Cy skchatcore.chat.bypass true",
                "cmd Op /chatglobaltoggle 2d", "chat Bob a1",
                "cmd Op /chatglobaltoggle off", "chat Bob b2", "chat Cy c3");
        assertTrue(saw("Op", "max 24h") && saw("Cy", "<Bob> a1"));
        // Everyone but the closer hears it; the console sees every delivered line.
        assertTrue(saw("Bob", "closed by Op") && !saw("Op", "closed by"));
        assertFalse(saw("console", "<Bob> b2"));
        assertTrue(saw("Bob", "<Cy> c3"));

        // The closed state was saved, so d4 is dropped after the restart.
        restart();
        run("join Op op", "join Bob", "chat Bob d4", "cmd Op /chatglobaltoggle on", "chat Bob e5",
                "cmd Op /chatglobaltoggle 5s", "chat Bob f6", "wait 100", "chat Bob g7");
        assertFalse(saw("console", "<Bob> d4") || saw("console", "<Bob> f6"));
        assertTrue(saw("console", "<Bob> e5") && saw("Bob", "opens in 5s"));
        assertTrue(saw("Bob", "reopened") && saw("console", "<Bob> g7"));
    }

    @Test
    void guardRefusesListedCommandsWhileClosed() {
        configure("chat-toggle.yml", "messages.command-blocked", "blocked {command}");
        start();
        // The op closes chat, then Bob tries /me and a namespaced SAY, and the op, who bypasses
        // the lock, tries /me himself.
        run("join Op op", "join Bob", "cmd Op /chatglobaltoggle off",
                "cmd Bob /me waves", "cmd Bob /minecraft:SAY hi", "cmd Op /me bypass");
        // The blocked line names the bare command as typed, with the namespace dropped and the
        // case kept.
        assertTrue(saw("Bob", "blocked me") && saw("Bob", "blocked SAY"));
        // Refused commands never reach the server; the bypassing op's does (the stand-in knows no /me).
        assertFalse(saw("Bob", "Unknown command"));
        assertTrue(saw("Op", "Unknown command"));
        // Once chat is open again, Bob's /me reaches the server and is answered as unknown.
        run("cmd Op /chatglobaltoggle on", "cmd Bob /me again");
        assertTrue(saw("Bob", "Unknown command"));
    }
}
