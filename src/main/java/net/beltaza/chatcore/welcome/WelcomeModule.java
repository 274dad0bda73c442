package net.beltaza.chatcore.welcome;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.chatcore.ChatCorePlugin;
import net.beltaza.chatcore.ChatModule;
import net.beltaza.chatcore.lib.platform.Scheduler;
import net.beltaza.chatcore.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.metadata.MetadataValue;

/**
 * Join and quit messages, a first-join gift and a greeting window in which
 * other players can welcome a newcomer.
 *
 * <p>Every arrival is booked in the store, so the lines can show join counts,
 * the player's number, the total joins and the online record.</p>
 *
 * <p>On Folia the greeting table is concurrent, announcements reach each player
 * on the scheduler that owns that player, and console commands run on the
 * global scheduler.</p>
 */
public final class WelcomeModule extends ChatModule {

    public WelcomeModule(ChatCorePlugin plugin) {
        super(plugin, "join-messages", "join-messages.yml", "Join messages");
    }

    /**
     * The bookkeeping: first join, last join, the numbers, the record, who is
     * hidden, who is silent, who was welcomed.
     */
    private WelcomeStore store;

    /** The listener, unregistered again in {@code stop()}. */
    private WelcomeListener listener;

    /** Open greetings by the UUID of the newcomer they are for. */
    private final Map<UUID, Greeting> greetings = new ConcurrentHashMap<>();

    // ---- Configuration. ----

    private boolean hideVanilla = true;
    private boolean logToConsole = true;
    /** Switched off from whichever thread sees PlaceholderAPI fail. */
    private volatile boolean papiText;
    private boolean strictPermissions = true;
    /** "" disables a node. */
    private String mutePermission = "";
    private String greetPermission = "";
    private String togglePermission = "";
    private String silentPermission = "";
    private String statsPermission = "";
    private String statsOthersPermission = "";
    private String adminPermission = "";
    private boolean giftEnabled;
    private List<String> giftCommands = List.of();
    private String giftMessage = "";
    private SoundCue giftSound = SoundCue.silent();
    private int giftDelayTicks = 40;
    private boolean greetingEnabled = true;
    private boolean greetOnlyFirstJoin = true;
    private long greetSeconds = 90L;
    private String greetAnnounce = "";
    private List<String> greetRewardCommands = List.of();
    private int greetMaxGreeters;
    private SoundCue greetSound = SoundCue.silent();
    private SoundCue errorSound = SoundCue.silent();
    /** Format for printed dates. Compiled once, not per call. */
    private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** Problems worth reporting once rather than on every arrival. */
    private volatile boolean warnedPapi;
    private boolean warnedGiftCommand;
    private boolean warnedDoubleLine;

    private final WelcomePlaceholders placeholders = new WelcomePlaceholders(this);

    @Override
    protected void start() {
        // Settings are read before the store, listener and command exist, so the first event
        // already sees them.
        applyConfig();

        store = new WelcomeStore(plugin(), openStorage());
        // The store is loaded before the listener is registered, because arrived() and left() read
        // and write it.
        store.load();
        // Counting the offline players reads the players directory from disk,
        // so it runs off the main thread.
        Scheduler.async(plugin(), () -> store.seed(getServer().getOfflinePlayers().length));

        // Registered only after the store is ready; an arrival handled earlier would find no
        // store.
        listener = new WelcomeListener(this);
        getServer().getPluginManager().registerEvents(listener, plugin());

        // Without a "welcome" command the module still runs, just without /welcome.
        if (getCommand("welcome") != null) {
            WelcomeCommand command = new WelcomeCommand(this);
            getCommand("welcome").setExecutor(command);
            getCommand("welcome").setTabCompleter(command);
        }

        // Runs after applyConfig() so a freshly loaded config decides the gamerule.
        applyAdvancementRule();

        getLogger().info("Ready - " + store.registered() + " player(s) on record"
                + (Scheduler.folia() ? ", per-region delivery" : "") + ".");
    }

    @Override
    protected void stop() {
        // The null checks let stop() run when start() did not get as far as creating the listener
        // or the store.
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
        // Open windows are only kept in memory and are dropped here.
        greetings.clear();
        if (store != null) {
            store.shutdown();
        }
    }

