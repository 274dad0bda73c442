// Stand-in of a Minecraft server (none is served by any registry we reach), for running the plugin here.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;
import org.yaml.snakeyaml.Yaml;

/**
 * A plain server that runs one plugin jar (or classes directory) as a Bukkit server does: it reads
 * plugin.yml, loads the main class, registers its commands, enables it, and runs an event bus, a
 * scheduler at 20 ticks a second, permissions, players, worlds, boss bars and PlaceholderAPI.
 * <p>
 * Colour: legacy colour codes (section sign and one character) are stripped from everything printed
 * and from {@link #seen}, so the output stays readable; '&amp;' codes stay as they are.
 * <p>
 * CLI: {@code java -jar stubs/target/server-standin.jar <plugin.jar|classes dir> [--papi] [--plugin Name]...};
 * the working directory is the server folder (data in {@code plugins/<name>/}, players who have
 * joined before in {@code known-players.txt}). It reads console lines from standard input, echoes
 * each ({@code > join Alice}), runs it and lets one tick pass; while input is idle it ticks in real
 * time; the end of input stops it. Words: {@code join <player> [op]}, {@code quit <player>},
 * {@code chat <player> <text>}, {@code cmd <player> /<command>}, {@code console <command>},
 * {@code tab <player|console> /<partial>}, {@code perm <player> <node> true|false}, {@code op <player>},
 * {@code deop <player>}, {@code meta <player> <key> true|false} (also before a join; kept across joins),
 * {@code world <player> <world>},
 * {@code wait <ticks>} (exactly that many ticks), {@code papi <player> <text>}, {@code stop}.
 * Output: {@code [Alice] text}, {@code [Alice title] title | subtitle}, {@code [Alice actionbar] text},
 * {@code [Alice bossbar] text} (and {@code bossbar removed}), {@code [Alice sound] key volume pitch},
 * {@code [Alice tab] [a, b]}, {@code [console] text}, log lines {@code [INFO] [SKChatCore] message};
 * clickable and hover parts follow the text as {@code <click: run_command /x> <hover: text>}.
 * <p>
 * Tests: {@link #start} a server (one at a time per JVM), {@link #exec} console words (each
 * synchronous, one tick after it; {@code wait N} runs N ticks; ticks only run here, and async
 * tasks finish before each tick), read {@link #seen} and {@link #log}, and {@link #stop} it.
 * Starting the same folder again sees the data the previous run wrote.
 */
public final class StandInServer implements Server {
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";

