package net.beltaza.chatcore.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Blocks chat ads: domains whose last label is one of the configured endings, and valid IPv4
 * addresses. Whitelisted text is cut out before either check.
 */
final class AdFilter {

    /** IPv4-Adresse - davor weder Ziffer noch Punkt, dahinter keine weitere Ziffer. */
    private static final Pattern IP = Pattern.compile(
            "(?<![\\d.])(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?!\\.?\\d)");

    private final boolean enabled;
    private final boolean domains;
    private final boolean ips;
    private final Pattern domain;
    private final List<Pattern> whitelist;

    AdFilter(YamlConfiguration yaml, Logger log) {
        this.enabled = yaml.getBoolean("ads.enabled", true);
        this.domains = yaml.getBoolean("ads.block-domains", true);
        this.ips = yaml.getBoolean("ads.block-ips", true);

        List<Pattern> white = new ArrayList<>();
        for (String raw : yaml.getStringList("ads.whitelist")) {
            String entry = raw == null ? "" : raw.trim();
            if (!entry.isEmpty()) {
                // Entries are quoted, so each one matches as literal text in any case, never as a
                // regex. A letter or digit at either end must not run on into a longer domain
                // ("badexample.com", "example.com.evil.net"), or the cut would break that apart.
                String before = Character.isLetterOrDigit(entry.charAt(0)) ? "(?<![\\p{L}\\p{N}-])" : "";
                String after = Character.isLetterOrDigit(entry.charAt(entry.length() - 1))
                        ? "(?![\\p{L}\\p{N}-]|\\.[\\p{L}\\p{N}])" : "";
                white.add(Pattern.compile(before + Pattern.quote(entry) + after, Pattern.CASE_INSENSITIVE));
            }
        }
        this.whitelist = List.copyOf(white);
        // Stays null when domain blocking is off or no usable ending is left. pruefe() tests for
        // that null.
        this.domain = domains ? bauDomain(yaml.getStringList("ads.endings"), log) : null;
    }

    /**
     * Baut das Domain-Muster aus schlichten Endungen (nur Buchstaben und Ziffern);
     * alles andere wird mit Warnung uebersprungen. {@code null}, wenn keine Endung bleibt.
     */
    private static Pattern bauDomain(List<String> endings, Logger log) {
        StringBuilder tlds = new StringBuilder();
        for (String raw : endings) {
            String tld = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            // Only single labels pass. An ending like "co.uk" is skipped because the dot is not a
            // letter or digit.
            if (tld.isEmpty() || !tld.chars().allMatch(Character::isLetterOrDigit)) {
                if (!tld.isEmpty()) {
                    log.warning("ads.endings: '" + raw + "' is not a plain domain ending"
                            + " (letters and digits only) - skipped.");
                }
                continue;
            }
            if (tlds.length() > 0) {
                tlds.append('|');
            }
            tlds.append(tld);
        }
        if (tlds.length() == 0) {
            log.warning("ads.block-domains is on but ads.endings is empty - no address will be found.");
            return null;
        }
        // Labels are 1 to 63 letters, digits or inner hyphens. The lookarounds stop a match from
        // starting or ending inside a longer word, so "example.community" does not match the
        // ending "com".
        return Pattern.compile(
                "(?<![\\p{L}\\p{N}.-])(?:[\\p{L}\\p{N}](?:[\\p{L}\\p{N}-]{0,61}[\\p{L}\\p{N}])?\\.)+(?:"
                        + tlds + ")(?![\\p{L}\\p{N}-])",
                Pattern.CASE_INSENSITIVE);
    }

    /** Ob der Werbefilter aktiv ist und ueberhaupt etwas finden kann. */
    boolean enabled() {
        // Reports false when only domains are on but no ending survived, because nothing could
        // ever be found.
        return enabled && (domain != null || ips);
    }

    /**
     * Findet die erste verbotene Adresse oder {@code null}.
     * Eine Adresse auf der Whitelist zaehlt nie.
     */
    String pruefe(String message) {
        if (!enabled()) {
            return null;
        }
        String text = message;
        for (Pattern ok : whitelist) {
            // A space instead of nothing, so the text on either side cannot join into a new
            // address.
            text = ok.matcher(text).replaceAll(" ");
        }
        if (domain != null) {
            Matcher hit = domain.matcher(text);
            if (hit.find()) {
                return hit.group();
            }
        }
        if (ips) {
            Matcher hit = IP.matcher(text);
            while (hit.find()) {
                if (istAdresse(hit)) {
                    return hit.group();
                }
            }
        }
        return null;
    }

    /** Prueft, ob alle vier Zahlen unter 256 bleiben. */
    private static boolean istAdresse(Matcher hit) {
        for (int i = 1; i <= 4; i++) {
            // Each group has at most three digits, so parseInt cannot overflow.
            if (Integer.parseInt(hit.group(i)) > 255) {
                return false;
            }
        }
        return true;
    }
}
