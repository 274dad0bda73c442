package net.beltaza.chatcore.welcome;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;

/**
 * Join and quit handling, plus the advancement gamerule on world load.
 *
 * <p>The vanilla join and quit messages are removed when configured to be
 * hidden, or when the player is vanished.
 */
public final class WelcomeListener implements Listener {

    private final WelcomeModule plugin;

    public WelcomeListener(WelcomeModule plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower priorities, so clearing the message overrides what they set.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent e) {
        boolean hideVanilla = plugin.hideVanilla();
        if (hideVanilla || WelcomeModule.vanished(e.getPlayer())) {
            // A vanished player's join line is always removed, even when vanilla lines are shown.
            e.setJoinMessage(null);
        }
        // The hide-vanilla setting is passed on, not whether the player is vanished.
        plugin.arrived(e.getPlayer(), hideVanilla);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onQuit(PlayerQuitEvent e) {
        if (plugin.hideVanilla() || WelcomeModule.vanished(e.getPlayer())) {
            e.setQuitMessage(null);
        }
        plugin.left(e.getPlayer());
    }

    /**
     * The advancement toggle, applied to each world as it loads. Any mode other
     * than {@code hide} or {@code show} leaves the world alone.
     */
    @EventHandler
    public void onWorldLoad(WorldLoadEvent e) {
        // The mode must match exactly, in lowercase. Anything else leaves the world alone.
        String mode = plugin.advancementMode();
        if (mode.equals("hide") || mode.equals("show")) {
            plugin.applyAdvancementRule(e.getWorld(), mode.equals("show"));
        }
    }
}
