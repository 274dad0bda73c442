package net.beltaza.chatcore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.beltaza.chatcore.announce.AnnounceModule;
import net.beltaza.chatcore.filter.FilterModule;
import net.beltaza.chatcore.lib.SKModule;
import net.beltaza.chatcore.lib.config.ConfigFile;
import net.beltaza.chatcore.lib.platform.Scheduler;
import net.beltaza.chatcore.lib.platform.Startup;
import net.beltaza.chatcore.lib.storage.Storage;
import net.beltaza.chatcore.lib.storage.StorageFactory;
import net.beltaza.chatcore.lib.text.Text;
import net.beltaza.chatcore.msg.MsgModule;
import net.beltaza.chatcore.toggle.ToggleModule;
import net.beltaza.chatcore.welcome.WelcomeModule;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;

/**
 * The platform. Reads {@code settings.yml}, decides how each chat module starts and holds them.
 * <p>
 * Each module has its own config file and its own reload. If one does not start, the other
 * modules still do.
 * <p>
 * A module that is already covered by a dedicated plugin stays off. SKChatCore never contests an
 * established solution - nothing runs twice, and the fix is a single, concrete sentence in the
 * log.
 */
public final class ChatCorePlugin extends SKModule {

    /** What each module is called, which plugins already do its job, which commands it owns. */
    private record Spec(
            String key,
            String label,
            String placeholderPrefix,
            Function<ChatCorePlugin, ChatModule> factory,
            List<String> commands,
            List<String> rivals) {}

    /**
     * Order matters: modules start in this order, are listed in it and stop in reverse order.
     */
    private static final List<Spec> SPECS = List.of(
            new Spec("chat-toggle", "Chat toggle", "chat",
                    ToggleModule::new,
                    List.of("chattoggle", "chatglobaltoggle"),
                    List.of("SKChatToggle", "SKEconomy")),
            new Spec("chat-filter", "Chat filter", "filter",
                    FilterModule::new,
                    List.of("chatclear"),
                    List.of("SKChatGuard", "SKEconomy")),
            new Spec("private-messages", "Private messages", "msg",
                    MsgModule::new,
                    List.of("msg", "r", "msgtoggle", "ignore", "unignore", "ignorelist", "socialspy", "mentions"),
                    List.of("SKMsg", "SKEconomy")),
            new Spec("announcements", "Announcements", "announce",
                    AnnounceModule::new,
                    List.of("broadcast"),
                    List.of("SKBroadcast", "SKAnnounce", "SKEconomy")),
            new Spec("join-messages", "Join messages", "welcome",
                    WelcomeModule::new,
                    List.of("welcome"),
                    List.of("SKWelcome", "SKAnnounce", "SKEconomy")));

    /**
     * OFF: switched off in settings.yml. CONFLICT: a listed rival plugin is installed. FAILED:
     * enable() threw. ON: running.
     */
    public enum State { ON, OFF, CONFLICT, FAILED }

    /** The state of one module slot - decided once when starting, not changed afterwards. */
    public static final class Slot {
        private final Spec spec;
        /**
         * Set before enable() runs, so a failed module keeps its reference here; module() hides it
         * unless the state is ON.
         */
        private volatile ChatModule module;
        private volatile State state = State.OFF;
        private volatile String rival = "";

        private Slot(Spec spec) {
            this.spec = spec;
        }

        public String key() { return spec.key(); }
        public String placeholderPrefix() { return spec.placeholderPrefix(); }
        public State state() { return state; }
        public String rival() { return rival; }

        /** The running module, or {@code null} if the module is not on. */
        public ChatModule module() { return state == State.ON ? module : null; }
    }

    private final List<Slot> slots = new ArrayList<>();
    private volatile ConfigFile config;
    /**
     * Typed as Object so the field names no PlaceholderAPI type; the cast happens only after an
     * expansion was registered.
     */
    private Object placeholders;

