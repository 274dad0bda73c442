package net.beltaza.chatcore.msg;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.chatcore.lib.text.Text;
import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Delivers private messages and keeps the conversation state: reply targets, cooldowns, unread
 * counts and last partners. Only the store's data outlives a restart; this state does not.
 */
public final class MessageService implements Listener {

    /** Stands for the console (and any other non-player sender) in the per-sender maps. */
    private static final UUID CONSOLE = new UUID(0L, 0L);

    /** Whom {@code /r} answers: a player's uuid or {@link #CONSOLE}, the name shown, and since when. */
    record ReplyTarget(UUID id, String name, long at) {}

    private final MsgModule plugin;
    private final MsgStore store;

    /** Concurrent maps, because on Folia commands of different players run on different threads. */
    private final Map<UUID, ReplyTarget> targets = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSent = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> unread = new ConcurrentHashMap<>();
    private final Map<UUID, String> partners = new ConcurrentHashMap<>();

    MessageService(MsgModule plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /** Runs every check in order and, when all pass, delivers the message. */
    void send(CommandSender from, CommandSender to, String message) {
        Settings s = plugin.settings();
        UUID fromId = idOf(from);
        UUID toId = idOf(to);
        if (fromId.equals(toId) && !s.allowSelfMessage) {
            plugin.deny(from, "cannot-message-self");
            return;
        }

        long now = System.currentTimeMillis();
        if (s.cooldownMillis > 0 && !bypass(from, s.permBypassCooldown)) {
            Long last = lastSent.get(fromId);
            if (last != null && now - last < s.cooldownMillis) {
                // Rounded up, so the last partial second still shows as 1.
                long left = last + s.cooldownMillis - now;
                plugin.deny(from, "cooldown", Map.of("seconds", String.valueOf((left + 999) / 1000)));
                return;
            }
        }

        // A max-length of 0 means no limit.
        if (s.maxLength > 0 && message.length() > s.maxLength) {
            if (!s.cutInsteadOfRefusing) {
                plugin.deny(from, "message-too-long", Map.of("max", String.valueOf(s.maxLength)));
                return;
            }
            message = message.substring(0, s.maxLength);
        }

        String toName = name(to, s);
        Map<String, String> who = Map.of("player", stripCodes(toName));
        // A fake delivery shows the sender the normal confirmation but reaches nobody, so the
        // sender cannot tell that the receiver turned messages off or ignores them.
        boolean fake = false;
        if (s.toggleEnabled && !bypass(from, s.permBypassToggle)) {
            if (s.toggleBlocksSending && store.messagesBlocked(fromId)) {
                plugin.deny(from, "sending-disabled");
                return;
            }
            if (store.messagesBlocked(toId)) {
                if (s.toggleInformSender) {
                    plugin.deny(from, "target-messages-disabled", who);
                    return;
                }
                fake = true;
            }
        }
        if (s.ignoreEnabled) {
            if (s.ignoreBlocksSendingToIgnored && store.ignores(fromId, toId)) {
                plugin.deny(from, "you-ignore-target", who);
                return;
            }
            if (store.ignores(toId, fromId) && !bypass(from, s.permBypassIgnore)) {
                if (!s.ignoreFakeConfirmation) {
                    plugin.deny(from, "target-ignores-you", who);
                    return;
                }
                fake = true;
            }
        }

        // Codes are stripped before the picked colour goes in front, so the pick itself survives.
        if (!s.colorsEnabled || !plugin.allowed(from, s.permColors)) message = stripCodes(message);
        String picked = s.colorsEnabled ? store.color(fromId) : null;
        if (picked != null) message = farbe(picked) + message;

        String fromName = name(from, s);
        Map<String, String> values = Map.of("sender", fromName, "receiver", toName, "message", message);

        // The sender's side - also for a fake delivery, which must look like a real one.
        if (!s.formatToSender.isEmpty()) from.sendMessage(Text.chat(Text.apply(s.formatToSender, values)));
        s.sounds.play(from, "send");
        lastSent.put(fromId, now);
        unread.remove(fromId);
        partners.put(fromId, toName);
        if (s.replyAfterSending) targets.put(fromId, new ReplyTarget(toId, toName, now));
        if (fake) return;

        if (!s.formatToReceiver.isEmpty()) {
            String line = Text.apply(s.formatToReceiver, values);
            if (to instanceof Player player && !(s.receiverHover.isEmpty() && s.receiverClick.isEmpty())) {
                // The click runs a command, so it gets the plain names even with display names on.
                String click = Text.apply(s.receiverClick, Map.of("sender", plain(from, s), "receiver", plain(to, s)));
                Text.sendClickable(player, line, click, Text.apply(s.receiverHover, values));
            } else {
                to.sendMessage(Text.chat(line));
            }
        }
        if (to instanceof Player player && !s.receiverActionBar.isEmpty()) {
            Text.actionBar(player, Text.apply(s.receiverActionBar, values));
        }
        s.sounds.play(to, "receive");
        unread.merge(toId, 1, Integer::sum);
        partners.put(toId, fromName);
        if (s.replyAfterReceiving) targets.put(toId, new ReplyTarget(fromId, fromName, now));

        if (s.spyEnabled && !s.formatSpy.isEmpty()) {
            String copy = Text.chat(Text.apply(s.formatSpy, values));
            for (Player spy : plugin.getServer().getOnlinePlayers()) {
                // The node is checked again, so a spy who lost it stops reading along.
                if (!store.spying(spy.getUniqueId()) || !plugin.allowed(spy, s.permSpy)) continue;
                if (s.spySkipOwn && (spy == from || spy == to)) continue;
                spy.sendMessage(copy);
            }
        }
        if (s.logToConsole) {
            plugin.getLogger().info(plain(from, s) + " -> " + plain(to, s) + ": " + stripCodes(message));
        }
    }

    /** The sender's current reply target, or null when there is none or it expired. */
    ReplyTarget replyTarget(CommandSender sender) {
        UUID id = idOf(sender);
        ReplyTarget target = targets.get(id);
        long expire = plugin.settings().replyExpireMillis;
        if (target != null && expire > 0 && System.currentTimeMillis() - target.at() > expire) {
            targets.remove(id, target);
            return null;
        }
        return target;
    }

    /** The online player or the console behind a reply target; null when gone or hidden from the sender. */
    CommandSender resolve(ReplyTarget target, CommandSender sender) {
        if (target.id().equals(CONSOLE)) {
            return plugin.settings().allowConsole ? plugin.getServer().getConsoleSender() : null;
        }
        Player player = plugin.getServer().getPlayer(target.id());
        // A vanished partner counts as gone, like in the /msg lookup.
        if (player == null || sender instanceof Player self && !self.canSee(player)) return null;
        return player;
    }

    static String stripCodes(String text) {
        return Text.strip(text);
    }

    /** Private messages received since the player last sent one. */
    int unreadCount(UUID id) {
        return unread.getOrDefault(id, 0);
    }

    /** The name of the last conversation partner, "" when none. */
    String lastPartnerName(UUID id) {
        return partners.getOrDefault(id, "");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Through this cache /ignore finds players who are offline later.
        Player player = event.getPlayer();
        store.rememberName(player.getUniqueId(), player.getName());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        lastSent.remove(id);
        if (plugin.settings().replyClearOnQuit) targets.remove(id);
    }

    private static UUID idOf(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE;
    }

    /** The name shown in formats: the display name when configured. */
    private static String name(CommandSender sender, Settings s) {
        return s.useDisplayNames && sender instanceof Player player ? player.getDisplayName() : plain(sender, s);
    }

    private static String plain(CommandSender sender, Settings s) {
        return sender instanceof Player player ? player.getName() : s.consoleName;
    }

    /** Bypass nodes grant something, so unlike allowed() an empty node grants it to nobody. */
    private static boolean bypass(CommandSender sender, String node) {
        return !node.isEmpty() && sender.hasPermission(node);
    }

    /** A picked colour as codes: a name ("red") or hex ("#ff8800"), else taken as & codes ("&c"). */
    private static String farbe(String picked) {
        try {
            return ChatColor.of(picked).toString();
        } catch (IllegalArgumentException exception) {
            return picked;
        }
    }
}
