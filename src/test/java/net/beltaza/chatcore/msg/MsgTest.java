/*
 * Runs the plugin on a scripted server through ServerTestBase: configure changes a config file,
 * start boots the server, run plays commands, chat and joins, and seen, saw and count read what
 * each player or the console received. The tests cover private messages, replies, console talk,
 * social spy, cooldown and length limits, msgtoggle, ignore lists, mentions, takeover of old data
 * files, and the autosave of the ignore store. boot turns off the chat filter's pace so that quick
 * scripted messages are never refused.
 */
package net.beltaza.chatcore.msg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.beltaza.chatcore.ServerTestBase;

import org.junit.jupiter.api.Test;

final class MsgTest extends ServerTestBase {

    /** Starts with private-messages.yml changed as given; the filter's pace is not tested here. */
    private void boot(Object... msgConfig) {
        configure("chat-filter.yml", "rate.enabled", false);
        configure("private-messages.yml", msgConfig);
        start();
    }

    private static String id(String name) {
        // Builds the name-based id from "OfflinePlayer:" plus the name, so the rows written below
        // belong to the players who later join under those names.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString();
    }

    private String file(String path) throws IOException {
        File file = data(path);
        // A missing file reads as an empty string, so contains checks fail instead of throwing.
        return file.isFile() ? Files.readString(file.toPath()) : "";
    }

    private String last(String who) {
        List<String> lines = seen(who);
        // Throws if the player has seen nothing yet.
        return lines.get(lines.size() - 1);
    }

    @Test
    void messagesRepliesConsoleSpyCooldownAndLength() {
        // Sets a 30 s sending cooldown and a 12-character limit.
        boot("delivery.cooldown-seconds", 30, "delivery.max-length", 12);
        // Traced: Alice's second message falls in her cooldown, Bob's /r finds no partner, and
        // Carol's "thirteen char" is 13 characters against a limit of 12, so only "ok" reaches Bob
        // and his reply goes to Carol.
        run("join Alice", "join Bob", "join Carol op", "cmd Carol /socialspy on",
                "console msg Alice hi", "cmd Alice /r a%message%",
                // Within Alice's cooldown.
                "cmd Alice /msg Bob again",
                // Bob has nobody to reply to yet.
                "cmd Bob /r nobody",
                "cmd Carol /msg Bob thirteen char", "cmd Carol /msg Bob ok", "cmd Bob /r thanks");
        assertTrue(saw("Alice", "[Console -> me] hi"));
        assertTrue(saw("console", "[me -> Alice] hi"));
        // The text is passed on as typed, placeholders and all.
        assertTrue(saw("console", "[Alice -> me] a%message%"));
        assertTrue(saw("Alice", "[me -> Console] a%message%"));
        // Spy copies of others' conversations only.
        assertTrue(saw("Carol", "[Spy] Console -> Alice: hi"));
        assertTrue(saw("Carol", "[Spy] Alice -> Console: a%message%"));
        // Exactly two spy lines: Carol's own talk with Bob is not copied to her.
        assertEquals(2, count("Carol", "[Spy]"));
        // The message inside the cooldown and the one over the length limit never reach Bob.
        assertEquals(List.of("[Carol -> me] ok"), seen("Bob").stream().filter(l -> l.contains(" -> me]")).toList());
        // Bob's only sent confirmation is his reply to Carol, because the earlier /r sent nothing.
        assertEquals(1, count("Bob", "[me -> "));
        assertTrue(saw("Carol", "[Bob -> me] thanks"));
    }

    @Test
    void msgToggleRefusesIncoming() {
        boot();
        run("join Alice", "join Bob", "cmd Bob /msgtoggle off", "cmd Alice /msg Bob one",
                // Off blocks sending too.
                "cmd Bob /msg Alice two",
                "cmd Bob /msgtoggle", "cmd Alice /msg Bob three");
        // While off, Bob neither receives "one" nor sends "two", and Alice gets no confirmation
        // for "one".
        assertFalse(saw("Alice", "[Bob -> me]"));
        assertFalse(saw("Alice", "[me -> Bob] one"));
        assertEquals(1, count("Bob", "[Alice -> me]"));
        // /msgtoggle without an argument flips Bob back on, so "three" arrives.
        assertTrue(saw("Bob", "[Alice -> me] three"));
    }

    @Test
    void ignoreHidesMessagesAndChat() {
        boot();
        run("join Alice", "join Bob", "join Carol", "cmd Alice /ignore Carol", "cmd Alice /ignore Bob",
                "cmd Bob /msg Alice hi", "chat Bob hello all", "cmd Alice /ignorelist");
        // Bob sees a normal confirmation, Alice nothing.
        assertTrue(saw("Bob", "[me -> Alice] hi"));
        assertFalse(saw("Alice", "[Bob -> me]"));
        assertFalse(saw("Alice", "<Bob> hello all"));
        assertTrue(saw("Carol", "<Bob> hello all"));
        // The list keeps the order of ignoring: Carol, then Bob.
        assertTrue(last("Alice").endsWith("Carol, Bob"));
        // Unignoring lets Bob's chat reach Alice again.
        run("cmd Alice /unignore Bob", "chat Bob back again", "cmd Alice /ignorelist");
        assertTrue(saw("Alice", "<Bob> back again"));
        assertTrue(last("Alice").endsWith("Carol"));
    }