    /** Re-reads the file, applies the settings and the advancement gamerule again. */
    @Override
    public void reload() {
        // Only settings and the gamerule are renewed; the store, listener and command stay as
        // start() built them.
        config().load(true);
        applyConfig();
        applyAdvancementRule();
    }

    @Override
    public PlaceholderSource placeholders() {
        return placeholders;
    }

    @Override
    public String statusDetail() {
        // Read once into a local, so the null check and the count use the same store.
        WelcomeStore s = store;
        return (s == null ? 0 : s.registered()) + " player(s) on record"
                + (greetingEnabled ? ", /welcome greeting on" : "");
    }

    private void applyConfig() {
        ConfigurationSection c = config().yaml();

        this.hideVanilla = c.getBoolean("hide-vanilla-messages", true);
        this.logToConsole = c.getBoolean("log-to-console", true);
        this.strictPermissions = c.getBoolean("permissions.strict-permission-check", true);

        // Each node is trimmed; a blank value becomes "", which turns the node off.
        this.mutePermission = trimmed(c.getString("permissions.mute", "skchatcore.welcome.mute"));
        this.greetPermission = trimmed(c.getString("permissions.greet", "skchatcore.welcome.greet"));
        this.togglePermission = trimmed(c.getString("permissions.toggle", "skchatcore.welcome.toggle"));
        this.silentPermission = trimmed(c.getString("permissions.silent", "skchatcore.welcome.silent"));
        this.statsPermission = trimmed(c.getString("permissions.stats", "skchatcore.welcome.stats"));
        this.statsOthersPermission = trimmed(c.getString("permissions.stats-others", "skchatcore.welcome.stats.others"));
        this.adminPermission = trimmed(c.getString("permissions.admin", "skchatcore.welcome.admin"));

        this.giftEnabled = c.getBoolean("first-join.gift.enabled", false);
        // Copied into an immutable list, so nothing alters it while a delivery walks it.
        this.giftCommands = List.copyOf(c.getStringList("first-join.gift.commands"));
        this.giftMessage = orEmpty(c.getString("first-join.gift.message", ""));
        this.giftSound = SoundCue.from(c.getConfigurationSection("first-join.gift.sound"),
                "first-join.gift.sound", getLogger());
        // Negative delays become 0, which hands the gift out during the join (except on Folia).
        this.giftDelayTicks = Math.max(0, c.getInt("first-join.gift.delay-ticks", 40));
        // Reset so a reload with a corrected or new bad command is reported again.
        this.warnedGiftCommand = false;

        this.greetingEnabled = c.getBoolean("greeting.enabled", true);
        this.greetOnlyFirstJoin = c.getBoolean("greeting.only-first-join", true);
        // At least one second; 0 or -5 both become 1.
        this.greetSeconds = Math.max(1, c.getLong("greeting.seconds", 90));
        this.greetAnnounce = orEmpty(c.getString("greeting.announce", ""));
        this.greetRewardCommands = List.copyOf(c.getStringList("greeting.reward.commands"));
        // Passed to Greeting.claimReward() unchanged.
        this.greetMaxGreeters = c.getInt("greeting.reward.max-greeters", 0);
        this.greetSound = SoundCue.from(c.getConfigurationSection("greeting.sound"),
                "greeting.sound", getLogger());

        this.errorSound = SoundCue.from(c.getConfigurationSection("sounds.error"),
                "sounds.error", getLogger());

        this.dateFormat = dateFormat(c.getString("date-format", "yyyy-MM-dd HH:mm"));

        // True only when enabled and PlaceholderAPI is installed; a reload re-enables it after
        // render() switched it off.
        this.papiText = c.getBoolean("parse-placeholders", true)
                && getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
        this.warnedPapi = false;
    }

    /*
     * Compiles the date pattern once at config time, where a mistake can be
     * reported, and falls back to the default pattern if it is invalid.
     */
    private DateTimeFormatter dateFormat(String pattern) {
        try {
            // Null or blank falls back to the default; ofPattern() throws IllegalArgumentException
            // for a bad pattern.
            return DateTimeFormatter.ofPattern(pattern == null || pattern.isBlank()
                    ? "yyyy-MM-dd HH:mm" : pattern);
        } catch (IllegalArgumentException e) {
            getLogger().warning("date-format is not a valid pattern (" + pattern + ") - falling back to yyyy-MM-dd HH:mm.");
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        }
    }

