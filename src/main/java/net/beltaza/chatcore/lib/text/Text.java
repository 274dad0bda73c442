package net.beltaza.chatcore.lib.text;

import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * Fills {@code {key}} and {@code %key%} for every entry of the values, in one pass, so a value
     * that holds a placeholder itself (a player's own message) stays as it was typed.
     */
    public static String apply(String text, Map<String, String> values) {
        if (values.isEmpty()) return text;
        StringJoiner keys = new StringJoiner("|");
        for (String key : values.keySet()) keys.add(Pattern.quote(key));
        Matcher m = Pattern.compile("\\{(" + keys + ")\\}|%(" + keys + ")%").matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(values.get(m.group(1) != null ? m.group(1) : m.group(2))));
        }
        return m.appendTail(out).toString();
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
