package net.beltaza.chatcore.msg;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.chatcore.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Highlights the names of online players in public chat and pings the players named. */
final class ChatMentions implements Listener {

    private final MsgModule plugin;
    private final MsgStore store;
    /** When each sender last pinged someone - chat events arrive on many threads. */
    private final Map<UUID, Long> lastPing = new ConcurrentHashMap<>();

    ChatMentions(MsgModule plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /** HIGHEST: after {@link ChatIgnoreListener} and the chat toggle, so the recipients are final. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings s = plugin.settings();
        if (!s.mentionsEnabled) return;
        Player sender = event.getPlayer();
        if (!plugin.allowed(sender, s.permMention)) return;

        // Only players the sender can see, so a highlight never gives a vanished player away.
        Map<String, Player> online = new HashMap<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player != sender && sender.canSee(player)) online.put(player.getName(), player);
        }
        String format = event.getFormat();
        int cut = format.indexOf("%2$s");
        MentionMatcher.Result result = MentionMatcher.find(event.getMessage(), cut < 0 ? "" : format.substring(0, cut),
                online.keySet(), s.mentionRules, s.mentionFormat, s.mentionFormatPlain);
        if (result == null) return;
        event.setMessage(result.text());

        // The cooldown only holds back pings; the highlight stays.
        long now = System.currentTimeMillis();
        Long last = lastPing.get(sender.getUniqueId());
        if (last != null && now - last < s.mentionCooldownMillis) return;
        int pings = 0;
        for (String name : result.names()) {
            if (pings >= s.mentionMaxPings) break;
            Player target = online.get(name);
            if (store.mentionsOff(target.getUniqueId()) || store.ignores(target.getUniqueId(), sender.getUniqueId())
                    || !event.getRecipients().contains(target)) continue;
            pings++;
            // Sounds are played on the player's own thread, which Folia requires.
            Scheduler.atEntity(plugin.plugin(), target, () -> {
                s.sounds.play(target, "mention");
                // A chat line outlasts the sound, so a player who was away still sees who called.
                if (s.mentionAfkNotice) plugin.say(target, "mentioned-you", Map.of("player", sender.getName()));
            });
        }
        if (pings > 0) lastPing.put(sender.getUniqueId(), now);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastPing.remove(event.getPlayer().getUniqueId());
    }
}