    /** Names and permissions: one stray space must not lock every player out. */
    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Unlike trimmed(), keeps leading and trailing spaces of message text; only null becomes "".
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /* ------------------------------------------------------------------ */
    /*  The arrival.                                                       */
    /* ------------------------------------------------------------------ */

    /**
     * A player has joined. Books them, announces them, hands out the first-join
     * gift and opens their greeting.
     *
     * <p>"First join" means that the store has no record of them <em>and</em>
     * the server reports that they have never played before.</p>
     */
    public void arrived(Player player, boolean vanillaHidden) {
        UUID id = player.getUniqueId();
        // Both must hold: a player the store knows, or one the server says has played before
        // although the store forgot them, gets the normal join.
        final boolean firstJoin = !store.get(id).known() && !player.hasPlayedBefore();

        // Booked before the values are built, so the line shows the counts including this join.
        WelcomeStore.Entry entry = store.joined(id, player.getName(), firstJoin);
        final int online = Bukkit.getOnlinePlayers().size();
        // Lets the store raise the online record with the current count.
        store.noteOnline(online);

        String kind = firstJoin ? "first-join" : "join";
        Arrival arrival = Arrival.load(config().yaml().getConfigurationSection(kind),
                player, strictPermissions, kind, getLogger());

        Map<String, String> pv = values(player, entry, online);

        // Neither a vanished player nor a silent one is announced or logged.
        // The title and the gift still go to the player.
        boolean vanished = vanished(player);
        // Silent players are still booked and still get their title and gift; only the public line
        // and console line are dropped.
        boolean seen = !vanished && !store.silent(id);
        if (seen) {
            if (arrival.hasMessage()) {
                announce(render(player, arrival.message(), pv), null);
            }
            if (logToConsole && !arrival.console().isEmpty()) {
                getLogger().info(Text.strip(Text.apply(arrival.console(), pv)));
            }
        }

        // Sent whether or not the player is seen.
        showTitle(player, arrival, pv);

        // A gift whose command was unknown is owed until a later join hands it over.
        if (firstJoin || store.owesGift(id)) {
            handGift(player, pv);
        }

        // Vanished players open no window; silent ones still do.
        if (!vanished) {
            openGreeting(player, firstJoin);
        }

        // Warned once per module instance; reload does not reset this flag.
        if (!vanillaHidden && arrival.hasMessage() && !warnedDoubleLine) {
            warnedDoubleLine = true;
            getLogger().warning("hide-vanilla-messages is off while " + kind
                    + ".message is set - every arrival now writes two lines.");
        }
    }

    /** A player has left. Books the leave, closes their greeting and announces it. */
    public void left(Player player) {
        UUID id = player.getUniqueId();

        // The leave is booked even for silent or vanished players, before the early return below.
        store.left(id, player.getName());
        // Closing the window means nobody can greet a player who is gone.
        greetings.remove(id);

        Arrival arrival = Arrival.load(config().yaml().getConfigurationSection("quit"),
                player, strictPermissions, "quit", getLogger());
        if (store.silent(id) || vanished(player)) {
            return;
        }

        // The quitting player may still be in the online list, so they are
        // not counted.
        int online = Bukkit.getOnlinePlayers().size();
        // Example: five in the list including the quitter gives 4; Math.max keeps it from going
        // below 0.
        if (Bukkit.getPlayer(id) != null) {
            online--;
        }
        online = Math.max(0, online);

        Map<String, String> pv = values(player, store.get(id), online);
        if (arrival.hasMessage()) {
            // The quitter is excluded from the announcement.
            announce(render(player, arrival.message(), pv), id);
        }
        if (logToConsole && !arrival.console().isEmpty()) {
            getLogger().info(Text.strip(Text.apply(arrival.console(), pv)));
        }
    }

    /* ------------------------------------------------------------------ */
    /*  What the lines may see.                                            */
    /* ------------------------------------------------------------------ */

