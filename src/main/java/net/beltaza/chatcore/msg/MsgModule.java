package net.beltaza.chatcore.msg;

import java.util.Map;

import net.beltaza.chatcore.ChatCorePlugin;
import net.beltaza.chatcore.ChatModule;
import net.beltaza.chatcore.lib.platform.Scheduler;
import net.beltaza.chatcore.lib.text.Text;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Private messaging - {@code /msg}, {@code /r}, message toggle, ignore list,
 * social spy and chat mentions.
 * <p>
 * The command logic lives in this package ({@link MessageService},
 * {@link MsgStore}, {@link ChatMentions} and friends).
 */
public final class MsgModule extends ChatModule {

    /**
     * Reload swaps in a whole new Settings object; volatile lets other threads see the new one,
     * and readers that need several fields take one local copy first.
     */
    private volatile Settings settings;
    private MsgStore store;
    private MessageService service;
    private ChatIgnoreListener ignoreListener;
    private ChatMentions mentionListener;

    private final MsgPlaceholders placeholders = new MsgPlaceholders(this);

    public MsgModule(ChatCorePlugin plugin) {
        super(plugin, "private-messages", "private-messages.yml", "Private messages");
    }

    @Override
    protected void start() {
        // Settings must exist before the store, because rememberSpies and startAutoSave below read
        // values from it.
        settings = new Settings(config().yaml(), getLogger());

        store = new MsgStore(this, openStorage());
        store.load();
        // This must run after load(), which clears the dirty sets; with spy-remember off it marks
        // every loaded spy dirty so the next save drops their stored flags.
        store.rememberSpies(settings.spyRemember);
        store.startAutoSave(settings.saveIntervalSeconds);

        service = new MessageService(this, store);
        // The service is both the message logic and an event listener, so stop() unregisters it
        // along with the two chat listeners.
        getServer().getPluginManager().registerEvents(service, plugin());

        ignoreListener = new ChatIgnoreListener(this, store);
        mentionListener = new ChatMentions(this, store);
        getServer().getPluginManager().registerEvents(ignoreListener, plugin());
        getServer().getPluginManager().registerEvents(mentionListener, plugin());

        bind("msg", new MsgCommand(this, service));
        bind("r", new ReplyCommand(this, service));
        bind("msgtoggle", new ToggleCommand(this, store));
        bind("ignore", new IgnoreCommand(this, store, IgnoreCommand.Mode.TOGGLE));
        bind("unignore", new IgnoreCommand(this, store, IgnoreCommand.Mode.REMOVE));
        bind("ignorelist", new IgnoreCommand(this, store, IgnoreCommand.Mode.LIST));
        bind("socialspy", new SpyCommand(this, store));
        bind("mentions", new MentionsCommand(this, store));

        getLogger().info("Private messages ready" + (Scheduler.folia() ? " (Folia)" : "")
                + (settings.mentionsEnabled ? ", chat mentions on" : "") + ".");
    }

    @Override
    protected void stop() {
        // Unregister the listeners before the store shuts down.
        for (Object component : new Object[]{service, ignoreListener, mentionListener}) {
            if (component instanceof Listener listener) {
                HandlerList.unregisterAll(listener);
            }
        }
        if (store != null) {
            store.shutdown();
        }
    }

    @Override
    public void reload() {
        // Reload keeps the same store and storage; only the spy persistence and the autosave
        // interval are applied again.
        config().load(true);
        settings = new Settings(config().yaml(), getLogger());
        store.rememberSpies(settings.spyRemember);
        // startAutoSave cancels the running timer first, so repeated reloads never stack timers.
        store.startAutoSave(settings.saveIntervalSeconds);
    }

    @Override
    public PlaceholderSource placeholders() {
        return placeholders;
    }

    @Override
    public String statusDetail() {
        // Read the volatile field once so both flags come from the same Settings, even if a reload
        // runs meanwhile.
        Settings current = settings;
        return "mentions " + (current.mentionsEnabled ? "on" : "off")
                + ", social spy " + (current.spyEnabled ? "on" : "off");
    }

    /**
     * Binds an executor (and, if it is one, the tab completer) to a command from
     * {@code plugin.yml}. A command missing from the file only logs a warning.
     */
    private void bind(String name, CommandExecutor executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().warning("Command '" + name + "' is not declared in plugin.yml - it will not work.");
            return;
        }
        command.setExecutor(executor);
        // Executors that do not complete tabs keep the platform's default completion.
        if (executor instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }

    // --- package-private accessors for the commands -----------------------------------

    Settings settings() { return settings; }
    MsgStore store() { return store; }
    MessageService service() { return service; }

    /** True when the sender holds the given node (an empty node is unrestricted). */
    boolean allowed(CommandSender sender, String permission) {
        // A null or empty node means the command is open to everyone.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Gate that tells the sender which node they are missing. */
    boolean require(CommandSender sender, String permission) {
        if (allowed(sender, permission)) return true;
        // The permission is never null or empty here: allowed() returns true for both, and Map.of
        // would reject a null value.
        deny(sender, "no-permission", Map.of("permission", permission));
        return false;
    }

    /**
     * Sends a message key from private-messages.yml with the module prefix attached.
     * An empty or missing message sends nothing.
     */
    void say(CommandSender sender, String key, Map<String, String> replacements) {
        // A missing key yields "", so an unset message is silently skipped instead of sending a
        // bare prefix.
        String raw = config().yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) return;
        sender.sendMessage(Text.chat(Text.apply(settings.prefix + raw, replacements)));
    }

    void say(CommandSender sender, String key) {
        say(sender, key, Map.of());
    }

    /** Raw access to a messages.* value without the prefix - for composed messages. */
    String text(String key, String fallback) {
        String raw = config().yaml().getString("messages." + key, fallback);
        // A key present but set to null also falls back.
        return raw == null ? fallback : raw;
    }

    /** A say() that also plays the error sound - for failed attempts. */
    void deny(CommandSender sender, String key, Map<String, String> replacements) {
        say(sender, key, replacements);
        // The error sound plays even when the message key is empty and say() sent nothing.
        settings.sounds.play(sender, "error");
    }

    void deny(CommandSender sender, String key) {
        deny(sender, key, Map.of());
    }

    /** The configured module prefix - for the rare message rendered elsewhere. */
    String chatPrefix() { return settings.prefix; }
}