    @Test
    void socialSpyOnOffAndRemembered() {
        boot();
        run("join Alice", "join Bob", "join Carol op", "join Dave", "cmd Carol /socialspy on",
                // Dave lacks the permission.
                "cmd Dave /socialspy on", "cmd Alice /msg Bob one");
        assertTrue(saw("Carol", "[Spy] Alice -> Bob: one"));
        assertFalse(saw("Dave", "[Spy]"));
        // After the restart Carol sees "two" without turning spy on again, so her flag was kept.
        restart();
        run("join Alice", "join Bob", "join Carol op", "cmd Alice /msg Bob two", "cmd Carol /socialspy off",
                "cmd Alice /msg Bob three");
        assertTrue(saw("Carol", "[Spy] Alice -> Bob: two"));
        assertFalse(saw("Carol", "three"));
    }

    @Test
    void mentionsHighlightPingAndToggle() {
        // A cooldown of 0 lets every mention ping.
        boot("mentions.highlight", "@[%name%]", "mentions.cooldown-seconds", 0);
        run("join Alice", "join Bob", "chat Alice hi @bob", "cmd Bob /mentions off", "chat Alice yo @Bob there",
                "cmd Bob /mentions", "chat Alice and @BOB now");
        assertTrue(saw("Bob", "<Alice> hi @[Bob]"));
        // With pings off the highlight stays, the sound does not.
        assertTrue(saw("Bob", "<Alice> yo @[Bob] there"));
        // Two bells, for the first and third messages; the second came while pings were off.
        assertEquals(2, count("Bob", "sound: block.note_block.bell"));
        // The sender of a mention hears no sound.
        assertFalse(saw("Alice", "block.note_block.bell"));
    }

    @Test
    void oldDataFilesTakenOver() throws IOException {
        data("data").mkdirs();
        // The old files hold Alice's ignored ids as a list, the blocked and spy lists, and Carol's
        // picked colour.
        Files.writeString(data("data/ignores.yml").toPath(), id("Alice") + ": [" + id("Carol") + ", " + id("Bob") + ", " + id("Frank") + "]\n");
        Files.writeString(data("data/toggles.yml").toPath(),
                "messages-blocked: [" + id("Bob") + "]\nsocial-spy: [" + id("Carol") + "]\n");
        Files.writeString(data("data/chat-colors.yml").toPath(), "picked:\n  " + id("Carol") + ": RED\n");
        boot();
        run("join Alice", "join Bob", "join Carol", "perm Carol skchatcore.msg.spy true",
                "console msg Alice hey", "cmd Carol /msg Bob hi", "cmd Alice /ignorelist");
        // Frank was never seen, so his entry shows as his uuid, and /unignore takes it that way.
        assertTrue(last("Alice").endsWith("Carol, Bob, " + id("Frank")));
        run("cmd Alice /unignore " + id("Frank"), "cmd Alice /ignorelist");
        for (String name : new String[]{"ignores", "toggles", "chat-colors"}) {
            // Each old file is renamed with ".migrated" added, so it is not taken over twice.
            assertTrue(data("data/" + name + ".yml.migrated").isFile());
            assertFalse(data("data/" + name + ".yml").exists());
        }
        // Carol's spy flag and colour share one row.
        assertTrue(saw("Carol", "[Spy] Console -> Alice: hey"));
        // The colour is kept in lower case in the same msgprefs row as the spy flag.
        assertTrue(file("storage/msgprefs.yml").contains("color: red"));
        // Bob came from the old blocked list, so Carol's message is refused.
        assertFalse(saw("Bob", "[Carol -> me]"));
        assertTrue(last("Alice").endsWith("Carol, Bob"));
    }

    @Test
    void storeSortsByPositionAndAutosavesEmptiedListAsDelete() throws Exception {
        data("storage").mkdirs();
        // Each row maps an ignored id to its position, and Carol's '0' comes before Bob's '1'.
        Files.writeString(data("storage/msgignores.yml").toPath(),
                id("Alice") + ": {" + id("Bob") + ": '1', " + id("Carol") + ": '0'}\n");
        // Bob and Carol stay offline, known by their stored names.
        Files.writeString(data("storage/msgprefs.yml").toPath(),
                id("Bob") + ": {name: Bob}\n" + id("Carol") + ": {name: Carol}\n");
        // A 30 s save interval, with the wait below giving the autosave time to run.
        boot("data.save-interval-seconds", 30);
        run("join Alice", "cmd Alice /ignorelist", "cmd Alice /unignore Carol",
                "cmd Alice /unignore Bob", "wait 600");
        // The list is ordered by stored position, so Carol comes first.
        assertTrue(saw("Alice", "Carol, Bob"));
        // The autosave writes on its own thread.
        for (int i = 0; i < 100 && file("storage/msgignores.yml").contains(id("Alice")); i++) {
            Thread.sleep(20);
        }
        // Emptying the list removes Alice's row itself, not just its entries.
        assertFalse(file("storage/msgignores.yml").contains(id("Alice")));
    }
}
