package net.beltaza.chatcore.announce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.beltaza.chatcore.ChatCorePlugin;
import net.beltaza.chatcore.ChatModule;
import net.beltaza.chatcore.lib.platform.Scheduler;
import net.beltaza.chatcore.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * Timed broadcasts. Groups march through their announcements on fixed intervals,
 * sequential or random; an {@code /broadcast} goes to every player at once. Every channel
 * of an announcement is per-player work, so delivery is always dispatched onto the
 * player's own region.
 */
public final class AnnounceModule extends ChatModule implements Listener {

    private volatile List<AnnounceGroup> groups = List.of();

    /** Live ticker per group id - {@code /reload} rebuilds them all by name. */
    private final Map<String, Scheduler.Task> tickers = new ConcurrentHashMap<>();

    /** One bossbar per player, so a fresh broadcast replaces the old bar instead of stacking. */
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();

    /** The {@code instant} block - what {@code /broadcast} sends - parsed once at load. */
    private volatile Announcement instant;

    private volatile boolean enabled;

    private volatile String livePrefix = "";

    private volatile boolean logToConsole;

    /**
     * Whether announcements go through PlaceholderAPI. Volatile: {@code /reload} flips it
     * against a ticker live on another region.
     */
    private volatile boolean papiText;

    // announcements target every player - so the strict default means ops too
    private boolean strictPermissions = true;

    private int feedbackDelayTicks = 20;

    private String usePermission = "";

    private String adminPermission = "";

    private SoundCue errorSound = SoundCue.silent();

    private TimeText timeText = new TimeText(null);

    private volatile boolean warnedPapi;

    /** Everything a broadcast can show about itself - group, announcement, online count. */
    private final BroadcastPlaceholders placeholders = new BroadcastPlaceholders(this);

    /** The registry aliases - what they point at is pinned at {@link #start()}. */
    private CommandAliases aliases;

    public AnnounceModule(ChatCorePlugin plugin) {
        super(plugin, "announcements", "announcements.yml", "Announcements", "groups");
    }

    @Override
    protected void start() {
        // Config is applied first because the command setup and arm() read groups, enabled and the
        // permissions it sets.
        applyConfig();

        var cmd = getCommand("broadcast");
        if (cmd != null) {
            // one executor serves /broadcast and its tab completion
            BroadcastCommand executor = new BroadcastCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }
        // AFTER the owned registrations
        aliases = new CommandAliases(plugin(), cmd, CommandAliases.read(config().yaml()));
        aliases.registerAfterStartup();

        // registered even while disabled - /reload must be able to wake this module
        getServer().getPluginManager().registerEvents(this, plugin());
        arm();

        int count = 0;
        for (AnnounceGroup g : groups) {
            count += g.entries().size();
        }
        getLogger().info("Announcements " + (enabled ? "armed" : "disabled") + " - "
                + groups.size() + " group(s), " + count + " announcement(s)"
                + (Scheduler.folia() ? ", per-region delivery" : "") + ".");
    }

    @Override
    protected void stop() {
        cancelTickers();
        clearBars();
        HandlerList.unregisterAll(this);     // OUR quit listener - never the plugin's
        if (aliases != null) {
            aliases.unregister();
        }
    }

    @Override
    public ChatModule.PlaceholderSource placeholders() {
        return placeholders;
    }

    @Override
    public String statusDetail() {
        // allAnnouncements builds a new list on every call.
        return groups.size() + " group(s), " + allAnnouncements().size() + " announcement(s)"
                + (enabled ? "" : ", timers off");
    }

    /**
     * Aliases are read at {@link #start()} and pinned - a {@code /reload} re-arming the
     * TIMERS does not re-map the commands, so a changed alias list needs a restart.
     */
    public boolean aliasesNeedRestart() {
        // The alias list is read fresh from the current config and compared with what start()
        // registered.
        return aliases != null && !aliases.requested().equals(CommandAliases.read(config().yaml()));
    }

    @Override
    public void reload() {
        // Tickers are cancelled before the config is re-read. Their tasks hold the old group
        // objects, and cancelTickers clears nextRun on the groups list as it stands before
        // applyConfig replaces it.
        cancelTickers();
        clearBars();
        config().load(true);
        applyConfig();
        arm();
    }

