package net.beltaza.chatcore.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.beltaza.chatcore.lib.storage.LateStorage;

import org.junit.jupiter.api.Test;

final class MsgRulesTest {

    private static final List<String> NAMES = List.of("Bob", "Alice", "Steve_2010", "Steve");
    private static final MentionMatcher.Rules RULES = new MentionMatcher.Rules(true, 4, true, 5);

    private static MentionMatcher.Result find(String message, String head, MentionMatcher.Rules rules) {
        return MentionMatcher.find(message, head, NAMES, rules, "[@%name%]", "[%name%]");
    }

    @Test
    void mentionsFollowTheRules() {
        // @ reaches any length, a plain name needs the minimum; the message goes on in its old colour.
        MentionMatcher.Result r = find("@bob and alice, alice", "\u00a7e", RULES);
        assertEquals("[@Bob]\u00a7e and [Alice]\u00a7e, [Alice]\u00a7e", r.text());
        assertEquals(Set.of("Bob", "Alice"), r.names());
        assertNull(find("bob", "", RULES));
        // Without plain names only @ counts.
        assertNull(find("alice", "", new MentionMatcher.Rules(false, 4, true, 5)));
        // Fuzzy: the name without digits and underscores, from its own minimum; an exact name wins.
        assertEquals(Set.of("Steve_2010"), find("steve_99", "", RULES).names());
        assertEquals(Set.of("Steve"), find("steve", "", RULES).names());
        assertNull(find("bob_1", "", RULES));
        assertNull(find("steve_99", "", new MentionMatcher.Rules(true, 4, false, 5)));
        // A name inside a longer word is none; a colour code right before a name does not hide it.
        assertNull(find("malice bobby", "", RULES));
        assertEquals("\u00a7c[Alice]\u00a7c!", find("\u00a7calice!", "", RULES).text());
        // No colour before the name: reset after the highlight.
        assertEquals("hi [@Bob]\u00a7r", find("hi @Bob", "", RULES).text());
    }

    @Test
    void codesAndSwitchWords() {
        assertEquals("AT&T red bold", MessageService.stripCodes("AT&T &cred \u00a7lbold"));
        assertEquals(Boolean.TRUE, ToggleCommand.onOff(new String[]{"YES"}));
        assertEquals(Boolean.FALSE, ToggleCommand.onOff(new String[]{"off"}));
        // A typo or nothing flips instead.
        assertNull(ToggleCommand.onOff(new String[]{"of"}));
        assertNull(ToggleCommand.onOff(new String[0]));
    }

    @Test
    void shutdownSavesAfterTheQueuedWrites() {
        LateStorage storage = new LateStorage();
        MsgStore store = new MsgStore(null, storage);
        UUID id = UUID.randomUUID();
        store.rememberName(id, "Ann");
        store.setMessagesBlocked(id, true);
        store.save(false, false);
        store.setMessagesBlocked(id, false);
        store.shutdown();
        assertEquals(Map.of("name", "Ann"), storage.read("msgprefs", id.toString()));
    }
}
