package net.beltaza.chatcore.welcome;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * A resolved sound: an immutable sound key, a volume and a pitch.
 *
 * <p>Sounds are played by name through
 * {@code Player#playSound(Location, String, float, float)}, never through
 * {@link org.bukkit.Sound}. The key is validated once, at load, and a cue that
 * does not parse plays nothing, with one warning.
 */
public final class SoundCue {

    /**
     * A null name marks silence. This one instance is shared by every silent cue.
     */
    private static final SoundCue SILENT = new SoundCue(null, 1f, 1f);

    private final String name;
    private final float volume;
    private final float pitch;

    private SoundCue(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** A cue that plays nothing - also what a cue that failed validation becomes. */
    public static SoundCue silent() {
        return SILENT;
    }

    /**
     * Resolve a cue from a {@code sound} section. A {@code null} section is no
     * sound at all, not an error.
     *
     * @param path the config path, for the warning a bad key produces
     */
    public static SoundCue from(ConfigurationSection section, String path, Logger log) {
        if (section == null) return SILENT;
        String raw = section.getString("sound", "");
        // Volume and pitch are read as doubles, default to 1.0, and are narrowed to float.
        return named(raw, (float) section.getDouble("volume", 1.0), (float) section.getDouble("pitch", 1.0), path, log);
    }

    /**
     * This cue with a different sound - what a rank's {@code sound} override does.
     * Validated the same way, so a bad override only mutes the sound.
     */
    public SoundCue renamed(String raw, String path, Logger log) {
        // This cue's volume and pitch carry over. On a silent cue those are 1 and 1.
        return named(raw, volume, pitch, path, log);
    }

    /**
     * Build a cue from a raw sound string.
     *
     * <p>Enum-style names ({@code ENTITY_PLAYER_LEVELUP}) are rewritten to dotted
     * keys rather than rejected, but only when they contain no dot at all.
     */
    public static SoundCue named(String raw, float volume, float pitch, String path, Logger log) {
        String key = normalise(raw);
        // A blank or null key is silent with no warning.
        if (key.isEmpty()) return SILENT;

        // The key is matched after lowercasing, so uppercase input passes. Only the part after a
        // colon may contain '/'. The warning repeats on every call with a bad key.
        if (!key.matches("[a-z0-9._-]+(:[a-z0-9._/-]+)?")) {
            log.warning(path + ": '" + raw + "' is not a valid sound key - muted.");
            return SILENT;
        }
        return new SoundCue(key, volume, pitch);
    }

    private static String normalise(String raw) {
        if (raw == null) return "";
        String key = raw.trim();
        // `ENTITY_PLAYER_LEVELUP` becomes `entity.player.levelup`. A key that already has a dot
        // keeps its underscores, as in `block.note_block.bell`.
        if (key.indexOf('.') < 0 && key.indexOf('_') >= 0) {
            key = key.replace('_', '.');
        }
        // `Locale.ROOT` keeps the lowercasing free of locale rules such as the Turkish dotless i.
        return key.toLowerCase(Locale.ROOT);
    }

    /** Whether this cue plays nothing. */
    public boolean silentCue() {
        return name == null;
    }

    /** Play the cue, or nothing when it is silence. */
    public void play(Player player) {
        if (name == null || player == null) return;
        // The cue plays at the player's own location and only for that player.
        player.playSound(player.getLocation(), name, volume, pitch);
    }
}
