package net.beltaza.chatcore.filter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.beltaza.chatcore.ChatCorePlugin;
import net.beltaza.chatcore.ChatModule;
import net.beltaza.chatcore.lib.platform.Scheduler;
import net.beltaza.chatcore.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * The chat filter: repeats, pace, caps, ads and bad words, plus /chatclear.
 */
public final class FilterModule extends ChatModule {

    private static final String[] GEHOERT_DEM_KAEUFER = {"words.list", "ads.whitelist", "ads.endings", "rate.exempt-commands"};

    public FilterModule(ChatCorePlugin plugin) {
        super(plugin, "chat-filter", "chat-filter.yml", "Chat filter", GEHOERT_DEM_KAEUFER);
    }

    private final ChatGuardPlaceholders placeholders = new ChatGuardPlaceholders(this);

    /** Swapped whole on reload, so readers always see one consistent set of settings. */
    private volatile Settings settings;
    private final Violations violations = new Violations();

    private ChatGuardListener chatListener;
    private CommandRate commandListener;

    @Override
    protected void start() {
        // Settings are loaded before anything else here, because the summary and the empty-list
        // notice below read them.
        settings = new Settings(config().yaml(), getLogger());

        chatListener = new ChatGuardListener(this);
        commandListener = new CommandRate(this);

        getServer().getPluginManager().registerEvents(chatListener, plugin());
        getServer().getPluginManager().registerEvents(commandListener, plugin());

        bind("chatclear", new ClearCommand(this));

        getLogger().info("Watching the chat: " + zusammenfassung()
                + (Scheduler.folia() ? " (Folia)" : "") + ".");

        // Tell the console once that an empty word list filters nothing yet.
        if (config().yaml().getBoolean("words.enabled", true) && settings().words.size() == 0) {
            getLogger().info("The word list is empty, so no word is filtered yet. Fill words.list in "
                    + file() + " and run /chatcore reload. Everything else above is already working.");
        }
    }

    @Override
    protected void stop() {
        // A listener is still null if start() never got as far as assigning it; null entries are
        // skipped.
        for (var listener : new Listener[]{chatListener, commandListener}) {
            if (listener != null) HandlerList.unregisterAll(listener);
        }
    }

    @Override
    public void reload() {
        // The file is re-read before Settings is rebuilt from it. Counts and listener state
        // gathered under the old settings are then dropped.
        reloadConfigFile();
        settings = new Settings(config().yaml(), getLogger());
        violations.reset();
        if (chatListener != null) chatListener.reset();
    }

    @Override
    public ChatModule.PlaceholderSource placeholders() {
        return placeholders;
    }

    @Override
    public String statusDetail() {
        Settings s = settings;
        String pattern = config().yaml().getString("messages.status", "");
        // An absent or empty status pattern falls back to the plain summary.
        if (pattern == null || pattern.isEmpty()) return zusammenfassung();
        return Text.apply(pattern, Map.of(
                "repeat", statusWord(s.repeatEnabled),
                "rate", statusWord(s.rateEnabled),
                "caps", statusWord(s.capsEnabled),
                "ads", statusWord(s.ads.enabled()),
                "words", statusWord(s.words.enabled()),
                "words-count", String.valueOf(s.words.size()),
                "notify", statusWord(s.notifyEnabled)));
    }

    // --- for the handlers ----------------------------------------------------

    Settings settings() { return settings; }

    /**
     * Prefix prepended, colour codes, placeholders. A key without text in {@code messages:} is simply
     * omitted - nothing is sent.
     */
    public void tell(CommandSender recipient, String key, Map<String, String> variables) {
        String line = line(key, variables);
        if (line != null) recipient.sendMessage(line);
    }

    public void tell(CommandSender recipient, String key) {
        tell(recipient, key, Map.of());
    }

    /** The message as a player would read it, or {@code null} for a key without text. */
    String line(String key, Map<String, String> variables) {
        String raw = config().yaml().getString("messages." + key, "");
        // An absent or empty text yields null, and callers send nothing.
        if (raw == null || raw.isEmpty()) return null;
        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are filled too.
        return Text.chat(Text.apply(config().yaml().getString("prefix", "") + raw, variables));
    }

    Violations violations() { return violations; }

    /** Milliseconds until the player may chat again, or zero when no listener is running. */
    long paceLeft(UUID player) {
        ChatGuardListener chat = chatListener;
        return chat == null ? 0 : chat.paceLeft(player, System.currentTimeMillis());
    }

    private String zusammenfassung() {
        Settings s = settings;
        StringBuilder out = new StringBuilder();
        an(out, s.repeatEnabled, "repeats");
        an(out, s.rateEnabled, "pace");
        an(out, s.capsEnabled, "caps");
        an(out, s.ads.enabled(), "ads");
        an(out, s.words.enabled(), "words (" + s.words.size() + ")");
        // The order is fixed. With only caps and words on and 12 words, the result is "caps, words
        // (12)".
        return out.length() == 0 ? "nothing - every check is off" : out.toString();
    }

    private static void an(StringBuilder sb, boolean on, String what) {
        if (!on) return;
        if (sb.length() > 0) sb.append(", ");
        sb.append(what);
    }