    /**
     * The variables a join or quit line may use. Built once, so the
     * announcement, the title and the console line agree with each other.
     * {@code joins} is shown as at least 1.
     */
    private Map<String, String> values(Player player, WelcomeStore.Entry e, int online) {
        Map<String, String> m = new LinkedHashMap<>(12);
        m.put("player", player.getName());
        m.put("uuid", player.getUniqueId().toString());
        // A stored count of 0 is shown as 1.
        m.put("joins", String.valueOf(Math.max(1, e.joins())));
        m.put("number", String.valueOf(e.number()));
        m.put("online", String.valueOf(online));
        m.put("max", String.valueOf(Bukkit.getMaxPlayers()));
        m.put("total", String.valueOf(store.totalJoins()));
        m.put("registered", String.valueOf(store.registered()));
        m.put("record", String.valueOf(store.record()));
        m.put("world", player.getWorld().getName());
        return m;
    }

    /**
     * Sends the configured title and sound, right away or after the configured
     * delay on the player's own scheduler.
     */
    private void showTitle(Player player, Arrival a, Map<String, String> pv) {
        // No title and a silent sound: nothing to schedule.
        if (!a.hasTitle() && a.sound().silentCue()) {
            return;
        }
        Runnable fire = () -> {
            // Re-checked on every run, since the player may have left before it fires.
            if (!player.isOnline()) {
                return;
            }
            if (a.hasTitle()) {
                player.sendTitle(Text.chat(render(player, a.titleText(), pv)),
                        Text.chat(render(player, a.titleSubtitle(), pv)),
                        a.fadeIn(), a.stay(), a.fadeOut());
            }
            a.sound().play(player);
        };

        // A delay of 0 or less fires during the join, on the current thread.
        if (a.delayTicks() <= 0) {
            fire.run();
            return;
        }
        // The online check here avoids hopping to a player who already left; fire checks again
        // after the hop.
        Scheduler.later(plugin(), () -> {
            if (player.isOnline()) {
                Scheduler.atEntity(plugin(), player, fire);
            }
        }, a.delayTicks());
    }

    /**
     * Hands out the first-join gift.
     *
     * <ol>
     *   <li>Skip it if the store says the gift was already handed out, otherwise
     *       mark it as handed out.</li>
     *   <li>After {@code delay-ticks}, run the commands as the console. If the
     *       server does not know one of them, say so once and take the mark
     *       back, so the gift goes out on the next join.</li>
     *   <li>Only then, and only if the player is still there: message and sound.</li>
     * </ol>
     */
    private void handGift(Player player, Map<String, String> pv) {
        if (!giftEnabled || giftCommands.isEmpty()) {
            return;
        }
        UUID id = player.getUniqueId();
        if (store.hasGift(id)) {
            return;
        }
        final String name = player.getName();
        // Marked before delivery, so a rejoin during the delay does not hand the gift out twice.
        store.setGift(id, name, true);

        Runnable deliver = () -> {
            boolean ok = true;
            for (String command : giftCommands) {
                // &= keeps running the remaining commands after one is unknown.
                ok &= dispatch(Text.apply(command, pv));
            }
            if (!ok) {
                // The mark is taken back so the gift is tried again on the next join.
                store.setGift(id, name, false);
                store.setGiftOwed(id, true);
                if (!warnedGiftCommand) {
                    warnedGiftCommand = true;
                    getLogger().severe("The server does not know a command in first-join.gift.commands - "
                            + "the gift is kept and handed over on the next join once the line is right. Check " + file() + ".");
                }
                return;
            }
            store.setGiftOwed(id, false);
            beimSpieler(player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                if (!giftMessage.isEmpty()) {
                    player.sendMessage(Text.chat(prefix() + render(player, giftMessage, pv)));
                }
                giftSound.play(player);
            });
        };