    private void applyConfig() {
        ConfigurationSection root = config().yaml();
        this.enabled = root.getBoolean("enabled", true);
        this.livePrefix = root.getString("prefix", "");
        this.logToConsole = root.getBoolean("log-to-console", false);
        this.strictPermissions = root.getBoolean("permissions.strict-permission-check", true);
        this.usePermission = root.getString("permissions.use", "skchatcore.announce.use").trim();
        this.adminPermission = root.getString("permissions.admin", "skchatcore.announce.admin").trim();
        // Out-of-range values are clamped: 0 becomes 1, and 500 becomes 200.
        this.feedbackDelayTicks = Math.min(200, Math.max(1, root.getInt("feedback-delay-ticks", 20)));
        this.errorSound = SoundCue.from(root.getConfigurationSection("sounds.error"),
                "sounds.error", getLogger());
        this.timeText = new TimeText(root.getConfigurationSection("time-format"));
        // PlaceholderAPI resolves per PLAYER - armed whenever the plugin is present
        this.papiText = root.getBoolean("parse-placeholders", true)
                && getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
        // Reset with the config, so a reload turns expansion back on and a later failure is warned
        // about again.
        this.warnedPapi = false;

        ConfigurationSection defaults = root.getConfigurationSection("defaults");
        this.groups = AnnounceGroup.load(root.getConfigurationSection("groups"), defaults, getLogger());
        ConfigurationSection is = root.getConfigurationSection("instant");
        // "instant" has its OWN body but falls back to "defaults"
        this.instant = Announcement.load("instant", new Cascade(is, defaults), getLogger(), "instant");
        if (instant.empty()) {
            // an empty instant block makes /broadcast send nothing
            getLogger().warning("instant: has no enabled channel with text in it"
                    + " - /broadcast <text> would send nothing.");
        }
    }

    /**
     * Starts one repeating tick per running group. The FIRST tick is one full interval
     * out - a group never fires on the second the module lights up.
     */
    private void arm() {
        if (!enabled) {
            return;
        }
        for (AnnounceGroup group : groups) {
            if (!group.running()) {
                continue;
            }
            // 6 minutes is 6*60*20 = 7200 ticks, stamped 7200*50 = 360000 ms ahead. The 20-tick
            // floor keeps ticks at least a second apart. fire and pause use the same formula, and
            // all three must stay in step.
            long ticks = Math.max(20, (long) (group.intervalMinutes() * 60 * 20));
            group.nextRun(System.currentTimeMillis() + ticks * 50L);
            tickers.put(group.id(),
                    Scheduler.timer(plugin(), () -> fire(group), ticks, ticks));
        }
    }

    private void cancelTickers() {
        tickers.values().forEach(Scheduler.Task::cancel);
        tickers.clear();
        for (AnnounceGroup group : groups) {
            group.nextRun(0);
        }
    }

    /**
     * One group tick. The NEXT tick is stamped before anything can return early - a
     * skipped tick still happened, the countdown must not run past it.
     */
    private void fire(AnnounceGroup group) {
        long ticks = Math.max(20, (long) (group.intervalMinutes() * 60 * 20));
        group.nextRun(System.currentTimeMillis() + ticks * 50L);
        if (!group.running()) {
            return;         // paused mid-flight, clear any late fire
        }
        // With nobody online, pick() is not called, so the sequential cursor does not advance on
        // an empty server.
        if (Bukkit.getOnlinePlayers().isEmpty() && !group.announceWhenEmpty()) {
            return;
        }
        Announcement picked = group.pick();
        if (picked != null) {
            deliver(picked, baseValues(group, picked), null);
        }
    }

    /**
     * Sends an announcement to every online player, then (optionally) confirms on the
     * sender's thread. Every channel is per-player work, so it is dispatched onto the
     * player's own region.
     */
    public void deliver(Announcement announcement, Map<String, String> base, CommandSender feedback) {
        // Snapshot of the recipients; a player who joins after this point misses this broadcast.
        List<Player> online = List.copyOf(Bukkit.getOnlinePlayers());
        // Atomic because each increment runs on a different player's region thread.
        AtomicInteger sentTo = new AtomicInteger();
        for (Player player : online) {
            Scheduler.atEntity(plugin(), player, () -> {
                if (sendTo(player, announcement, base)) {
                    sentTo.incrementAndGet();
                }
            });
        }
        if (logToConsole) {
            logLine(announcement, base);
        }
        if (feedback != null) {
            // delayed, so the count includes deliveries that already ran on their player's
            // own thread
            Scheduler.later(plugin(), () -> {
                Map<String, String> values = Map.of("players", String.valueOf(sentTo.get()));
                // The sender may have left during the delay; the confirmation then goes out on the
                // current thread.
                if (feedback instanceof Player senderPlayer && senderPlayer.isOnline()) {
                    Scheduler.atEntity(plugin(), senderPlayer, () -> send(senderPlayer, "sent", values));
                } else {
                    send(feedback, "sent", values);
                }
            }, feedbackDelayTicks);
        }
    }

