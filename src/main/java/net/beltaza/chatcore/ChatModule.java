package net.beltaza.chatcore;

import java.io.File;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.beltaza.chatcore.lib.config.ConfigFile;
import net.beltaza.chatcore.lib.storage.Storage;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One part of SKChatCore: chat toggle, filter, private messages, announcements or join messages.
 * <p>
 * A module does not stand on its own: plugin, server, commands and the backend come from the
 * platform. If it fails to start, only this module goes down - not the other modules. Whether it
 * runs at all is decided by the platform in {@code settings.yml}.
 */
public abstract class ChatModule {

    /** An already rendered PAPI value - or {@code null}, if the module is not responsible. */
    public interface PlaceholderSource {
        String onRequest(OfflinePlayer player, String params);
    }

    /** The owner of this module - plugin and server calls are delegated to it. */
    private final ChatCorePlugin host;

    /** Switch-on key under {@code modules:} in {@code settings.yml} ("chat-toggle", "private-messages" ...). */
    private final String key;

    /** Own config file name. */
    private final String file;

    /** Root sections of the own file, handed to the config loader. */
    private final String[] ownSections;

    /** Records come out of here prefixed with the module's log name and log under {@link #host}. */
    private final Logger logger;

    private volatile ConfigFile config;

    protected ChatModule(ChatCorePlugin host, String key, String file, String logName, String... ownSections) {
        this.host = host;
        this.key = key;
        this.file = file;
        // A null varargs array becomes an empty one, so the loader always gets an array.
        this.ownSections = ownSections == null ? new String[0] : ownSections;
        this.logger = new ModuleLogger(host.getLogger(), logName);
    }

    // ===== lifecycle =====

    /** Set up the module. On an exception the platform calls {@link #stop()}. */
    protected abstract void start() throws Exception;

    /** Deregister the module. Called exactly once, including on modules that failed on startup. */
    protected void stop() {
    }

    /**
     * Reload with current config. By default just the file - overriding this without calling
     * {@code super.reload()} means the module never sees its new config again.
     */
    public void reload() {
        reloadConfigFile();
    }

    /** One line on the {@code status} screen - details that go beyond {@code ON}. */
    public String statusDetail() {
        return null;
    }

    /** Delivered value within this module's PAPI namespace - or {@code null} when not present. */
    public PlaceholderSource placeholders() {
        return null;
    }

    final void enable() throws Exception {
        // Config is loaded before start(), so start() can read config(). If loading throws,
        // start() never runs, but the platform still calls stop(), where config() is then null.
        this.config = load();
        start();
    }

    final void disable() {
        stop();
    }

    // ===== config =====

    private ConfigFile load() {
        return new ConfigFile(host, file).load(true, ownSections);
    }

    /** The live config for this module - must not be cached across a reload. */
    public ConfigFile config() {
        return config;
    }

    protected void reloadConfigFile() {
        // Swapped in a single write; code still holding the old ConfigFile keeps the old values,
        // which is why config() must not be cached.
        this.config = load();
    }

    // ===== infrastructure =====

    public JavaPlugin plugin() {
        return host;
    }

    public ChatCorePlugin host() {
        return host;
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return host.getServer();
    }

    public PluginCommand getCommand(String name) {
        return host.getCommand(name);
    }

    public File getDataFolder() {
        return host.getDataFolder();
    }

    public PluginDescriptionFile getDescription() {
        return host.getDescription();
    }

    public String getName() {
        return host.getName();
    }

    public boolean isEnabled() {
        return host.isEnabled();
    }

    // ===== identity =====

    /** Switch-on key under {@code modules:}. */
    public String key() {
        return key;
    }

    /**
     * Current path of the own config file - shown on the status screen and in start errors.
     */
    public String file() {
        ConfigFile current = config;
        // Before the first successful load the bare file name is shown; afterwards the path
        // reported by ConfigFile.
        return current == null ? file : current.realPath();
    }

    // ===== cross-module service =====

    /**
     * The platform storage. Modules decide for themselves whether they want to store anything -
     * if so, through this method, so that the backend is configured only once in
     * {@code settings.yml}.
     */
    protected Storage openStorage() {
        return host.openStorage();
    }

    /** Prefixes every record of this module and hands it to the owner logger. */
    private static final class ModuleLogger extends Logger {

        private final Logger owner;
        private final String tag;

        ModuleLogger(Logger host, String logName) {
            // Named like the host and without a resource bundle. The parent is the host, so level
            // checks inherit the host's effective level.
            super(host.getName(), null);
            this.owner = host;
            this.tag = "[" + logName + "] ";
            setParent(host);
        }

        @Override
        public void log(LogRecord record) {
            // The record is changed in place, e.g. logName "Filter" turns "started" into "[Filter]
            // started".
            record.setMessage(tag + record.getMessage());
            // the record is logged under the owner's name.
            record.setLoggerName(owner.getName());
            // Delivered through the owner, so the owner's level, filter and handlers decide the
            // output.
            owner.log(record);
        }
    }
}
