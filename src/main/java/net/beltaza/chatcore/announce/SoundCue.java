package net.beltaza.chatcore.announce;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * A sound played to a player for an announcement.
 *
 * <p>The key is normalised and validated once, when the cue is built; an invalid
 * key is logged and muted. Empty or absent {@code sound:} means silence, and
 * {@link #silent()} keeps the call site from having to care.
 */
public final class SoundCue {

    /** Muted - the answer for an absent section and for an invalid key. */
    private static final SoundCue SILENT = new SoundCue(null, 1F, 1F);

    /** Null means silence; never empty. */
    private final String name;

    /**
     * Stored as given; no range check is made on volume or pitch.
     */
    private final float volume;
    private final float pitch;

    private SoundCue(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** Muted - for callers that already know there is nothing to play. */
    public static SoundCue silent() {
        return SILENT;
    }

    /**
     * Reads a {@code {sound, volume, pitch}} section, validating the key now
     * rather than when it is played.
     */
    public static SoundCue from(ConfigurationSection section, String entry, Logger log) {
        if (section == null) return SILENT;
        // Volume and pitch default to 1 when missing and are narrowed to float.
        return named(
                section.getString("sound", ""),
                (float) section.getDouble("volume", 1D),
                (float) section.getDouble("pitch", 1D),
                entry, log);
    }

    /** Builds a cue from a sound key, volume and pitch. */
    public static SoundCue named(String sound, float volume, float pitch, String entry, Logger log) {
        String key = normalise(sound);
        // Empty after trimming means silence, with no warning.
        if (key.isEmpty()) return SILENT;
        // Optional namespace, then a path; nothing else.
        if (!key.matches("[a-z0-9._-]+(:[a-z0-9._/-]+)?")) {
            // Logs the raw input, not the normalised key.
            log.warning(entry + ": '" + sound + "' is not a valid sound key - muted.");
            return SILENT;
        }
        return new SoundCue(key, volume, pitch);
    }

    /** Trims and lower-cases the key; a key with underscores but no dot gets dots instead. */
    private static String normalise(String sound) {
        if (sound == null) return "";
        String key = sound.trim();
        // "ENTITY_PLAYER_LEVELUP" becomes "entity.player.levelup"; a key that already has a dot
        // keeps its underscores, e.g. "block.note_block.bell".
        if (key.indexOf('.') < 0 && key.indexOf('_') >= 0) {
            key = key.replace('_', '.');
        }
        return key.toLowerCase(Locale.ROOT);
    }

    /** Whether this cue is silent. */
    public boolean silentCue() {
        return name == null;
    }

    /** Plays the sound at the player's own position; does nothing when silent. */
    public void play(Player player) {
        if (name == null || player == null) return;
        // The key is only pattern-checked; an unknown but well-formed key is still sent.
        player.playSound(player.getLocation(), name, volume, pitch);
    }
}
