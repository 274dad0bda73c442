// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'), GOLD('6'),
    GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'), YELLOW('e'),
    WHITE('f'), MAGIC('k', true), BOLD('l', true), STRIKETHROUGH('m', true), UNDERLINE('n', true),
    ITALIC('o', true), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern HEX = Pattern.compile("\u00A7[xX](\u00A7[0-9a-fA-F]){6}");

    private final char code;
    private final boolean format;

    ChatColor(char code) {
        this(code, false);
    }

    ChatColor(char code, boolean format) {
        this.code = code;
        this.format = format;
    }

    public boolean isFormat() { return format; }
    public boolean isColor() { return !format && this != RESET; }

    @Override
    public String toString() { return new String(new char[] {COLOR_CHAR, code}); }

    public static ChatColor getByChar(char code) {
        for (ChatColor color : values()) {
            // An upper-case code such as 'C' finds RED here. Bukkit's own getByChar looks the
            // character up as given, so it returns null for an upper-case code.
            if (color.code == Character.toLowerCase(code)) {
                return color;
            }
        }
        return null;
    }

    /** The colour and formats in effect at the end of the text, as codes. */
    public static String getLastColors(String input) {
        StringBuilder result = new StringBuilder();
        for (int index = input.length() - 2; index >= 0; index--) {
            if (input.charAt(index) != COLOR_CHAR) {
                continue;
            }
            if (index >= 12 && HEX.matcher(input.substring(index - 12, index + 2)).matches()) {
                return input.substring(index - 12, index + 2) + result;
            }
            ChatColor color = getByChar(input.charAt(index + 1));
            if (color != null) {
                result.insert(0, color);
                if (!color.isFormat()) {
                    break;
                }
            }
        }
        return result.toString();
    }
}