    /**
     * Every hold ends here - cancel, show the reason with the deny sound, count it against the player.
     */
    void refuse(AsyncPlayerChatEvent event, Player player, String messageKey, Map<String, String> variables,
                String reasonKey, String message) {
        // The event is cancelled first, so the message stays held even if warning or counting
        // throws.
        event.setCancelled(true);
        warn(player, messageKey, variables, "deny");
        violation(player, reasonKey, message);
    }

    /**
     * Sends the message for {@code messageKey} and plays {@code sound} on the player's own thread.
     * Does nothing when there is neither text nor sound.
     */
    void warn(Player player, String messageKey, Map<String, String> variables, String sound) {
        // The text is built on the calling thread. The scheduled task only sends it.
        String line = line(messageKey, variables);
        boolean hasSound = sound != null && !sound.isEmpty();
        if (line == null && !hasSound) return;
        Scheduler.atEntity(plugin(), player, () -> {
            // The player may have left before the task runs.
            if (!player.isOnline()) return;
            if (line != null) player.sendMessage(line);
            if (hasSound) cue(player, sound);
        });
    }

    /**
     * Count, decide, and - if the threshold is reached and the cooldown allows it - warn the
     * staff and optionally the console.
     */
    void violation(Player player, String reasonKey, String message) {
        Settings s = settings;
        // With notify off, rejections are not counted at all.
        if (!s.notifyEnabled) return;

        int warnAt = violations.note(player.getUniqueId(), System.currentTimeMillis(),
                s.notifyAfter, s.notifyWindowMillis, s.notifyCooldownMillis);
        if (warnAt <= 0) return;

        // A reason without text under reasons: falls back to the raw key.
        String reason = config().yaml().getString("reasons." + reasonKey, reasonKey);
        String notice = line("staff-notice", Map.of(
                "player", player.getName(),
                "count", String.valueOf(warnAt),
                "reason", reason == null ? reasonKey : reason,
                "message", s.notifyIncludeMessage ? message : ""));
        if (notice == null) return;

        if (s.notifyLogToConsole) getLogger().warning(Text.strip(notice));
        // An empty notify permission means only the console, if enabled, gets the notice.
        if (s.permNotify.isEmpty()) return;

        UUID self = player.getUniqueId();
        // The offender is never shown their own notice, even with the notify permission.
        send(notice, "notify", p -> !p.getUniqueId().equals(self) && p.hasPermission(s.permNotify));
    }

    /**
     * /chatclear. Writes {@code clear.lines} blank lines to every player - Minecraft has no real chat
     * clear. The clearer gets the "cleared" message, everyone else the announcement.
     */
    void wipe(CommandSender performer) {
        Settings s = settings;
        // clearLines is clamped to 1..300, so the blank screen is never empty.
        String[] screen = new String[s.clearLines];
        Arrays.fill(screen, " ");

        String who = performer instanceof Player p
                ? p.getName()
                : config().yaml().getString("console-name", "Console");
        String announcement = s.clearAnnounce ? line("chat-cleared", Map.of("player", who)) : null;
        String clearerLine = line("cleared", Map.of());
        // With an empty notify permission nobody is spared, even when keep-for-staff is on.
        boolean spareStaff = s.clearKeepForStaff && !s.permNotify.isEmpty();
        String permission = s.permNotify;
        // A console performer has no UUID, so every player gets the announcement.
        UUID self = performer instanceof Player p ? p.getUniqueId() : null;

        Scheduler.global(plugin(), () -> {
            // Players are snapshotted on the global thread. Exemption is decided there, while each
            // send runs on that player's own thread.
            for (Player p : List.copyOf(Bukkit.getOnlinePlayers())) {
                boolean exempt = spareStaff && p.hasPermission(permission);
                boolean theClearer = self != null && self.equals(p.getUniqueId());
                Scheduler.atEntity(plugin(), p, () -> {
                    if (!p.isOnline()) return;
                    if (!exempt) p.sendMessage(screen);

                    // Exempt staff keep their chat but still get the message and the sound. The
                    // clearer gets "cleared" instead of the announcement.
                    String msg = theClearer ? clearerLine : announcement;
                    if (msg != null) p.sendMessage(msg);
                    cue(p, "cleared");
                });
            }
        });
    }

    /**
     * Finds the audience once on the global thread, then messages each recipient on their own thread.
     */
    private void send(String message, String soundKey, Predicate<Player> audience) {
        Scheduler.global(plugin(), () -> {
            for (Player p : List.copyOf(Bukkit.getOnlinePlayers())) {
                if (!audience.test(p)) continue;
                Scheduler.atEntity(plugin(), p, () -> {
                    if (!p.isOnline()) return;
                    p.sendMessage(message);
                    cue(p, soundKey);
                });
            }
        });
    }

    void cue(Player player, String key) {
        settings.sounds.play(player, key);
    }

    /** A null or empty node is granted to everyone. */
    boolean has(CommandSender sender, String node) {
        return node == null || node.isEmpty() || sender.hasPermission(node);
    }

    boolean require(CommandSender sender, String node) {
        if (has(sender, node)) return true;
        tell(sender, "no-permission");
        return false;
    }

    String statusWord(boolean on) {
        Settings s = settings;
        return on ? s.statusActive : s.statusInactive;
    }

    /** Commands missing from plugin.yml are logged as an error instead of being silently skipped. */
    private void bind(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        // A tab completer is set only when the executor also implements TabCompleter.
        if (executor instanceof TabCompleter completer) command.setTabCompleter(completer);
    }
}
