package net.beltaza.chatcore;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * One PlaceholderAPI expansion for all modules.
 * <p>
 * The expansion belongs to the platform, not to a module, so that modules can switch off
 * individually without taking {@code %skchatcore_...%} placeholders with them.
 * {@code persist()} keeps the expansion registered across a PlaceholderAPI reload.
 * <p>
 * This class is only loaded when PlaceholderAPI is present - the plugin checks that first and
 * never links against the expansion base class otherwise.
 */
final class ChatCorePlaceholders extends PlaceholderExpansion {

    private final ChatCorePlugin plugin;

    ChatCorePlaceholders(ChatCorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "skchatcore";
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Only the prefix is matched without regard to case. The part after it keeps the caller's
        // casing, e.g. "MSG_Count" finds slot "msg" and hands "Count" on.
        String lowered = params.toLowerCase(Locale.ROOT);
        int under = lowered.indexOf('_');
        // Rejects both a missing underscore (-1) and a leading one (0, empty prefix). Null tells
        // PlaceholderAPI the placeholder is not known.
        if (under <= 0) {
            return null;
        }

        ChatCorePlugin.Slot slot = plugin.slotByPlaceholder(lowered.substring(0, under));
        if (slot == null) {
            return null;
        }
        String rest = params.substring(under + 1);

        // whether a module is switched on.
        if (rest.equalsIgnoreCase("enabled")) {
            // Answers "true" or "false" for every known slot, including ones that are off, in
            // conflict or failed.
            return String.valueOf(slot.state() == ChatCorePlugin.State.ON);
        }

        // everything else belongs to the module and is answered by the module - or nobody asks.
        ChatModule module = slot.module();
        ChatModule.PlaceholderSource source = module == null ? null : module.placeholders();
        return source == null ? null : source.onRequest(player, rest);
    }
}
