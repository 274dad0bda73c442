package net.beltaza.chatcore.toggle;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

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

/**
 * The chat toggle module.
 *
 * <p>It runs three features side by side, each with its own listener: per-player
 * visibility, the global lock, and the command guard. All of them are configured
 * through {@code chat-toggle.yml}.
 */
public final class ToggleModule extends ChatModule {

    public ToggleModule(ChatCorePlugin plugin) {
        super(plugin, "chat-toggle", "chat-toggle.yml", "Chat toggle");
    }

    private final ChatTogglePlaceholders placeholders = new ChatTogglePlaceholders(this);

    // ---- configuration and state ----
    private volatile Settings settings;

    private ChatToggleStore store;

    /** How many messages each player missed while global chat was hidden for them. */
    private final Map<UUID, AtomicInteger> missed = new ConcurrentHashMap<>();

    // ---- the global lock ----
    private volatile boolean chatOpen = true;

    /** When a timed lock opens the chat again, as epoch millis; 0 for "until opened". */
    private volatile long lockUntil;

    private Scheduler.Task unlockTask;

    // ---- listeners and tasks ----
    private ChatVisibility visibilityListener;
    private ChatLock lockListener;
    private CommandGuard guardListener;
    private Scheduler.Task saveTask;

    @Override
    protected void start() {
        // Settings must exist before restoreLock and startSaveTask, both of which read them.
        settings = new Settings(config().yaml(), getLogger());

        store = new ChatToggleStore(plugin(), openStorage());
        store.load();

        // Re-arming the lock has to wait until the store is loaded - the lock is read from it.
        restoreLock();

        // Started only after load, so a periodic save never writes an unloaded store.
        saveTask = startSaveTask();

        // --- register behaviour ---
        visibilityListener = new ChatVisibility(this);
        lockListener = new ChatLock(this);
        guardListener = new CommandGuard(this);

        getServer().getPluginManager().registerEvents(visibilityListener, plugin());
        getServer().getPluginManager().registerEvents(lockListener, plugin());
        getServer().getPluginManager().registerEvents(guardListener, plugin());

        bind("chattoggle", new ToggleCommand(this));
        bind("chatglobaltoggle", new GlobalCommand(this));

        getLogger().info("Public chat is " + (chatOpen ? "open" : "closed")
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    protected void stop() {
        // unregister listeners and cancel tasks before the store shuts down
        for (Listener listener : new Listener[] {visibilityListener, lockListener, guardListener}) {
            if (listener != null) HandlerList.unregisterAll(listener);
        }
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (unlockTask != null) {
            unlockTask.cancel();
            unlockTask = null;
        }
        // Shut down last, after the tasks that write to it are cancelled.
        if (store != null) store.shutdown();
    }

    @Override
    public void reload() {
        reloadConfigFile();
        // The save interval and listeners are set up only in start, so a new interval applies from
        // the next start.
        settings = new Settings(config().yaml(), getLogger());
    }

    @Override
    public PlaceholderSource placeholders() {
        return placeholders;
    }

    @Override
    public String statusDetail() {
        return "public chat " + (chatOpen ? "open" : "closed");
    }

    // ------------------------------------------------------------------ messages

    /** Sends a configured message, with this module's prefix. */
    public void tell(CommandSender sender, String key, Map<String, String> values) {
        String raw = config().yaml().getString("messages." + key, "");
        // A missing key also ends up here, because the lookup defaults to "".
        if (raw == null || raw.isEmpty()) return; // a message left empty is silenced on purpose
        sender.sendMessage(Text.chat(Text.apply(config().yaml().getString("prefix", "") + raw, values)));
    }

    public void tell(CommandSender sender, String key) {
        tell(sender, key, Map.of());
    }

    // ------------------------------------------------------------------ persistence

    private Scheduler.Task startSaveTask() {
        long seconds = settings.saveIntervalSeconds;
        if (seconds <= 0) return null;
        // 20 ticks per second, e.g. 300 s gives a 6000-tick interval.
        long ticks = seconds * 20L;
        return Scheduler.timer(plugin(), () -> store.save(false, false), ticks, ticks);
    }

    // ------------------------------------------------------------------ visibility

    Settings settings() {
        return settings;
    }

    ChatToggleStore store() {
        return store;
    }

    /** Whether the player is currently seeing global chat. */
    boolean shows(Player player) {
        return store.shown(player.getUniqueId(), settings.visibilityDefaultShown);
    }

    void setShows(Player player, boolean shown) {
        store.setShown(player.getUniqueId(), shown);
    }

    void noteMissed(UUID player) {
        // computeIfAbsent creates the counter once even when two calls race.
        missed.computeIfAbsent(player, id -> new AtomicInteger()).incrementAndGet();
    }

    int missedCount(UUID player) {
        AtomicInteger count = missed.get(player);
        return count == null ? 0 : count.get();
    }

    void clearMissed(UUID player) {
        // Removed rather than zeroed; the next noteMissed starts a fresh counter at 1.
        missed.remove(player);
    }

    // ------------------------------------------------------------------ global lock

    boolean chatOpen() {
        return chatOpen;
    }

    /** Epoch millis when a timed lock reopens the chat, or 0 for "until someone opens it". */
    long lockUntil() {
        return lockUntil;
    }

    /** Seconds left on the lock, already rounded up - 0 once open. */
    long remainingSeconds() {
        long end = lockUntil;
        // An open chat or an untimed lock (0) has no countdown.
        if (chatOpen || end <= 0) return 0L;
        long ms = end - System.currentTimeMillis();
        if (ms <= 0) return 0L;
        // Rounds up, e.g. 1 ms left shows 1 and 1500 ms shows 2, so it never shows 0 while still
        // closed.
        return (ms + 999L) / 1000L;
    }

    /** "2m 30s" while a lock is timed, or an empty string when there is nothing to show. */
    String remainingText() {
        long seconds = remainingSeconds();
        return seconds <= 0 ? "" : duration(seconds);
    }

    /**
     * Opens or closes the global chat. A closure can end on its own after {@code seconds};
     * an opening never carries one. Persisting and announcing are optional per the config.
     */
    void setChatOpen(boolean open, long seconds, String by, UUID actor) {
        chatOpen = open;
        // Only a timed closure gets an end time, e.g. 150 s gives now + 150000 ms; every other
        // case stores 0.
        lockUntil = (!open && seconds > 0) ? System.currentTimeMillis() + seconds * 1000L : 0L;

        // a previous timed closure must not fire after someone has reopened it themselves
        if (unlockTask != null) {
            unlockTask.cancel();
            unlockTask = null;
        }
        if (!open && seconds > 0) {
            // 20 ticks per second, e.g. 150 s gives 3000 ticks; the task checks chatOpen again
            // when it fires.
            long delayTicks = seconds * 20L;
            unlockTask = Scheduler.later(plugin(), () -> {
                // Passing an empty name makes the announcement use the "broadcast-opened-timer"
                // message.
                if (!chatOpen) setChatOpen(true, 0, "", null);
            }, delayTicks);
        }

        // A null name is stored as "".
        if (settings.globalRemember) store.writeLock(new ChatToggleStore.Lock(open, lockUntil, by == null ? "" : by));
        if (settings.globalLogToConsole) {
            getLogger().info("Public chat " + (open ? "opened" : "closed")
                    + (by == null || by.isEmpty() ? "" : " by " + by)
                    + (!open && seconds > 0 ? " for " + duration(seconds) : "") + ".");
        }
        if (settings.globalAnnounce) {
            boolean named = by != null && !by.isEmpty();
            // Any unnamed opening, not only the timer's, gets the timer wording.
            String key = open ? (named ? "broadcast-opened" : "broadcast-opened-timer")
                    : (seconds > 0 ? "broadcast-closed-timed" : "broadcast-closed");
            // Map.of rejects null values, so both entries fall back to "".
            Map<String, String> values = Map.of(
                    "player", named ? by : "",
                    "duration", seconds > 0 ? duration(seconds) : "");
            // everyone hears it except the player who changed it
            announce(key, values, open ? "chat-opened" : "chat-closed", actor);
        }
    }

    private void restoreLock() {
        // When the lock is not remembered, the chat always starts open.
        if (!settings.globalEnabled || !settings.globalRemember) return;

        ChatToggleStore.Lock saved = store.readLock();
        if (saved.open()) return;

        long until = saved.until();
        // An until of 0 is an untimed lock and stays closed across restarts.
        if (until > 0 && until <= System.currentTimeMillis()) {
            // the timer ran out while the server was down, so the chat opens again
            getLogger().info("The timed chat close ran out while the server was down - the public chat is open.");
            store.writeLock(new ChatToggleStore.Lock(true, 0L, ""));
            return;
        }

        // Set directly rather than through setChatOpen, so a restart does not save, log or
        // announce the lock again.
        chatOpen = false;
        lockUntil = until;
        // Milliseconds to ticks at 50 ms each, e.g. 90000 ms left gives 1800 ticks; at least 1
        // tick when under 50 ms remain.
        if (until > 0) armUnlock(Math.max(1, (until - System.currentTimeMillis()) / 50L));

        getLogger().warning("The public chat is still closed"
                + (saved.by().isEmpty() ? "" : " (closed by " + saved.by() + ")")
                + (until > 0 ? ", " + remainingText() + " left" : "")
                + " - /chatglobaltoggle on opens it.");
    }

    private void armUnlock(long ticks) {
        unlockTask = Scheduler.later(plugin(), () -> {
            if (!chatOpen) setChatOpen(true, 0, "", null);
        }, ticks);
    }

    /** Tells every online player, on their own region thread, skipping {@code skip}. */
    private void announce(String key, Map<String, String> values, String cueKey, UUID skip) {
        String raw = config().yaml().getString("messages." + key, "");
        // An empty message suppresses the sound cues as well.
        if (raw == null || raw.isEmpty()) return;
        String text = Text.chat(Text.apply(config().yaml().getString("prefix", "") + raw, values));
        // collect the players on the global thread, then message each on its own entity thread
        Scheduler.global(plugin(), () -> {
            // A copy, so players joining or leaving mid-loop do not disturb the iteration.
            for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
                if (skip != null && skip.equals(player.getUniqueId())) continue;
                Scheduler.atEntity(plugin(), player, () -> {
                    // The player may have left between scheduling and running.
                    if (!player.isOnline()) return;
                    player.sendMessage(text);
                    cue(player, cueKey);
                });
            }
        });
    }

    /** Plays a configured sound cue for a player. */
    void cue(Player player, String key) {
        settings.sounds.play(player, key);
    }

    // ------------------------------------------------------------------ permissions and wording

    boolean has(CommandSender sender, String permission) {
        // A null or empty node means no restriction.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Tells the player and returns false when they lack the node. */
    boolean require(CommandSender sender, String permission) {
        if (has(sender, permission)) return true;
        tell(sender, "no-permission");
        return false;
    }

    String statusWord(boolean value, boolean global) {
        Settings s = settings;
        if (global) return value ? s.statusOpen : s.statusLocked;
        return value ? s.statusShown : s.statusHidden;
    }

    /** "2m 30s" - the unit words come from the settings. */
    String duration(long seconds) {
        Settings s = settings;
        // Zero or negative shows as "0" plus the seconds unit.
        if (seconds <= 0) return "0" + s.unitSeconds;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long remainder = seconds % 60;
        StringBuilder out = new StringBuilder();
        if (hours > 0) out.append(hours).append(s.unitHours);
        if (minutes > 0) {
            if (out.length() > 0) out.append(' ');
            out.append(minutes).append(s.unitMinutes);
        }
        // Seconds are shown when nonzero or when nothing else was written, e.g. 150 gives "2m
        // 30s", 3605 gives "1h 5s" and 60 gives "1m".
        if (remainder > 0 || out.length() == 0) {
            if (out.length() > 0) out.append(' ');
            out.append(remainder).append(s.unitSeconds);
        }
        return out.toString();
    }

    private void bind(String command, CommandExecutor executor) {
        PluginCommand registered = getCommand(command);
        // The module keeps running without this command.
        if (registered == null) {
            getLogger().severe("Command /" + command + " is missing from plugin.yml.");
            return;
        }
        registered.setExecutor(executor);
        if (executor instanceof TabCompleter completer) registered.setTabCompleter(completer);
    }
}
