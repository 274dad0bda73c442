package net.beltaza.chatcore.msg;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.chatcore.lib.text.Text;

import org.bukkit.ChatColor;

/** Finds the names in a chat message and highlights them. */
final class MentionMatcher {

    /**
     * Which words count: "@name" always; a bare name with {@code plainNames} from
     * {@code plainMinLength} letters; with {@code fuzzy} also a word that equals a name without
     * its digits and underscores ("steve" for Steve_2010), from {@code fuzzyMinLength} letters.
     */
    record Rules(boolean plainNames, int plainMinLength, boolean fuzzy, int fuzzyMinLength) {}

    /** The highlighted text and the names found, in the order they first appear. */
    record Result(String text, Set<String> names) {}

    /**
     * A word with an optional "@", at the start, after a non-word character or right after a colour
     * code - so the code letter in "\u00a7eSteve" is not taken as part of the name.
     */
    private static final Pattern WORD = Pattern.compile("(?<=^|[^\\w\u00a7]|\u00a7[0-9a-fk-orx])(@?)(\\w+)",
            Pattern.CASE_INSENSITIVE);

    private MentionMatcher() {
    }

    /**
     * @param head the chat format before the message, whose colour the message starts in
     * @return null when the message names nobody
     */
    static Result find(String message, String head, Collection<String> names, Rules rules,
                       String format, String formatPlain) {
        StringBuilder out = new StringBuilder();
        Set<String> found = new LinkedHashSet<>();
        Matcher m = WORD.matcher(message);
        int done = 0;
        while (m.find()) {
            boolean at = !m.group(1).isEmpty();
            String name = match(m.group(2), at, names, rules);
            if (name == null) continue;
            found.add(name);
            // After the highlight the message goes on in the colour it had before it.
            String restore = ChatColor.getLastColors(head + message.substring(0, m.start()));
            out.append(message, done, m.start())
                    .append(Text.chat(Text.apply(at ? format : formatPlain, Map.of("name", name))))
                    .append(restore.isEmpty() ? ChatColor.RESET.toString() : restore);
            done = m.end();
        }
        if (found.isEmpty()) return null;
        out.append(message, done, message.length());
        return new Result(out.toString(), found);
    }

    /** The name this word mentions, or null. An exact name wins over a fuzzy one. */
    private static String match(String word, boolean at, Collection<String> names, Rules rules) {
        if (!at && !rules.plainNames()) return null;
        for (String name : names) {
            if (name.equalsIgnoreCase(word)) return at || name.length() >= rules.plainMinLength() ? name : null;
        }
        if (!rules.fuzzy()) return null;
        String core = core(word);
        if (core.length() < rules.fuzzyMinLength()) return null;
        for (String name : names) {
            if (core.equals(core(name))) return name;
        }
        return null;
    }

    /** Lowercased, without digits and underscores: "Steve_2010" gives "steve". */
    private static String core(String name) {
        return name.replaceAll("[0-9_]", "").toLowerCase(Locale.ROOT);
    }
}
