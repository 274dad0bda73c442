/*
 * Turns a config section of sound lines into cues stored by key and plays them to players. read
 * walks the section's direct keys, and parse splits each line into name, volume, pitch and
 * category, applying defaults and clamps. Lines that fail to parse are logged and left out. play
 * looks a key up and sends the cue only to Player recipients. The cue map is filled once before
 * construction and is not changed afterwards.
 */
package net.beltaza.chatcore.lib.sound;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class Sounds {

    private record Cue(String key, float volume, float pitch, SoundCategory category) {
    }

    private final Map<String, Cue> cues;

    private Sounds(Map<String, Cue> cues) {
        this.cues = cues;
    }

    /** For modules without a logger at hand: bad lines are warned about in the server log. */
    public Sounds(ConfigurationSection section) {
        // Delegates to read with the server logger and keeps only the map from the resulting
        // instance.
        this(read(section, Bukkit.getLogger()).cues);
    }

    /**
     * Reads the {@code sounds:} section. Blank entries are skipped and invalid lines are logged and left silent.
     */
    public static Sounds read(ConfigurationSection section, Logger logger) {
        Map<String, Cue> cues = new HashMap<>();
        if (section == null) {
            return new Sounds(cues);
        }
        for (String key : section.getKeys(false)) {
            String line = section.getString(key, "");
            // Keys whose value is empty or only whitespace are skipped without any warning, unlike
            // lines that fail to parse.
            if (line == null || line.isBlank()) {
                continue;
            }
            Cue cue = parse(line.trim(), key, logger);
            if (cue != null) {
                cues.put(key, cue);
            }
        }
        return new Sounds(cues);
    }

    private static Cue parse(String line, String key, Logger logger) {
        // Splits on runs of whitespace. For example, "name 0.5 0.2 players" gives volume 0.5,
        // pitch 0.2 raised to 0.5, and category PLAYERS. Any parts after the fourth are ignored.
        String[] parts = line.split("\\s+");
        try {
            String name = parts[0];
            // Volume has a floor of 0 but no upper bound, while pitch is held between 0.5 and 2. A
            // missing volume or pitch defaults to 1.
            float volume = parts.length > 1 ? Math.max(0f, Float.parseFloat(parts[1])) : 1f;
            float pitch = parts.length > 2 ? Math.min(2f, Math.max(0.5f, Float.parseFloat(parts[2]))) : 1f;
            SoundCategory category = parts.length > 3
                    ? SoundCategory.valueOf(parts[3].toUpperCase(Locale.ROOT))
                    : SoundCategory.MASTER;
            return new Cue(name, volume, pitch, category);
        } catch (Exception error) {
            logger.warning("sounds." + key + ": '" + line + "' is not a valid sound line ("
                    + error.getMessage() + ") - this sound stays silent.");
            return null;
        }
    }

    /** Plays the given cue to a recipient if it is a player. */
    public void play(CommandSender recipient, String key) {
        if (!(recipient instanceof Player player)) {
            return;
        }
        // Unknown keys and keys whose lines were dropped both come back null here and play
        // nothing.
        Cue cue = cues.get(key);
        if (cue != null) {
            player.playSound(player, cue.key(), cue.category(), cue.volume(), cue.pitch());
        }
    }
}
