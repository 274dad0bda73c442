package net.beltaza.chatcore.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The word filter: {@link #pruefe} finds one banned word per message and the module decides
 * whether the message is blocked or masked.
 *
 * <p><b>Leet spelling is folded.</b> Before the list applies, digits and symbols that clearly
 * stand for letters become the letter. "sh1t" then matches, "1337" stays as it is because a
 * digit without a neighbouring letter is not rewritten.
 *
 * <p><b>Whole words by default.</b> "assistant" is not blocked by "ass" unless
 * {@code words.match-inside-words} is set.
 */
final class WordFilter {

    private final boolean enabled;
    private final boolean mask;
    private final char maskChar;
    private final boolean logToConsole;
    private final int size;

    private final List<Pattern> patterns;

    /** The banned word as written, and the message as it should be shown instead. */
    record Treffer(String word, String cleaned) {}

    WordFilter(YamlConfiguration file) {
        enabled = file.getBoolean("words.enabled", true);
        // Any mode other than "block" (case-insensitive) masks.
        mask = !"block".equalsIgnoreCase(file.getString("words.mode", "mask"));
        String marker = file.getString("words.mask-character", "*");
        // Only the first character is used, so "#-" masks with '#'.
        maskChar = marker == null || marker.isEmpty() ? '*' : marker.charAt(0);
        logToConsole = file.getBoolean("words.log-to-console", true);

        boolean insideWords = file.getBoolean("words.match-inside-words", false);
        List<String> raw = file.getStringList("words.list");
        List<Pattern> compiled = new ArrayList<>(raw.size());

        for (String entry : raw) {
            // List entries are folded like messages, so "sh1t" in the list becomes "shit" and
            // matches both spellings.
            String word = fold(entry).trim();
            if (word.isEmpty()) continue;

            // Quoted, so regex characters in a word match literally.
            String body = Pattern.quote(word);
            // The lookarounds treat letters and digits of any script as part of a word.
            compiled.add(Pattern.compile(insideWords
                    ? body
                    : "(?<![\\p{L}\\p{N}])" + body + "(?![\\p{L}\\p{N}])"));
        }
        patterns = List.copyOf(compiled);
        size = patterns.size();
    }

    boolean enabled() {
        // An empty list disables the filter even when words.enabled is true.
        return enabled && size > 0;
    }

    boolean masks() {
        return mask;
    }

    boolean logs() {
        return logToConsole;
    }

    int size() {
        return size;
    }

    /** The first banned word in the message, or {@code null} when there is none or the filter is off. */
    Treffer pruefe(String message) {
        if (!enabled()) return null;

        String folded = fold(message);
        String found = null;
        // The first pattern in list order wins, not the earliest position in the message.
        for (Pattern pattern : patterns) {
            Matcher hit = pattern.matcher(folded);
            if (hit.find()) {
                // The original excerpt, so that the notice contains what was written and not its fold.
                found = message.substring(hit.start(), hit.end());
                break;
            }
        }
        if (found == null) return null;
        // In block mode the message comes back unchanged.
        return new Treffer(found, mask ? maskiere(message) : message);
    }

    /**
     * Replaces every character of every hit with the mask character. The positions of the hits
     * are found on the fold and applied to the original text; both have the same length.
     */
    private String maskiere(String message) {
        String folded = fold(message);
        StringBuilder out = new StringBuilder(message);

        for (Pattern pattern : patterns) {
            Matcher hit = pattern.matcher(folded);
            while (hit.find()) {
                for (int i = hit.start(); i < hit.end(); i++) out.setCharAt(i, maskChar);
            }
        }
        return out.toString();
    }

    /**
     * The fold of the chat: lower case plus leet characters turned back into letters, one
     * character for one, so positions stay the same as in the original.
     *
     * <p>The digits 0, 1, 3, 4, 5 and 7 only count as leet spelling when a letter stands right
     * before or after them. {@code @}, {@code !}, {@code |} and {@code $} are rewritten when a
     * letter or digit follows.
     */
    private static String fold(String message) {
        char[] chars = message.toCharArray();
        // Case is changed char by char because String.toLowerCase can change the length, for
        // example 'İ' becomes two chars, and positions must match the original.
        for (int i = 0; i < chars.length; i++) chars[i] = Character.toLowerCase(chars[i]);
        String lower = new String(chars);
        StringBuilder out = new StringBuilder(lower.length());

        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Positions outside the message count as a space, so a digit at either end needs a
            // letter on its one real side.
            char left = i > 0 ? lower.charAt(i - 1) : ' ';
            char right = i + 1 < lower.length() ? lower.charAt(i + 1) : ' ';
            // Neighbours are read from the unfolded text. In "l33t" the second '3' becomes 'e'
            // because 't' follows, even though its left neighbour is a digit.
            boolean wort = Character.isLetterOrDigit(right);
            boolean zwischen = Character.isLetter(left) || Character.isLetter(right);

            out.append(switch (c) {
                case '0' -> zwischen ? 'o' : c;
                case '1' -> zwischen ? 'i' : c;
                case '3' -> zwischen ? 'e' : c;
                case '4' -> zwischen ? 'a' : c;
                case '5' -> zwischen ? 's' : c;
                case '7' -> zwischen ? 't' : c;
                case '@' -> wort ? 'a' : c;
                case '!', '|' -> wort ? 'i' : c;
                case '$' -> wort ? 's' : c;
                default -> c;
            });
        }
        return out.toString();
    }
}