    private final File folder;
    private final Logger logger = new Logger("Server", null) { };
    private final Plugins plugins = new Plugins(this);
    private final Tasks scheduler = new Tasks(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final List<Human> online = new CopyOnWriteArrayList<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** plugin.yml permission defaults: true, false, op, notop. */
    private final Map<String, String> defaults = new HashMap<>();
    /** Player metadata by lower-case name: Bukkit keeps it across a player's joins; {@code meta} may set it before one. */
    private final Map<String, Map<String, Boolean>> metadata = new ConcurrentHashMap<>();
    /** Names that have joined before, kept in known-players.txt. */
    final Set<String> known = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<String, List<String>> seen = new HashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private boolean realTime;
    private boolean stopped;

    private StandInServer(File folder) {
        this.folder = folder;
        SimpleFormatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel().getName() + "] [" + record.getLoggerName() + "] "
                        + strip(formatter.formatMessage(record));
                synchronized (seen) {
                    System.out.println(line);
                    log.add(line);
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(System.out);
                    }
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    public static void main(String[] args) throws Exception {
        File jar = null;
        boolean papi = false;
        List<String> present = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--papi" -> papi = true;
                case "--plugin" -> present.add(args[++i]);
                default -> jar = new File(args[i]);
            }
        }
        if (jar == null) {
            System.err.println("usage: java -jar server-standin.jar <plugin.jar|classes dir> [--papi] [--plugin Name]...");
            System.exit(2);
        }
        StandInServer server = start(null, jar, papi, present.toArray(new String[0]));
        server.realTime = true;
        BlockingQueue<Input> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(new Input(line));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            input.add(new Input(null));
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            Input next = input.poll(50, TimeUnit.MILLISECONDS);
            if (next == null) {
                server.tick();
            } else if (next.line == null || !server.run(next.line)) {
                break;
            }
        }
        server.stop();
    }

    /** A console line, or null at the end of input. */
    private record Input(String line) { }

    // ===== test API =====

    /** @param folder the server folder; null (from the CLI) for the working directory, so paths print relative */
    public static StandInServer start(File folder, File jar, boolean papi, String... present) {
        if (Bukkit.getServer() != null) {
            throw new IllegalStateException("A stand-in server is still running: stop() it first");
        }
        if (folder != null) {
            folder.mkdirs();
        }
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        try {
            server.worlds.add(new StandInWorld("world"));
            File players = server.file("known-players.txt");
            if (players.exists()) {
                server.known.addAll(Files.readAllLines(players.toPath()));
            }
            for (String name : present) {
                server.enable(new JavaPlugin(server.describe(name), server.file("plugins/" + name)) { });
            }
            if (papi) {
                server.enable(new PlaceholderAPIPlugin(server.describe("PlaceholderAPI"), server.file("plugins/PlaceholderAPI")));
            }
            server.load(jar);
            // A real server is still starting while start-up work runs off the main thread, so no
            // player joins before it is done.
            server.scheduler.awaitAsync();
        } catch (Exception e) {
            server.stop();
            throw new IllegalStateException("Could not start the stand-in server with " + jar, e);
        }
        return server;
    }

    /** One console word, then one tick ({@code wait N}: N ticks, {@code stop}: stop()); async tasks finish first. */
    public void exec(String consoleLine) {
        if (!run(consoleLine)) {
            stop();
        }
        scheduler.awaitAsync();
    }

    /** What a player ("Alice") or "console" was shown so far; non-chat lines tagged, e.g. "title: a | b". */
    public List<String> seen(String playerOrConsole) {
        synchronized (seen) {
            return List.copyOf(seen.getOrDefault(playerOrConsole, List.of()));
        }
    }

    /** The log lines so far, e.g. "[INFO] [SKChatCore] ...". */
    public List<String> log() {
        return List.copyOf(log);
    }

    /** Disables the plugins (last first), drops the tasks left, waits for async ones, frees Bukkit for the next start. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        List<Plugin> list = new ArrayList<>(plugins.plugins.values());
        Collections.reverse(list);
        for (Plugin plugin : list) {
            disable((JavaPlugin) plugin);
        }
        scheduler.shutdown();
        online.forEach(Human::quit);
        online.clear();
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // only the jar handle
            }
        }
    }

    private File file(String path) {
        return folder == null ? new File(path) : new File(folder, path);
    }

    private PluginDescriptionFile describe(String name) {
        return new PluginDescriptionFile(name, "1.0", "");
    }

    /** Reads plugin.yml, creates the main class, registers its commands and permission defaults, enables it. */
    private void load(File jar) throws Exception {
        Map<?, ?> yml;
        try (URLClassLoader files = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
             InputStream in = files.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = yml.get("name").toString();
        if (yml.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((node, spec) -> {
                Object value = spec instanceof Map<?, ?> m ? m.get("default") : null;
                defaults.put(node.toString().toLowerCase(Locale.ROOT),
                        value == null ? "op" : value.toString().toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", ""));
            });
        }
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")),
                yml.get("main").toString());
        PluginClassLoader loader = new PluginClassLoader(jar, getClass().getClassLoader(), description, file("plugins/" + name));
        loaders.add(loader);
        JavaPlugin plugin = loader.getPlugin();
        if (yml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((label, value) -> {
                Map<?, ?> spec = value instanceof Map<?, ?> m ? m : Map.of();
                PluginCommand command = new PluginCommand(label.toString(), plugin);
                if (spec.get("description") != null) {
                    command.setDescription(spec.get("description").toString());
                }
                if (spec.get("usage") != null) {
                    command.setUsage(spec.get("usage").toString());
                }
                if (spec.get("permission") != null) {
                    command.setPermission(spec.get("permission").toString());
                }
                Object aliases = spec.get("aliases");
                if (aliases != null) {
                    command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                            : List.of(aliases.toString()));
                }
                commandMap.register(name, command);
            });
        }
        enable(plugin);
    }

    private void enable(JavaPlugin plugin) {
        plugins.plugins.put(plugin.getName(), plugin);
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", t);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", t);
        }
        scheduler.cancelTasks(plugin);
    }

    // ===== console =====

    private void tick() {
        scheduler.tick();
    }

    /** Runs one console line, then lets one tick pass ({@code wait N}: exactly N); false for stop. */
    private boolean run(String line) {
        print("> " + line);
        String[] w = line.trim().split("\\s+");
        // the rest of the line after the first and the second word, trailing spaces kept (tab needs them)
        String rest1 = line.stripLeading().substring(w[0].length()).stripLeading();
        String rest2 = w.length > 1 ? rest1.substring(w[1].length()).stripLeading() : "";
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> quit(human(w[1]));
                case "chat" -> chat(human(w[1]), rest2);
                case "cmd" -> command(human(w[1]), rest2);
                case "console" -> dispatchCommand(console, rest1.startsWith("/") ? rest1.substring(1) : rest1);
                case "tab" -> tab(w[1].equals("console") ? console : human(w[1]), rest2);
                case "perm" -> human(w[1]).permissions.put(w[2].toLowerCase(Locale.ROOT), Boolean.parseBoolean(w[3]));
                case "op", "deop" -> {
                    boolean op = w[0].equals("op");
                    if (op) {
                        ops.add(w[1]);
                    } else {
                        ops.remove(w[1]);
                    }
                    online.stream().filter(human -> human.getName().equalsIgnoreCase(w[1])).forEach(human -> human.op = op);
                }
                case "meta" -> metadata(w[1]).put(w[2], Boolean.parseBoolean(w[3]));
                case "world" -> {
                    Human human = human(w[1]);
                    World world = worlds.stream().filter(known -> known.getName().equals(w[2])).findFirst().orElse(null);
                    if (world == null) {
                        world = new StandInWorld(w[2]);
                        worlds.add(world);
                        plugins.callEvent(new WorldLoadEvent(world));
                    }
                    human.world = world;
                }
                case "wait" -> {
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) {
                        if (realTime) {
                            Thread.sleep(50);
                        }
                        tick();
                    }
                }
                case "papi" -> {
                    if (PlaceholderAPIPlugin.getInstance() == null) {
                        console.sendMessage(UNKNOWN);
                    } else {
                        console.sendMessage(PlaceholderAPI.setPlaceholders(offline(w[1]), rest2));
                    }
                }
                case "stop" -> {
                    return false;
                }
                default -> print("! unknown word: " + w[0]);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("! " + (e.getMessage() == null ? "missing words" : e.getMessage()));
        } catch (IOException e) {
            print("! " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!w[0].equals("wait")) {
            tick();
        }
        return true;
    }

    Map<String, Boolean> metadata(String name) {
        return metadata.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ConcurrentHashMap<>());
    }

    private Human human(String name) {
        for (Human human : online) {
            if (human.getName().equalsIgnoreCase(name)) {
                return human;
            }
        }
        throw new IllegalArgumentException(name + " is not online");
    }

    private void join(String name, boolean op) throws IOException {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is online already");
        }
        if (op) {
            ops.add(name);
        }
        Human human = new Human(this, name, ops.contains(name), known.contains(name), worlds.get(0));
        if (known.add(name)) {
            Files.writeString(file("known-players.txt").toPath(), name + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        online.add(human);
        PlayerJoinEvent event = new PlayerJoinEvent(human, "\u00a7e" + name + " joined the game");
        plugins.callEvent(event);
        announce(event.getJoinMessage());
    }

    private void quit(Human human) {
        PlayerQuitEvent event = new PlayerQuitEvent(human, "\u00a7e" + human.getName() + " left the game");
        plugins.callEvent(event);
        online.remove(human);
        human.quit();
        announce(event.getQuitMessage());
    }

    private void announce(String message) {
        if (message != null && !message.isEmpty()) {
            console.sendMessage(message);
            online.forEach(player -> player.sendMessage(message));
        }
    }

    private void chat(Human human, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, human, text, new LinkedHashSet<>(online));
        plugins.callEvent(event);
        if (!event.isCancelled()) {
            String line = String.format(event.getFormat(), human.getDisplayName(), event.getMessage());
            console.sendMessage(line);
            event.getRecipients().forEach(player -> player.sendMessage(line));
        }
    }

    private void command(Human human, String text) {
        logger.info(human.getName() + " issued server command: " + text);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(human, text);
        plugins.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(human, event.getMessage().substring(1));
        }
    }

    private void tab(CommandSender sender, String partial) {
        List<String> result = commandMap.tabComplete(sender, partial.startsWith("/") ? partial.substring(1) : partial);
        show(sender == console ? "console" : sender.getName(), "tab", String.valueOf(result == null ? List.of() : result));
    }

    // ===== output =====

    private void print(String line) {
        synchronized (seen) {
            System.out.println(line);
        }
    }

    /** Prints what a player or the console is shown, one line per line of text, and keeps it for seen(). */
    void show(String who, String kind, String text) {
        synchronized (seen) {
            for (String line : strip(text).split("\n", -1)) {
                System.out.println("[" + who + (kind == null ? "" : " " + kind) + "] " + line);
                seen.computeIfAbsent(who, key -> new ArrayList<>()).add(kind == null ? line : kind + ": " + line);
            }
        }
    }

    static String strip(String text) {
        return text.replaceAll("(?i)\u00a7[0-9a-fk-orx]", "");
    }

    /** The text of chat components, then their click and hover events. */
    static String render(BaseComponent... components) {
        StringBuilder out = new StringBuilder(BaseComponent.toPlainText(components));
        Set<String> events = new LinkedHashSet<>();
        for (BaseComponent component : components) {
            collect(component, events);
        }
        events.forEach(event -> out.append(' ').append(event));
        return out.toString();
    }

    private static void collect(BaseComponent component, Set<String> events) {
        ClickEvent click = component.getClickEvent();
        if (click != null) {
            events.add("<click: " + click.getAction().name().toLowerCase(Locale.ROOT) + " " + click.getValue() + ">");
        }
        HoverEvent hover = component.getHoverEvent();
        if (hover != null) {
            StringBuilder text = new StringBuilder();
            for (Content content : hover.getContents()) {
                Object value = content instanceof Text t ? t.getValue() : content;
                text.append(value instanceof BaseComponent[] parts ? BaseComponent.toPlainText(parts) : String.valueOf(value));
            }
            events.add("<hover: " + text + ">");
        }
        if (component.getExtra() != null) {
            component.getExtra().forEach(child -> collect(child, events));
        }
    }

    // ===== permissions =====

    /** Explicit values first, then the plugin.yml default; undeclared nodes default to op, as in Bukkit. */
    boolean permits(boolean op, Map<String, Boolean> explicit, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean set = explicit.get(key);
        if (set != null) {
            return set;
        }
        return switch (defaults.getOrDefault(key, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "notop", "!op" -> !op;
            default -> op;
        };
    }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { show("console", null, message); }
        @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isPermissionSet(String name) { return false; }
        @Override public boolean hasPermission(String name) { return permits(true, Map.of(), name); }
    }

    // ===== Server =====

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Public on the runtime class, as on Paper, for plugins that reach it by reflection. */
    public SimpleCommandMap getCommandMap() { return commandMap; }

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public int getMaxPlayers() { return 20; }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public Plugins getPluginManager() { return plugins; }
    @Override public Tasks getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return new Bar(this, title); }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(human -> human.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(human -> human.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player, else what getOfflinePlayers() would answer for the name. */
    private OfflinePlayer offline(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new Human.Known(this, name, offlineId(name));
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (known) {
            return known.stream().map(name -> new Human.Known(this, name, offlineId(name))).toArray(OfflinePlayer[]::new);
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) {
                return true;
            }
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage(UNKNOWN);
        return false;
    }
}
