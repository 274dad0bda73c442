// Stand-in of a Minecraft server (none is served by any registry we reach), for running the plugin here.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

/** One online player, from join to quit: everything it is sent is printed as what it sees. */
final class Human implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    volatile boolean op;
    private volatile boolean online = true;
    volatile World world;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final Map<String, Boolean> metadata;

    Human(StandInServer server, String name, boolean op, boolean playedBefore, World world) {
        this.server = server;
        this.name = name;
        this.id = StandInServer.offlineId(name);
        this.op = op;
        this.playedBefore = playedBefore;
        this.world = world;
        this.metadata = server.metadata(name);
    }

    void quit() { online = false; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public World getWorld() { return world; }
    /**
     * Every call gives the same point (0, 64, 0) in the current world, unlike a real server, which
     * gives the player's actual position.
     */
    @Override public Location getLocation() { return new Location(world, 0, 64, 0); }
    @Override public String getDisplayName() { return name; }
    /**
     * This always answers true, unlike Bukkit, where a player hidden with hidePlayer is not seen.
     */
    @Override public boolean canSee(Player player) { return true; }
    @Override public boolean isPermissionSet(String node) { return permissions.containsKey(node.toLowerCase(Locale.ROOT)); }
    @Override public boolean hasPermission(String node) { return server.permits(op, permissions, node); }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        Boolean value = metadata.get(key);
        return value == null ? List.of() : List.of(new MetadataValue() {
            @Override public boolean asBoolean() { return value; }
        });
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.show(name, null, message);
        }
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (online) {
            server.show(name, "title", (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
        }
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        if (online) {
            server.show(name, "sound", sound + " " + volume + " " + pitch);
        }
    }

    /**
     * The category is ignored here, and the sound plays at the entity's location, unlike Bukkit,
     * which plays it in the given category.
     */
    @Override
    public void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch) {
        playSound(entity.getLocation(), sound, volume, pitch);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                sendMessage(ChatMessageType.CHAT, components);
            }

            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                if (online) {
                    server.show(name, position == ChatMessageType.ACTION_BAR ? "actionbar" : null,
                            StandInServer.render(components));
                }
            }
        };
    }

    /** What getOfflinePlayers() and getOfflinePlayer() answer for a name that is not online. */
    record Known(StandInServer server, String name, UUID id) implements OfflinePlayer {
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isOnline() { return server.getPlayer(id) != null; }
        @Override public boolean hasPlayedBefore() { return server.known.contains(name); }
        @Override public Player getPlayer() { return server.getPlayer(id); }
    }
}
