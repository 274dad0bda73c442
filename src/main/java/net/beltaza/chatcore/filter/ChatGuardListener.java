package net.beltaza.chatcore.filter;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class ChatGuardListener implements Listener {

    /** Was der Spieler zuletzt geschrieben hat, und wann. */
    private record Letzte(String text, long at) {}

    private final FilterModule plugin;
    /**
     * Concurrent map, because async chat events and quit events can run on different threads.
     */
    private final Map<UUID, Letzte> letzte = new ConcurrentHashMap<>();

    /**
     * Laengere Texte werden vor dem Aehnlichkeitsvergleich auf diese Laenge gekuerzt,
     * weil die Distanzrechnung quadratisch mit der Laenge waechst.
     */
    private static final int MAX_VERGLEICH = 256;

    ChatGuardListener(FilterModule plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs these checks before other listeners. Events that are already cancelled
     * are skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings settings = plugin.settings();
        Player player = event.getPlayer();
        if (!settings.permBypass.isEmpty() && player.hasPermission(settings.permBypass)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        String text = event.getMessage();
        long now = System.currentTimeMillis();
        // Read once. The checks below run in a fixed order: pace, repeat, caps, ads, then words.
        Letzte letzte = this.letzte.get(uuid);

        // 0) Tempo
        if (settings.rateEnabled && settings.rateChatMillis > 0 && letzte != null) {
            // Example: last message at 10000, pace 3000, now 11500. That leaves 1500 ms, shown as
            // "2" seconds.
            long left = letzte.at() + settings.rateChatMillis - now;
            if (left > 0) {
                plugin.refuse(event, player, "rate-chat", Map.of("seconds", sekunden(left)), "rate", text);
                return;
            }
        }

        // 1) Wiederholungen
        if (settings.repeatEnabled && letzte != null
                && (settings.repeatRememberMillis == 0 || now - letzte.at() <= settings.repeatRememberMillis)
                && aehnlich(letzte.text(), text, settings.repeatSimilarityPercent, settings.repeatIgnoreCase)) {
            plugin.refuse(event, player, "repeat-blocked", Map.of(), "repeat", text);
            return;
        }

        // 2) GROSSSCHREIBUNG
        if (settings.capsEnabled && schreit(text, settings)) {
            if (!settings.capsLowercase) {
                plugin.refuse(event, player, "caps-blocked", Map.of(), "caps", text);
                return;
            }
            // Lowered before the ad and word checks, so those checks and the stored last message
            // see the lowered text.
            text = text.toLowerCase(Locale.ROOT);
            event.setMessage(text);
            plugin.warn(player, "caps-lowered", Map.of(), "");
        }

        // 3) Werbung und Links
        String address = settings.ads.pruefe(text);
        if (address != null) {
            plugin.refuse(event, player, "ads-blocked", Map.of("address", address), "ads", text);
            return;
        }

        // 4) Schimpfworte
        WordFilter.Treffer treffer = settings.words.pruefe(text);
        if (treffer != null) {
            if (settings.words.logs()) {
                plugin.getLogger().info("Word filter: " + player.getName() + " -> " + text);
            }
            Map<String, String> repl = Map.of("word", treffer.word());
            if (!settings.words.masks()) {
                plugin.refuse(event, player, "words-blocked", repl, "words", text);
                return;
            }
            // Nur die Worte maskieren, die Nachricht geht durch - zaehlt aber trotzdem als Verstoss.
            text = treffer.cleaned();
            event.setMessage(text);
            plugin.warn(player, "words-masked", repl, "deny");
            plugin.violation(player, "words", text);
        }

        // Erlaubt - und das zaehlt nun als die letzte Nachricht
        this.letzte.put(uuid, new Letzte(text, now));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Leaving clears the pace and repeat memory, so a player who rejoins starts fresh.
        letzte.remove(uuid);
        plugin.violations().forget(uuid);
    }

    /** Vergisst alle zuletzt gemerkten Nachrichten. */
    void reset() {
        letzte.clear();
    }

    /**
     * Wie lange dieser Spieler noch warten muss, bis er wieder schreiben darf.
     *
     * @param uuid     Spieler
     * @param now      aktuelle Zeit in ms
     * @return verbleibende Wartezeit in ms (0 wenn keine aktive Pause)
     */
    long paceLeft(UUID uuid, long now) {
        Settings settings = plugin.settings();
        if (!settings.rateEnabled || settings.rateChatMillis <= 0) {
            return 0L;
        }
        Letzte letzte = this.letzte.get(uuid);
        return letzte == null ? 0L : Math.max(0L, letzte.at() + settings.rateChatMillis - now);
    }

    /**
     * Die Grossschreibungs-Sperre. Eine Nachricht schreit, wenn sie mindestens
     * {@code capsMinLength} Zeichen lang ist und der Anteil grosser Buchstaben
     * an allen Buchstaben mindestens {@code capsPercent} Prozent betraegt.
     *
     * <p>Nur Buchstaben zaehlen; Satzzeichen, Ziffern und Leerzeichen nicht.
     *
     * @param text     Nachricht
     * @return {@code true} wenn sie schreit
     */
    private static boolean schreit(String text, Settings settings) {
        // The minimum length counts every character, not only letters.
        if (text.length() < settings.capsMinLength) {
            return false;
        }
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) {
                    upper++;
                }
            }
        }
        // Integer division rounds down: 2 of 3 letters gives 66, so it fails at 67 %. Text with no
        // letters never shouts, which also avoids dividing by zero.
        return letters > 0 && upper * 100 / letters >= settings.capsPercent;
    }

    /**
     * Ist {@code current} eine Abwandlung von {@code previous}?
     *
     * <p>Beide Texte werden zuerst auf {@value #MAX_VERGLEICH} Zeichen gekuerzt,
     * danach zaehlt die Levenshtein-Distanz im Verhaeltnis zur laengeren Laenge.
     *
     * @param previous letzte erlaubte Nachricht
     * @param current  neue Nachricht
     * @param threshold Aehnlichkeit in Prozent, ab der es schon Wiederholungen sind
     * @param ignoreCase Gross und klein als dieselben Buchstaben zählen?
     * @return {@code true} wenn das nur eine Wiederholung ist.
     */
    static boolean aehnlich(String previous, String current, int threshold, boolean ignoreCase) {
        String a = ignoreCase ? previous.toLowerCase(Locale.ROOT) : previous;
        String b = ignoreCase ? current.toLowerCase(Locale.ROOT) : current;
        // Checked before the threshold, so equal texts count as repeats even at 100.
        if (a.equals(b)) {
            return true;
        }
        if (threshold >= 100) {
            // 100 = "erst ab Voll-Treffer", und das ist mit Ungleichem nicht zu schaffen
            return false;
        }
        // Texts that differ only after 256 characters get distance 0 and count as repeats.
        if (a.length() > MAX_VERGLEICH) {
            a = a.substring(0, MAX_VERGLEICH);
        }
        if (b.length() > MAX_VERGLEICH) {
            b = b.substring(0, MAX_VERGLEICH);
        }
        int longest = Math.max(a.length(), b.length());
        if (longest == 0) {
            return true;
        }
        // Billiger Vorfilter: liegen die Laengen schon weit auseinander, kann die
        // Distanz gar nicht mehr klein genug werden
        int best = longest - Math.abs(a.length() - b.length());
        if (best * 100 / longest < threshold) {
            return false;
        }
        // Example: "hello" and "hallo" have distance 1, so (5 - 1) * 100 / 5 = 80.
        return (longest - distanz(a, b)) * 100 / longest >= threshold;
    }

    /** Levenshtein-Distanz mit zwei Zeilen statt der ganzen Tabelle. */
    private static int distanz(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j < prev.length; j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            char ca = a.charAt(i - 1);
            for (int j = 1; j < curr.length; j++) {
                int substituieren = ca == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1),
                        prev[j - 1] + substituieren);
            }
            int[] swap = prev;
            prev = curr;
            curr = swap;
        }
        // After the last swap, prev holds the final row. If a is empty, the result is b's length.
        return prev[b.length()];
    }

    /** Wartezeit als ganze Sekunden - aufgerundet, mindestens 1. */
    static String sekunden(long millis) {
        // Example: 1500 ms gives "2", and 1 ms gives "1". Zero or less still shows "1".
        return String.valueOf(Math.max(1L, (millis + 999L) / 1000L));
    }
}
