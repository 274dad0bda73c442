package net.beltaza.chatcore;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the real plugin - its plugin.yml, its default config files, {@code ChatCorePlugin} - on the
 * stand-in server in a fresh server folder, the way a server owner starts it.
 */
public abstract class ServerTestBase {

    /** The built plugin: its classes, plugin.yml and default config files. */
    protected static final File CLASSES = classes();

    @TempDir
    protected File folder;

    protected StandInServer server;

    /** Starts the server; {@code papi} installs the PlaceholderAPI stand-in, {@code present} names other plugins. */
    protected StandInServer start(boolean papi, String... present) {
        server = StandInServer.start(folder, CLASSES, papi, present);
        return server;
    }

    protected StandInServer start() {
        return start(false);
    }

    /** Stops and starts the same folder again, as a server restart. */
    protected void restart() {
        server.stop();
        start();
    }

    /** Runs console lines, each followed by one tick. */
    protected void run(String... lines) {
        for (String line : lines) {
            server.exec(line);
        }
    }

    protected List<String> seen(String who) {
        return server.seen(who);
    }

    /** Whether any line the player (or "console") was shown contains the text. */
    protected boolean saw(String who, String text) {
        return seen(who).stream().anyMatch(line -> line.contains(text));
    }

    protected long count(String who, String text) {
        return seen(who).stream().filter(line -> line.contains(text)).count();
    }

    protected boolean logged(String text) {
        return server.log().stream().anyMatch(line -> line.contains(text));
    }

    /** The plugin's data folder inside the server folder. */
    protected File data(String path) {
        return new File(folder, "plugins/SKChatCore/" + path);
    }

    /**
     * Writes a config file before the start: the bundled default with the given path/value pairs
     * changed.
     */
    protected void configure(String file, Object... pathsAndValues) {
        File target = data(file);
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(target.isFile() ? target : new File(CLASSES, file));
            for (int i = 0; i < pathsAndValues.length; i += 2) {
                yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
            }
            target.getParentFile().mkdirs();
            yaml.save(target);
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File classes() {
        try {
            return new File(ChatCorePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
