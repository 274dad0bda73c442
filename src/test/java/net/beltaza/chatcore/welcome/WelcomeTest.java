package net.beltaza.chatcore.welcome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.beltaza.chatcore.ServerTestBase;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

final class WelcomeTest extends ServerTestBase {

    // Pace is the filter's job; off here so one player may type commands tick by tick.
    @BeforeEach
    void noPace() {
        configure("chat-filter.yml", "rate.enabled", false);
    }

    @Test
    void joinFirstJoinAndQuitLines() {
        configure("join-messages.yml", "join.message", "in {player} {joins}x #{number} {online}",
                "first-join.message", "new {player} #{number}", "quit.message", "out {player} {online}");
        start();
        run("join Wit", "join Alice", "quit Alice", "join Alice", "perm Alice skchatcore.welcome.rank.vip true",
                "quit Alice", "join Dan", "meta Dan vanished true", "quit Dan", "join Dan",
                "meta Vic vanished true", "join Vic", "quit Vic", "join Sil op", "cmd Sil /welcome silent",
                "quit Sil", "join Sil", "wait 2");
        // Sent to everyone online, the newcomer too.
        assertTrue(saw("Wit", "new Alice #2") && saw("Dan", "new Dan #3") && saw("Wit", "out Alice 1"));
        assertTrue(saw("Wit", "in Alice 2x #2 2") && saw("Wit", "[-] VIP Alice"));
        assertTrue(saw("Alice", "title: Welcome, Alice! | Enjoy your stay"));
        assertEquals(1, count("Alice", "sound: ui.toast.challenge_complete 1.0 1.0"));
        assertEquals(1, count("Alice", "sound: entity.experience_orb.pickup"));
        assertTrue(logged("Alice joined for the first time (player #2)") && logged("Alice joined (2 joins, 2/20 online)")
                && logged("Alice left (1/20 online)"));
        // Vanished after the join: the join is seen, the quit and the next join are not.
        assertTrue(saw("Wit", "new Dan") && !saw("Wit", "out Dan") && !saw("Wit", "in Dan"));
        // Vanished before the join, and silent players, are never announced; they still get their title.
        assertFalse(saw("Wit", "Vic") || saw("Wit", "out Sil") || saw("Wit", "in Sil") || logged("Vic joined"));
        assertTrue(saw("Vic", "title: Welcome, Vic!"));
        assertFalse(saw("console", "joined the game") || saw("console", "left the game"));
    }

    @Test
    void storeNumbersArrivalsAndKeepsThemOverARestart() throws IOException {
        // Two players were here before the plugin: numbers go on from there, a returning one takes the count.
        Files.writeString(new File(folder, "known-players.txt").toPath(), "Vet\nAlt\n");
        configure("join-messages.yml", "join.console", "{player} {joins} #{number}",
                "first-join.console", "{player} new #{number}", "messages.stats-server", "server {registered} {total} {record}");
        start();
        run("join Vet", "join Ann", "join Bo");
        assertTrue(logged("Vet 1 #2") && logged("Ann new #3") && logged("Bo new #4"));
        restart();
        run("join Ann", "cmd Ann /welcome stats");
        assertTrue(logged("Ann 2 #3") && saw("Ann", "server 4 4 3"));
    }

    @Test
    void firstJoinGiftIsKeptWhileACommandIsUnknown() {
        // The stand-in knows no /give, so the default gift fails and waits for a later join.
        configure("join-messages.yml", "first-join.gift.enabled", true);
        start();
        run("join Alice", "wait 40", "quit Alice");
        assertTrue(saw("console", "Unknown command") && !saw("Alice", "starter gift"));
        configure("join-messages.yml", "first-join.gift.commands", List.of("broadcast say gift for {player}"));
        // Owed over a restart too.
        restart();
        run("join Alice", "join Bob", "wait 40",
                "quit Alice", "quit Bob", "join Alice", "join Bob", "wait 40");
        // Handed over once each: the commands, then the message and the sound.
        assertEquals(1, count("Alice", "gift for Alice"));
        assertEquals(1, count("Alice", "starter gift"));
        assertEquals(1, count("Alice", "sound: entity.player.levelup"));
        assertEquals(1, count("Bob", "starter gift"));
    }

    @Test
    void newcomerIsWelcomedOnceByEachGreeter() {
        configure("join-messages.yml", "greeting.reward.commands", List.of("broadcast say reward {player} for {newcomer}"),
                "greeting.reward.max-greeters", 1);
        start();
        // Old and Two come back, so only New has an open window.
        run("join Old", "join Two", "quit Old", "quit Two", "join Old", "join Two", "join New",
                "cmd Old /welcome", "cmd Two /welcome new", "cmd Two /welcome New", "cmd New /welcome New",
                "quit New", "cmd Old /welcome New", "wait 2");
        // One reward only (max-greeters 1), both greetings announced, the newcomer thanked twice.
        assertTrue(saw("Two", "reward Old for New") && !saw("Two", "reward Two"));
        assertTrue(saw("Two", "Old welcomed New") && saw("Old", "Two welcomed New"));
        assertEquals(2, count("New", "welcomed you"));
        assertEquals(2, count("New", "sound: entity.player.levelup"));
        // Refused: a second greeting, greeting oneself, a window closed by the quit.
        assertEquals(List.of(1L, 1L, 1L), List.of(count("Two", "villager.no"), count("New", "villager.no"),
                count("Old", "villager.no")));
    }

    @Test
    void welcomeSubcommands() {
        configure("join-messages.yml", "messages.stats-joins", "joins {joins} #{number}");
        start();
        run("join Op op", "join Bob", "cmd Bob /welcome off", "join Cy", "wait 2", "cmd Bob /welcome toggle", "quit Cy",
                "cmd Op /welcome silent", "quit Op", "join Op op", "cmd Bob /welcome silent", "cmd Bob /welcome stats",
                "cmd Bob /welcome stats Op", "cmd Op /welcome stats bob", "console welcome stats Nobody",
                "cmd Bob /welcome reload", "tab Bob /welcome s", "tab Op /welcome s", "tab Op /welcome stats b");
        assertTrue(saw("Bob", "[-] Cy") && !saw("Bob", "Cy joined"));
        assertFalse(saw("Bob", "[-] Op") || saw("Bob", "[+] Op"));
        assertTrue(saw("Bob", "joins 1 #2") && saw("Op", "joins 1 #2") && saw("console", "Nobody"));
        // silent, stats of others and reload are for ops.
        assertEquals(3, count("Bob", "villager.no"));
        assertTrue(saw("Bob", "tab: [stats]") && saw("Op", "tab: [silent, stats]") && saw("Op", "tab: [Bob]"));
        configure("join-messages.yml", "quit.message", "bye {player}");
        run("cmd Op /welcome reload", "quit Bob", "wait 2");
        assertTrue(saw("Op", "bye Bob"));
    }

    @Test
    void advancementRuleAtStartReloadAndWorldLoad() {
        configure("join-messages.yml", "advancements", "HIDE");
        start();
        run("join Alice", "world Alice nether");
        configure("join-messages.yml", "advancements", "show");
        run("console welcome reload", "console welcome reload");
        configure("join-messages.yml", "advancements", "keep");
        run("console welcome reload", "world Alice end");
        // Set where it differs only; "keep" leaves every world alone.
        assertEquals(List.of("false in world world", "false in world nether", "true in world world",
                "true in world nether"), server.log().stream().filter(line -> line.contains("Gamerule"))
                .map(line -> line.substring(line.indexOf("to: ") + 4)).toList());
    }
}
