package net.beltaza.chatcore.announce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.beltaza.chatcore.ServerTestBase;

import org.junit.jupiter.api.Test;

final class AnnounceTest extends ServerTestBase {

    /** interval-minutes 0.05 is the floor: one tick of a group every 60 server ticks. */
    private static final double FAST = 0.05;

    @Test
    void timedGroupsReachOnlyTheirPlayersOnEveryChannel() {
        configure("announcements.yml", "log-to-console", true, "groups.tips.interval-minutes", FAST,
                "groups.tips.channels.actionbar", true, "groups.tips.channels.title", true,
                "groups.tips.channels.bossbar", true, "groups.tips.worlds", List.of("world"),
                "groups.tips.permission", "x.see", "groups.tips.mute-permission", "x.quiet",
                "groups.lonely.interval-minutes", FAST, "groups.lonely.announce-when-empty", true,
                "groups.lonely.list.a.lines", List.of("Nobody here"));
        start();
        run("wait 61");
        // on an empty server only the group told to speak does; tips keeps its place in the order
        assertTrue(logged("Nobody here"));
        assertFalse(logged("Welcome to the server"));
        // Alice: op, so x.see and x.quiet by default, but the strict check mutes only where x.quiet
        // is set; Bob lacks x.see, Carol is in another world, Dave set x.quiet
        run("join Alice op", "join Bob", "join Carol op", "world Carol nether", "join Dave",
                "perm Dave x.see true", "perm Dave x.quiet true", "wait 60");
        assertTrue(saw("Alice", "Welcome to the server, Alice!"));
        assertTrue(saw("Alice", "There are 4/"));
        assertTrue(seen("Alice").containsAll(List.of("actionbar: 4 players online",
                "title: Hello Alice | 4 players online", "bossbar: 4 players online")));
        run("wait 60");
        assertTrue(saw("Alice", "Chat too busy"));
        assertTrue(saw("Alice", "<click: run_command /chattoggle> <hover: Runs /chattoggle>"));
        assertTrue(saw("Alice", "sound: entity.experience_orb.pickup"));
        run("wait 60");
        // sequential: online, chat, then online again
        assertEquals(2, count("Alice", "Welcome to the server"));
        for (String other : List.of("Bob", "Carol", "Dave")) {
            assertFalse(saw(other, "Welcome to the server") || saw(other, "Chat too busy"), other);
        }
    }

    @Test
    void broadcastReachesEveryoneAndCountsThem() {
        start();
        run("join Alice op", "join Bob", "cmd Alice /broadcast hello all", "wait 20",
                "cmd Alice /broadcast say list", "wait 20", "cmd Bob /broadcast hi");
        for (String who : List.of("Alice", "Bob")) {
            assertTrue(saw(who, "[Broadcast] hello all"));
            // after "say" even a subcommand word is text
            assertTrue(saw(who, "[Broadcast] list"));
        }
        assertEquals(2, count("Alice", " 2 player"));
        assertTrue(saw("Bob", "sound: block.note_block.pling"));
        // the use permission defaults to op
        assertTrue(saw("Bob", "skchatcore.announce.use"));
        assertFalse(saw("Alice", "[Broadcast] hi"));
    }

    @Test
    void adminSubcommandsAndTabCompletion() {
        configure("chat-filter.yml", "rate.enabled", false);
        configure("announcements.yml", "groups.tips.interval-minutes", FAST);
        start();
        run("join Alice op", "join Bob", "cmd Alice /broadcast list", "cmd Alice /broadcast now tips chat",
                "cmd Alice /broadcast now tips nope", "cmd Alice /broadcast now nogroup",
                "cmd Alice /broadcast pause tips", "wait 80");
        assertTrue(saw("Alice", "tips - 2 announcement(s), every 0.05 min, in order"));
        assertTrue(saw("Alice", "  - chat"));
        assertTrue(saw("Alice", "nope") && saw("Alice", "nogroup"));
        // paused past a whole interval
        assertFalse(saw("Bob", "Welcome to the server"));
        run("cmd Alice /broadcast resume tips", "wait 61", "cmd Alice /broadcast reload",
                "cmd Bob /broadcast pause tips", "cmd Bob /broadcast help", "cmd Alice /broadcast help",
                "tab Alice /broadcast p", "tab Alice /broadcast now ", "tab Alice /broadcast now tips c",
                "tab Bob /broadcast ");
        // "now <group> <id>" did not move the order on: the first timed one is still "online"
        assertTrue(saw("Bob", "Welcome to the server, Bob!"));
        // the one from "now" only: pause dropped the old ticker, so resume left a single one
        assertEquals(1, count("Bob", "Chat too busy"));
        assertTrue(saw("Alice", "1 group(s), 2 announcement(s)"));
        assertTrue(saw("Bob", "skchatcore.announce.admin"));
        assertTrue(saw("Bob", "/broadcast [say]") && !saw("Bob", "/broadcast list"));
        assertTrue(saw("Alice", "/broadcast list"));
        assertTrue(seen("Alice").containsAll(List.of("tab: [pause]", "tab: [tips]", "tab: [chat]")));
        assertTrue(seen("Bob").contains("tab: [say]"));
    }

    @Test
    void aliasesAddNamesButTakeNoneFromOthers() {
        configure("announcements.yml", "command-aliases", List.of("/Shout", "msg"));
        start();
        run("join Alice op", "join Bob", "cmd Alice /shout hey", "wait 20", "cmd Alice /msg Bob psst",
                "tab Alice /shout p");
        assertTrue(saw("Bob", "[Broadcast] hey"));
        assertTrue(saw("Bob", "psst") && !saw("Bob", "[Broadcast] psst"));
        assertTrue(logged("/msg already belongs to the plugin SKChatCore"));
        assertTrue(seen("Alice").contains("tab: [pause]"));
    }

    @Test
    void placeholderApiFillsAnnouncementLinesPerPlayer() {
        configure("announcements.yml", "groups.tips.list.chat.lines",
                List.of("{player} sees chat: %skchatcore_chat_visible%, tips: %skchatcore_announce_count_tips%"));
        start(true);
        run("join Alice op", "join Bob", "cmd Bob /chattoggle", "cmd Alice /broadcast now tips chat");
        assertTrue(saw("Alice", "Alice sees chat: true, tips: 2"));
        assertTrue(saw("Bob", "Bob sees chat: false, tips: 2"));
    }
}
