package net.beltaza.chatcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Jobs 1-5: settings.yml, the module decisions, /chatcore, PlaceholderAPI, stop and restart. */
final class PlatformTest extends ServerTestBase {

    /** Jobs 1 and 2: one module in each state; only the running ones keep their commands. */
    @Test
    void startDecidesEachModuleAndHandsBackTheCommandsOfTheOthers() throws Exception {
        configure("settings.yml", "modules.announcements", false, "module-names.chat-filter", "Guard");
        Files.writeString(data("chat-filter.yml").toPath(), "a: [b");
        start(false, "SKChatToggle");
        run("join Alice", "join Bob", "cmd Alice /msg Bob psst", "cmd Alice /chattoggle off",
                "cmd Alice /skchatcore:chattoggle", "cmd Alice /clearchat", "cmd Alice /broadcast x",
                "console chatcore status");

        assertTrue(logLine("Chat toggle", "SKChatToggle"));
        assertTrue(logLine("Chat filter", "plugins/SKChatCore/chat-filter.yml"));
        assertTrue(logLine("Announcements", "modules.announcements"));
        assertTrue(logged("Running: Private messages, Join messages."));
        // CONFLICT, FAILED and OFF commands, by name, namespace and alias, are the server's again.
        assertEquals(4, count("Alice", "Unknown command"));
        assertTrue(saw("Bob", "psst"));
        // The status screen tells each state, under the name settings.yml gives it.
        assertTrue(saw("console", "SKChatToggle"));
        assertTrue(saw("console", "modules.announcements"));
        assertTrue(saw("console", "Guard"));
    }

    /** Job 3, and ConfigFile: missing keys added, user-owned lists not, a broken file named. */
    @Test
    void chatcoreStatusAndReloadNeedTheAdminPermission() throws Exception {
        configure("settings.yml", "module-names.join-messages", "Welcomes", "module-names.announcements", "Notices");
        start();
        run("join Alice", "join Op op", "cmd Alice /chatcore status", "tab Alice /chatcore r", "tab Op /chatcore r");
        assertTrue(saw("Alice", "skchatcore.admin"));
        assertTrue(saw("Alice", "tab: []"));
        assertTrue(saw("Op", "tab: [reload]"));

        configure("settings.yml", "modules.announcements", false);
        configure("chat-filter.yml", "words.list", null, "words.match-inside-words", null);
        Files.writeString(data("join-messages.yml").toPath(), "a: [b");
        run("cmd Op /chatcore reload");
        // Names the changed switch and the module whose file is broken, as settings.yml names
        // them; the other 4 reloaded.
        assertTrue(saw("Op", "Notices: the switch"));
        assertTrue(saw("Op", "Welcomes could not"));
        assertFalse(saw("Op", "Join messages"));
        assertTrue(saw("Op", " 4 "));
        assertTrue(logLine("Join messages", "plugins/SKChatCore/join-messages.yml"));
        YamlConfiguration filter = YamlConfiguration.loadConfiguration(data("chat-filter.yml"));
        assertTrue(filter.contains("words.match-inside-words"));
        assertFalse(filter.contains("words.list"));

        // The switch takes effect only on restart; every module still runs and names its file.
        run("wait 20", "cmd Op /chatcore status");
        assertEquals(5, count("Op", "plugins/SKChatCore/"));
        assertFalse(saw("Alice", "plugins/SKChatCore/"));
    }

    /** settings.yml: a blank admin node opens /chatcore, reload applies the placeholderapi switch. */
    @Test
    void blankAdminNodeOpensChatcoreAndReloadAppliesThePlaceholderSwitch() {
        configure("settings.yml", "permissions.admin", " ", "placeholderapi", false, "modules.announcements", false);
        start(true);
        String ask = "papi Alice %skchatcore_ANNOUNCE_enabled% %skchatcore_announce_groups%";
        run("join Alice", "join Bob", ask, "tab Alice /chatcore ", "tab Alice /msg b");
        configure("settings.yml", "placeholderapi", true);
        run("cmd Alice /chatcore reload", ask);
        assertTrue(saw("Alice", "tab: [reload, status]"));
        assertTrue(saw("Alice", " 4 "));
        // An off module answers _enabled (any case of its prefix), but none of its own placeholders.
        assertEquals(List.of(ask.substring(11), "false %skchatcore_announce_groups%"),
                seen("console").stream().filter(line -> line.endsWith("_groups%")).toList());
        // Players.visibleNames matches the prefix ignoring case.
        assertTrue(saw("Alice", "tab: [Bob]"));
    }

    /** Job 4: the platform answers _enabled, each module its own placeholders. */
    @Test
    void placeholdersAreAnsweredByTheirModule() {
        start(true);
        run("join Alice", "cmd Alice /msgtoggle off", "papi Alice %skchatcore_msg_enabled% %skchatcore_chat_visible% "
                + "%skchatcore_filter_check_caps% %skchatcore_msg_messages% %skchatcore_announce_groups% "
                + "%skchatcore_welcome_joins% %skchatcore_nope_enabled%");
        assertTrue(saw("console", "true true true false 1 1 %skchatcore_nope_enabled%"));
    }

    /** Job 5: what the modules stored is back after a restart. */
    @Test
    void storedDataIsBackAfterRestart() {
        start();
        run("join Alice", "join Bob", "cmd Alice /chattoggle off", "cmd Bob /msgtoggle off");
        restart();
        run("join Alice", "join Bob", "chat Bob anyone", "cmd Alice /msg Bob psst", "cmd Bob /welcome stats");
        assertFalse(saw("Alice", "anyone"));
        assertFalse(saw("Bob", "psst"));
        assertTrue(saw("Bob", "Joins: 2"));
    }

    private boolean logLine(String... parts) {
        return server.log().stream().anyMatch(line -> Arrays.stream(parts).allMatch(line::contains));
    }
}
