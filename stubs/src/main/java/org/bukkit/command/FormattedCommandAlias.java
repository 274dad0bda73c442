// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.command;

import org.bukkit.Bukkit;

/** An alias from the server's commands.yml: each format string is run with $1, $2 ... filled in. */
public class FormattedCommandAlias extends Command {
    private final String[] formatStrings;

    public FormattedCommandAlias(String alias, String[] formatStrings) {
        super(alias);
        this.formatStrings = formatStrings;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        boolean result = false;
        for (String format : formatStrings) {
            for (int i = args.length; i > 0; i--) {
                format = format.replace("$" + i, args[i - 1]);
            }
            result |= Bukkit.dispatchCommand(sender, format);
        }
        return result;
    }
}
