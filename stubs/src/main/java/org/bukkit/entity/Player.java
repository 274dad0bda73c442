// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.SoundCategory;

public interface Player extends Entity, OfflinePlayer {
    String getDisplayName();
    boolean canSee(Player player);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, String sound, float volume, float pitch);
    void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch);
    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