    @Override
    public void onEnable() {
        config = loadSettings();

        // The slot is added before the decision, so every spec appears in slots(), and on the
        // status screen, whatever its state.
        for (Spec spec : SPECS) {
            Slot slot = new Slot(spec);
            slots.add(slot);
            decide(slot);
        }

        // Commands of the modules that are not running go back to the server, so that they do
        // not answer in place of other commands of the same name.
        List<String> released = new ArrayList<>();
        // OFF, CONFLICT and FAILED modules all give up their commands.
        for (Slot slot : slots) {
            if (slot.state != State.ON) {
                released.addAll(slot.spec.commands());
            }
        }
        if (!released.isEmpty()) {
            // Runs only after every decision, so the commands of a module that failed to start are
            // released too.
            CommandRelease.release(this, released);
        }

        // The admin command; null if it is missing from plugin.yml.
        PluginCommand command = getCommand("chatcore");
        if (command != null) {
            ChatCoreCommand admin = new ChatCoreCommand(this);
            command.setExecutor(admin);
            command.setTabCompleter(admin);
        }

        // Registered after the modules are decided, so every slot already has its final state from
        // the first request on.
        registerPlaceholders();
        Startup.melde(this);
        getLogger().info(summary() + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    public void onDisable() {
        // Placeholders go first, so no request reaches a module while it is stopping.
        unregisterPlaceholders();
        // reverse: who was attached last goes down first.
        List<Slot> reversed = new ArrayList<>(slots);
        Collections.reverse(reversed);
        for (Slot slot : reversed) {
            // FAILED modules were already disabled in decide(), so only ON modules are stopped
            // here; stop() runs once per module.
            if (slot.state == State.ON && slot.module != null) {
                try {
                    slot.module.disable();
                } catch (RuntimeException | LinkageError t) {
                    getLogger().severe(slot.spec.label() + " did not stop cleanly: " + t);
                }
            }
        }
    }

    // ===== start =====

    private ConfigFile loadSettings() {
        return new ConfigFile(this, "settings.yml").load(true);
    }

    /**
     * Whether this module runs or stays off - and if so, why, loudly.
     * <p>
     * SKChatCore never contests a module that a dedicated plugin already does: the two would
     * react to the same event and then perform the task twice. Each spec lists the plugins that
     * are already responsible. If one of them is present, the spec stays off and the log says
     * exactly which plugin owns the job and what the server operator is to delete to be able to
     * use SKChatCore's module instead.
     */
    private void decide(Slot slot) {
        Spec spec = slot.spec;

        // The switch defaults to true: a key missing from settings.yml runs the module.
        if (!moduleSwitch(spec.key())) {
            slot.state = State.OFF;
            getLogger().info(spec.label() + ": off (modules." + spec.key() + " is false in settings.yml).");
            return;
        }

        // The first rival found, in list order, is the one reported. The module is never
        // constructed in that case.
        for (String rivalName : spec.rivals()) {
            if (getServer().getPluginManager().getPlugin(rivalName) != null) {
                slot.state = State.CONFLICT;
                slot.rival = rivalName;
                getLogger().warning(spec.label() + ": off, because " + rivalName
                        + " is installed and already does this. Nothing runs twice. Remove "
                        + rivalName + " to use this module instead.");
                return;
            }
        }

        ChatModule module = spec.factory().apply(this);
        slot.module = module;
        try {
            module.enable();
            slot.state = State.ON;
        } catch (Exception | LinkageError t) {
            slot.state = State.FAILED;
            // file() is the bare name only while the file is not loaded, and the full path after.
            getLogger().severe(spec.label() + " failed to start - check "
                    + (module.config() == null ? "plugins/" + getName() + "/" : "") + module.file()
                    + ". The other modules keep running.");
            t.printStackTrace();
            try {
                // Lets the module undo a partial start. A failure here is swallowed so the
                // remaining specs still start.
                module.disable();
            } catch (RuntimeException | LinkageError ignored) {
                // the other modules run on anyway.
            }
        }
    }

    /** The module switch belongs to the platform, not to the module - so it reads from there. */
    private boolean moduleSwitch(String key) {
        return config.yaml().getBoolean("modules." + key, true);
    }

    private String summary() {
        List<String> running = new ArrayList<>();
        for (Slot slot : slots) {
            if (slot.state == State.ON) {
                running.add(slot.spec.label());
            }
        }
        return running.isEmpty()
                ? "No module is running - see the lines above"
                : "Running: " + String.join(", ", running);
    }

    // ===== reload =====

    /**
     * Reloads all running modules with their current config. A module that is switched off, or
     * already stays off because a dedicated plugin is present, is left alone. The return value
     * names the modules whose {@code modules.} switch changed - their decision only takes effect
     * on the next restart.
     */
    List<String> reloadAll(CommandSender sender) {
        // Replaced first, so moduleSwitch() and label() below already read the new file.
        config = loadSettings();

        List<String> needsRestart = new ArrayList<>();
        int reloaded = 0;
        for (Slot slot : slots) {
            boolean requested = moduleSwitch(slot.spec.key());
            // Reports only ON switched to false and OFF switched to true. CONFLICT and FAILED
            // slots are not reported, and no state changes until restart.
            if ((slot.state == State.ON && !requested) || (slot.state == State.OFF && requested)) {
                needsRestart.add(label(slot));
            }
            if (slot.state != State.ON) {
                continue;
            }
            try {
                // A module whose reload throws stays ON with whatever config it ended up holding.
                slot.module.reload();
                reloaded++;
            } catch (RuntimeException | LinkageError t) {
                getLogger().severe(slot.spec.label() + " could not be reloaded: " + t);
                t.printStackTrace();
                message(sender, "reload-failed", Map.of("module", label(slot)));
            }
        }

        // Re-registering applies a changed "placeholderapi" switch: false drops the expansion
        // until it is set back.
        unregisterPlaceholders();
        registerPlaceholders();

        // The count covers successful reloads only, e.g. 3 of 4 running modules if one threw.
        message(sender, "reloaded", Map.of("count", String.valueOf(reloaded)));
        return needsRestart;
    }

    // ===== service for the modules =====

    List<Slot> slots() {
        return slots;
    }

    /** What each module is called - the operator renames it in {@code settings.yml}. */
    String label(Slot slot) {
        String custom = config.yaml().getString("module-names." + slot.spec.key(), "");
        // A missing or empty name falls back to the built-in label.
        return custom == null || custom.isEmpty() ? slot.spec.label() : custom;
    }

    Slot slotByPlaceholder(String prefix) {
        for (Slot slot : slots) {
            // Exact comparison; the caller lowercases the prefix first. The prefixes in SPECS are
            // distinct, so the first match is the only one.
            if (slot.spec.placeholderPrefix().equals(prefix)) {
                return slot;
            }
        }
        return null;
    }

    /** The permission that opens all platform commands. Empty = open to all. */
    String adminPermission() {
        String value = config.yaml().getString("permissions.admin", "skchatcore.admin");
        // Trimmed, so a blank value also opens the commands to all.
        return value == null ? "" : value.trim();
    }

    /**
     * Sends one entry of the shared {@code messages:} section with the shared prefix.
     *
     * @param params placeholder names mapped to their values
     */
    void message(CommandSender target, String key, Map<String, String> params) {
        String raw = config.yaml().getString("messages." + key, "");
        // A missing or empty message sends nothing, so an operator can silence a message by
        // blanking it.
        if (target == null || raw == null || raw.isEmpty()) {
            return;
        }
        String prefix = config.yaml().getString("prefix", "");
        // The prefix is joined before the placeholders are applied, so placeholders inside the
        // prefix are filled in too.
        target.sendMessage(Text.chat(Text.apply(
                (prefix == null ? "" : prefix) + raw, params)));
    }

    /** Reply without prefix - for listings and isolated error lines. */
    void line(CommandSender target, String key, Map<String, String> params) {
        String raw = config.yaml().getString("messages." + key, "");
        if (target == null || raw == null || raw.isEmpty()) {
            return;
        }
        target.sendMessage(Text.chat(Text.apply(raw, params)));
    }

    /** The backend open for every module ({@code storage:} section, so there is one setting). */
    Storage openStorage() {
        return StorageFactory.baue(this,
                config.yaml().getConfigurationSection("storage"));
    }

    // ===== PlaceholderAPI =====

    private void registerPlaceholders() {
        // ChatCorePlaceholders is only touched once PlaceholderAPI is found, so it is never loaded
        // without it.
        if (!config.yaml().getBoolean("placeholderapi", true)
                || getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            ChatCorePlaceholders expansion = new ChatCorePlaceholders(this);
            if (expansion.register()) {
                placeholders = expansion;
                getLogger().info("PlaceholderAPI hooked: %skchatcore_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        } catch (Throwable t) {
            getLogger().warning("PlaceholderAPI is installed but the expansion could not be "
                    + "registered: " + t);
        }
    }

    private void unregisterPlaceholders() {
        if (placeholders == null) {
            return;
        }
        try {
            ((ChatCorePlaceholders) placeholders).unregister();
        } catch (Throwable ignored) {
            // nothing left to unregister.
        }
        placeholders = null;
    }
}