    /**
     * Sends every enabled channel to one player - on that player's own thread. Per-player
     * values are folded over a COPY: the map is shared across all recipients.
     */
    private boolean sendTo(Player player, Announcement a, Map<String, String> base) {
        // The player may have quit between the snapshot and this task running on their region.
        if (player == null || !player.isOnline()) {
            return false;
        }
        String world = player.getWorld().getName();
        // an empty set means unrestricted
        if (!a.worlds().isEmpty() && !a.worlds().contains(world.toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (!Perms.permits(player, a.permission())) {
            return false;
        }
        // The strict flag is passed only to the mute check, not to the permission gate above.
        if (Perms.has(player, a.mutePermission(), strictPermissions)) {
            return false;           // player opted out via the mute permission
        }
        Map<String, String> own = new HashMap<>(base);
        own.put("player", player.getName());
        own.put("world", world);

        if (a.chatOn()) {
            sendChat(player, a, own);
        }
        if (a.actionBarOn() && !a.actionBar().isEmpty()) {
            Text.actionBar(player, render(player, a.actionBar(), own));
        }
        if (a.titleOn() && (!a.titleText().isEmpty() || !a.titleSubtitle().isEmpty())) {
            player.sendTitle(Text.chat(render(player, a.titleText(), own)),
                    Text.chat(render(player, a.titleSubtitle(), own)),
                    a.fadeIn(), a.stay(), a.fadeOut());
        }
        if (a.bossBarOn() && !a.bossText().isEmpty()) {
            showBar(player, a, render(player, a.bossText(), own));
        }
        // The sound plays once per delivered player, whichever channels had text.
        a.sound().play(player);
        return true;
    }

    /** The padded chat block; the label gets its click and hover. */
    private void sendChat(Player player, Announcement a, Map<String, String> values) {
        // With no lines and no label, the padding is skipped as well, so nothing is printed.
        if (a.lines().isEmpty() && a.label().isEmpty()) {
            return;
        }
        for (int i = 0; i < a.padding(); i++) {
            player.sendMessage(" ");
        }
        for (String line : a.lines()) {
            player.sendMessage(Text.chat(render(player, line, values)));
        }
        if (!a.label().isEmpty()) {
            String label = render(player, a.label(), values);
            String hover = a.hover().isEmpty() ? null : render(player, a.hover(), values);
            // A url takes precedence over a run command when both are set.
            if (!a.url().isEmpty()) {
                Text.sendLink(player, label, a.url(), hover);
            } else {
                Text.sendClickable(player, label, a.run(), hover);
            }
        }
        for (int i = 0; i < a.padding(); i++) {
            player.sendMessage(" ");
        }
    }

    /** Replaces the player's current bar - a staircase of bars must not accumulate. */
    private void showBar(Player player, Announcement a, String message) {
        UUID id = player.getUniqueId();
        // The previous bar is detached before the new one is stored, so a player never holds two
        // of these bars.
        BossBar old = bars.remove(id);
        if (old != null) {
            old.removeAll();
        }
        BossBar bar = Bukkit.createBossBar(Text.chat(message), a.bossColor(), a.bossStyle());
        bar.setProgress(a.bossProgress());
        bar.addPlayer(player);
        bars.put(id, bar);
        Scheduler.later(plugin(), () -> {
            // The two-argument remove succeeds only while this bar still owns the slot, so an
            // older timer cannot take down a newer bar.
            if (!bars.remove(id, bar)) {
                return;     // a fresh broadcast owns the slot by now - it cleans itself up
            }
            // The player is looked up again by UUID because the captured Player may be stale after
            // bossTicks.
            Player fresh = Bukkit.getPlayer(id);
            if (fresh != null && fresh.isOnline()) {
                // removeAll runs on the player's own thread
                Scheduler.atEntity(plugin(), fresh, bar::removeAll);
            } else {
                bar.removeAll();
            }
        }, a.bossTicks());
    }

    /**
     * Local {@code {token}} values in first, PlaceholderAPI {@code %key%} after, so a local
     * token can never be shadowed by an expansion.
     *
     * <p>If PlaceholderAPI throws on an announcement, expansion is switched off and the
     * failure is warned about once.
     */
    private String render(Player player, String raw, Map<String, String> values) {
        String out = Text.apply(raw, values);
        // Text without a '%' never reaches PlaceholderAPI.
        if (!papiText || player == null || out.indexOf('%') < 0) {
            return out;
        }
        try {
            return Papi.apply(player, out);
        } catch (Throwable t) {
            // Expansion stays off for every announcement until the next reload or restart.
            papiText = false;
            if (!warnedPapi) {
                warnedPapi = true;
                getLogger().warning("PlaceholderAPI refused to expand an announcement: " + t
                        + " - announcements now go out unexpanded.");
            }
            return out;
        }
    }

    /** Mirrors the broadcast onto the console, colour codes stripped. */
    private void logLine(Announcement a, Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (String line : a.lines()) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(Text.strip(Text.apply(line, values)));
        }
        // The action bar is tried first, then the subtitle if the bar is empty. The title text
        // itself is never logged, and with all of these empty nothing is logged.
        if (sb.length() == 0) {
            // a bar-only or title-only announcement still has something to say
            sb.append(Text.strip(Text.apply(a.actionBar().isEmpty() ? a.titleSubtitle() : a.actionBar(), values)));
        }
        if (!sb.isEmpty()) {
            getLogger().info(sb.toString());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the bar on quit keeps departed UUIDs out of the map. Its pending hide timer
        // then finds the slot changed and returns.
        BossBar bar = bars.remove(event.getPlayer().getUniqueId());
        if (bar != null) {
            bar.removeAll();
        }
    }

    private void clearBars() {
        for (BossBar bar : bars.values()) {
            bar.removeAll();
        }
        bars.clear();
    }

    /** A fresh {@code {online}}/{@code {max}} snapshot - taken at fire time, not load time. */
    public Map<String, String> baseValues(AnnounceGroup group, Announcement a) {
        // The map is mutable because broadcastNow adds message and sender. A capacity of 6 covers
        // those 2 plus the 4 entries here.
        Map<String, String> values = new LinkedHashMap<>(6);
        values.put("group", group == null ? "" : group.id());
        values.put("announcement", a == null ? "" : a.id());
        values.put("online", String.valueOf(sichtbarOnline()));
        values.put("max", String.valueOf(Bukkit.getMaxPlayers()));
        return values;
    }

    /** Vanish-hidden players do not count. */
    private static int sichtbarOnline() {
        int visible = 0;
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            boolean vanished = false;
            // Any metadata value that reads true marks the player as vanished, whichever plugin
            // set it.
            for (MetadataValue value : player.getMetadata("vanished")) {
                if (value.asBoolean()) {
                    vanished = true;
                    break;
                }
            }
            if (!vanished) {
                visible++;
            }
        }
        return visible;
    }

    public void broadcastNow(String text, CommandSender sender) {
        // The instant block is delivered even when empty; applyConfig only warns about it.
        Map<String, String> values = baseValues(null, instant);
        values.put("message", text);
        values.put("sender", sender == null ? "" : sender.getName());
        deliver(instant, values, sender);
    }

    public List<AnnounceGroup> groups() {
        return groups;
    }

    public AnnounceGroup group(String id) {
        if (id == null) {
            return null;
        }
        for (AnnounceGroup g : groups) {
            if (g.id().equalsIgnoreCase(id)) {
                return g;
            }
        }
        return null;
    }

    public void pause(AnnounceGroup group, boolean paused) {
        group.paused(paused);
        // Any live ticker is dropped first, so a resume restarts a full interval instead of
        // continuing the old countdown, and a double resume never leaves two tickers.
        Scheduler.Task task = tickers.remove(group.id());
        if (task != null) {
            task.cancel();
        }
        // Nothing is re-armed while the master switch is off; arm() during a later reload picks
        // the group up.
        if (!paused && enabled && group.running()) {
            long ticks = Math.max(20, (long) (group.intervalMinutes() * 60 * 20));
            group.nextRun(System.currentTimeMillis() + ticks * 50L);
            tickers.put(group.id(), Scheduler.timer(plugin(), () -> fire(group), ticks, ticks));
        }
    }

    /** The group that fires next, or {@code null} when none is armed. */
    public AnnounceGroup soonest() {
        AnnounceGroup soonest = null;
        for (AnnounceGroup g : groups) {
            long when = g.secondsUntilNextRun();
            if (when < 0) {
                continue;
            }
            // On a tie, the group listed earlier is kept.
            if (soonest == null || when < soonest.secondsUntilNextRun()) {
                soonest = g;
            }
        }
        return soonest;
    }

    public boolean masterEnabled() {
        return enabled;
    }

    public String usePermission() {
        return usePermission;
    }

    public String adminPermission() {
        return adminPermission;
    }

    public SoundCue errorSound() {
        return errorSound;
    }

    public TimeText timeText() {
        return timeText;
    }

    /** Prefixed key lookup; an empty key is a deliberate "say nothing". */
    public void send(CommandSender sender, String key, Map<String, String> values) {
        String raw = config().yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        sender.sendMessage(Text.chat(Text.apply(livePrefix + raw, values)));
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public List<Announcement> allAnnouncements() {
        List<Announcement> out = new ArrayList<>();
        for (AnnounceGroup g : groups) {
            out.addAll(g.entries());
        }
        return out;
    }
}
