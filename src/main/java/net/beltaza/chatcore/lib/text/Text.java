package net.beltaza.chatcore.lib.text;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/** Colour codes, placeholders and the chat lines that go out as components. */
public final class Text {

    private Text() {
    }

    /** {@code &} colour codes to the section-sign form the client shows. */
    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /** The plain text, without {@code &} or section-sign colour codes, e.g. for the console. */
    public static String strip(String text) {
        return ChatColor.stripColor(chat(text));
    }

    /** Fills {@code {key}} and {@code %key%} for every entry of the values. */
    public static String apply(String text, Map<String, String> values) {
        String out = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            out = out.replace("{" + entry.getKey() + "}", entry.getValue())
                    .replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return out;
    }

    /** The text, coloured here, above the player's hotbar. */
    public static void actionBar(Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }

    /** A chat line that opens the url when clicked; label and hover are coloured here. */
    public static void sendLink(Player player, String label, String url, String hover) {
        send(player, label, new ClickEvent(ClickEvent.Action.OPEN_URL, url), hover);
    }

    /** A chat line that runs the command when clicked; an empty command makes a plain line. */
    public static void sendClickable(Player player, String label, String command, String hover) {
        send(player, label, command.isEmpty() ? null : new ClickEvent(ClickEvent.Action.RUN_COMMAND, command), hover);
    }

    private static void send(Player player, String label, ClickEvent click, String hover) {
        // fromLegacyText, unlike the newer fromLegacy, is in the chat library of every supported server.
        BaseComponent line = new TextComponent(TextComponent.fromLegacyText(chat(label)));
        line.setClickEvent(click);
        if (hover != null && !hover.isEmpty()) {
            line.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(TextComponent.fromLegacyText(chat(hover)))));
        }
        player.spigot().sendMessage(line);
    }
}