        // On Folia the commands always run later, off the player's region;
        // the message is then sent on the player's scheduler.
        if (Scheduler.folia()) {
            Scheduler.later(plugin(), deliver, giftDelayTicks);
            return;
        }
        // Off Folia, a delay of 0 runs commands, message and sound inside the join call.
        if (giftDelayTicks <= 0) {
            deliver.run();
            return;
        }
        Scheduler.later(plugin(), () -> {
            // An offline player still gets the commands; the message and sound are then skipped by
            // the online check.
            Player online = Bukkit.getPlayer(id);
            if (online != null && online.isOnline()) {
                Scheduler.atEntity(plugin(), online, deliver);
            } else {
                deliver.run();
            }
        }, giftDelayTicks);
    }

    /** Runs on the player's scheduler on Folia, right away elsewhere. */
    private void beimSpieler(Player player, Runnable action) {
        // On Folia the action goes to the player's scheduler; elsewhere it runs on the calling
        // thread.
        if (Scheduler.folia()) {
            Scheduler.atEntity(plugin(), player, action);
        } else {
            action.run();
        }
    }

    /** Runs on the global scheduler on Folia, right away elsewhere. */
    private void anDerKonsole(Runnable action) {
        // On Folia the action goes to the global scheduler; elsewhere it runs on the calling
        // thread.
        if (Scheduler.folia()) {
            Scheduler.global(plugin(), action);
        } else {
            action.run();
        }
    }

    /**
     * Dispatches one command as the console. A leading slash is dropped.
     *
     * @return {@code false} only when the server does not know the command;
     *         blank lines and commands that throw count as handled
     */
    private boolean dispatch(String line) {
        // Blank lines count as success, so an empty entry never takes a gift back.
        if (line == null || line.isBlank()) {
            return true;
        }
        try {
            // Example: "/give Steve apple" is dispatched as "give Steve apple".
            return Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                    line.startsWith("/") ? line.substring(1) : line);
        } catch (RuntimeException e) {
            getLogger().warning("Command '" + line + "' from " + file() + " failed: " + e);
            // A command that throws exists, so it counts as handled and does not hold the gift
            // back.
            return true;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  The greeting.                                                      */
    /* ------------------------------------------------------------------ */

    /**
     * Opens the greeting window for {@code player}, unless greetings are off,
     * limited to first joins, or the player was already welcomed. Expired
     * windows are dropped on the way.
     */
    private void openGreeting(Player player, boolean firstJoin) {
        if (!greetingEnabled || (greetOnlyFirstJoin && !firstJoin)) {
            return;
        }
        UUID id = player.getUniqueId();
        // A player who was welcomed once gets no second window.
        if (store.wasWelcomed(id)) {
            return;
        }
        // Expired windows are only pruned here, when a new one opens.
        greetings.values().removeIf(Greeting::expired);
        // Replaces any earlier window for the same newcomer.
        greetings.put(id, new Greeting(id, player.getName(), greetSeconds));
    }

    /**
     * The most recently opened window that {@code id} could still greet, or
     * {@code null}: not expired, not their own and not already greeted by them.
     */
    public Greeting openFor(UUID id) {
        Greeting best = null;
        for (Greeting g : greetings.values()) {
            if (g.expired() || g.newcomer().equals(id) || g.hasGreeted(id)) {
                continue;
            }
            // The newest window wins; on equal times the first one found stays.
            if (best == null || g.openedMillis() > best.openedMillis()) {
                best = g;
            }
        }
        return best;
    }

    /** Finds an open greeting by the newcomer's name, ignoring case. */
    public Greeting greetingOf(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (Greeting g : greetings.values()) {
            // The first match in map iteration order is returned.
            if (g.name().equalsIgnoreCase(name)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Lets {@code greeter} welcome the newcomer of {@code greeting} - at most
     * once per greeter. Marks the newcomer as welcomed, runs the reward
     * commands if a reward can still be claimed, replies to the greeter,
     * announces the greeting and thanks the newcomer.
     *
     * @return {@code false} if this greeter already greeted
     */
    public boolean greet(Player greeter, Greeting greeting) {
        // Greeting.greet() returns false for a repeat greeter; nothing else happens then.
        if (!greeting.greet(greeter.getUniqueId())) {
            return false;
        }
        // Marked on the first greeting, so openGreeting() never opens another window for this
        // newcomer.
        store.setWelcomed(greeting.newcomer(), greeting.name());

        Map<String, String> pv = new LinkedHashMap<>(6);
        pv.put("player", greeting.name());
        pv.put("greeter", greeter.getName());
        pv.put("greeters", String.valueOf(greeting.greeterCount()));
        pv.put("seconds", String.valueOf(greeting.secondsLeft()));

        // claimReward() is only called when there are commands, so no claim is used up without a
        // reward.
        boolean rewarded = !greetRewardCommands.isEmpty() && greeting.claimReward(greetMaxGreeters);

        // Reward commands run as the console; in them {player} is the greeter
        // and {newcomer} the welcomed player.
        if (rewarded) {
            // A copy, so pv keeps {player} as the newcomer for the replies below.
            Map<String, String> rv = new LinkedHashMap<>(pv);
            rv.put("player", greeter.getName());
            rv.put("newcomer", greeting.name());
            // Placeholders are filled in before the hop, so the console task only dispatches.
            List<String> resolved = new ArrayList<>(greetRewardCommands.size());
            for (String command : greetRewardCommands) {
                resolved.add(Text.apply(command, rv));
            }
            anDerKonsole(() -> {
                for (String command : resolved) {
                    dispatch(command);
                }
            });
        }

        // Here {player} is the newcomer and {greeter} the greeter.
        message(greeter, rewarded ? "greeted-reward" : "greeted", pv);
        if (!greetAnnounce.isEmpty()) {
            // PlaceholderAPI is expanded in the greeter's context.
            announce(render(greeter, greetAnnounce, pv), null);
        }
        Player newcomer = Bukkit.getPlayer(greeting.newcomer());
        if (newcomer != null && newcomer.isOnline()) {
            Scheduler.atEntity(plugin(), newcomer, () -> {
                message(newcomer, "thanks", pv);
                greetSound.play(newcomer);
            });
        }
        return true;
    }

    /* ------------------------------------------------------------------ */
    /*  Delivery.                                                          */
    /* ------------------------------------------------------------------ */

    /**
     * Sends one line to every online player who has not silenced these
     * announcements.
     *
     * <p>The player list is walked on the global scheduler, and each recipient
     * is checked and messaged on its own scheduler. The line is formatted once.</p>
     *
     * @param except may be {@code null}
     */
    public void announce(String line, UUID except) {
        if (line == null || line.isEmpty()) {
            return;
        }
        // Formatted once, not per recipient.
        String formatted = Text.chat(line);

        Scheduler.global(plugin(), () -> {
            // A snapshot of the online list taken on the global scheduler.
            for (Player target : List.copyOf(Bukkit.getOnlinePlayers())) {
                if (except != null && except.equals(target.getUniqueId())) {
                    continue;
                }
                Scheduler.atEntity(plugin(), target, () -> {
                    // Checked on the target's own scheduler, since the player may have left or
                    // changed settings meanwhile.
                    if (target.isOnline() && !silenced(target)) {
                        target.sendMessage(formatted);
                    }
                });
            }
        });
    }

    /**
     * Whether {@code player} must not see the announcements: they have the
     * mute permission or have hidden them in the store.
     */
    public boolean silenced(Player player) {
        if (Perms.has(player, mutePermission, strictPermissions)) {
            return true;
        }
        return store.hidden(player.getUniqueId());
    }

    /** Whether a vanish plugin has set the {@code vanished} metadata on the player. */
    public static boolean vanished(Player player) {
        // Any entry that reads as true counts; no entries means not vanished.
        for (MetadataValue value : player.getMetadata("vanished")) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    /*
     * Fills in the variables and, if enabled and the line contains '%',
     * PlaceholderAPI placeholders. If PlaceholderAPI fails, it is switched off
     * until the next reload and the console is told once.
     */

    public String render(Player player, String text, Map<String, String> pv) {
        String line = Text.apply(text, pv);
        // PlaceholderAPI is skipped when it is off, there is no player, or the line has no '%'.
        if (!papiText || player == null || line.indexOf('%') < 0) {
            return line;
        }
        try {
            return Papi.apply(player, line);
        } catch (Throwable t) {
            // Stays off until applyConfig() runs again on reload.
            papiText = false;
            if (!warnedPapi) {
                warnedPapi = true;
                getLogger().warning("PlaceholderAPI refused to expand a line: " + t
                        + " - lines now go out unexpanded.");
            }
            return line;
        }
    }

    /**
     * Sets the advancement announcements in every world to the configured
     * mode ("hide" or "show"); any other mode leaves the worlds alone. The
     * gamerule is world state and stays after the plugin is gone.
     */
    private void applyAdvancementRule() {
        // Default "keep"; case is ignored, so "HIDE" works like "hide".
        String mode = trimmed(config().yaml().getString("advancements", "keep")).toLowerCase(Locale.ROOT);
        if (!mode.equals("hide") && !mode.equals("show")) {
            return;
        }
        boolean show = mode.equals("show");
        for (World world : Bukkit.getWorlds()) {
            applyAdvancementRule(world, show);
        }
    }

    /** Sets {@code announceAdvancements} in one world, if it differs, and logs the change. */
    public void applyAdvancementRule(World world, boolean show) {
        Boolean current = world.getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS);
        // A null current value is treated as different, so the rule is set.
        if (current != null && current == show) {
            return;
        }
        world.setGameRule(GameRule.ANNOUNCE_ADVANCEMENTS, show);
        getLogger().info("announceAdvancements is now " + show + " in world '"
                + world.getName() + "'. This is a change to the world, not to the plugin.");
    }

    /** The configured advancement mode, trimmed and lower-case. */
    public String advancementMode() {
        return trimmed(config().yaml().getString("advancements", "keep")).toLowerCase(Locale.ROOT);
    }

    /* ------------------------------------------------------------------ */
    /*  Read-only, for the command and for placeholders.                   */
    /* ------------------------------------------------------------------ */

    public WelcomeStore store() {
        return store;
    }

    public boolean hideVanilla() {
        return hideVanilla;
    }

    public boolean greetingEnabled() {
        return greetingEnabled;
    }

    public String greetPermission() {
        return greetPermission;
    }

    public String togglePermission() {
        return togglePermission;
    }

    public String silentPermission() {
        return silentPermission;
    }

    public String statsPermission() {
        return statsPermission;
    }

    public String statsOthersPermission() {
        return statsOthersPermission;
    }

    public String adminPermission() {
        return adminPermission;
    }

    public SoundCue errorSound() {
        return errorSound;
    }

    /** One instant in the configured format, or "" if it never happened. */
    public String when(long epochMillis) {
        // 0 or negative means never, which is shown as "".
        if (epochMillis <= 0) {
            return "";
        }
        // Printed in the server's default time zone.
        return dateFormat.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /* ------------------------------------------------------------------ */
    /*  Replies.                                                           */
    /* ------------------------------------------------------------------ */

    /** The configured prefix, or "". */
    public String prefix() {
        // Read on every call, so a reloaded prefix applies at once.
        String raw = config().yaml().getString("prefix", "");
        return raw == null ? "" : raw;
    }

    /** Sends {@code messages.<key>} with the prefix in front; silent when unset. */
    public void message(CommandSender to, String key, Map<String, String> pv) {
        String line = config().yaml().getString("messages." + key, "");
        if (to == null || line == null || line.isEmpty()) {
            return;
        }
        to.sendMessage(Text.chat(Text.apply(prefix() + line, pv)));
    }

    public void message(CommandSender to, String key) {
        message(to, key, Map.of());
    }

    /** Sends {@code messages.<key>} without a prefix; silent when unset. */
    public void line(CommandSender to, String key, Map<String, String> pv) {
        String text = config().yaml().getString("messages." + key, "");
        if (to == null || text == null || text.isEmpty()) {
            return;
        }
        to.sendMessage(Text.chat(Text.apply(text, pv)));
    }

    public void line(CommandSender to, String key) {
        line(to, key, Map.of());
    }

    /** Sends every line of a message list; only the first one gets the prefix. */
    public void messageList(CommandSender to, String key) {
        if (to == null) {
            return;
        }
        boolean first = true;
        for (String line : config().yaml().getStringList("messages." + key)) {
            // List lines get the prefix and colouring but no variable substitution.
            to.sendMessage(Text.chat(first ? prefix() + line : line));
            first = false;
        }
    }
}
