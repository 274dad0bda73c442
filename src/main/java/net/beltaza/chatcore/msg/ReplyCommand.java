/*
 * Handles the reply command: checks console access and the reply permission, joins the arguments
 * into the message, looks up the sender's stored reply target through MessageService, resolves it
 * to a live recipient and sends. Each failure sends a message key and stops, and true is always
 * returned.
 */
package net.beltaza.chatcore.msg;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ReplyCommand implements CommandExecutor, TabCompleter {

    private final MsgModule plugin;
    private final MessageService service;

    ReplyCommand(MsgModule plugin, MessageService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings s = plugin.settings();
        // Players always pass; console is turned away only when allowConsole is off.
        if (!(sender instanceof Player) && !s.allowConsole) {
            plugin.say(sender, "players-only");
            return true;
        }
        if (!plugin.require(sender, s.permReply)) return true;

        String message = MsgCommand.join(args, 0);
        if (message.isBlank()) {
            plugin.say(sender, "usage-reply");
            return true;
        }

        // Null means the sender has no one to reply to yet.
        MessageService.ReplyTarget target = service.replyTarget(sender);
        if (target == null) {
            plugin.deny(sender, "no-reply-target");
            return true;
        }

        // Resolve the reply target again on every reply.
        CommandSender recipient = service.resolve(target, sender);
        // Null means the target cannot be reached now; its stored name is stripped of codes before
        // being shown.
        if (recipient == null) {
            plugin.deny(sender, "player-not-online", Map.of("player", MessageService.stripCodes(target.name())));
            return true;
        }
        service.send(sender, recipient, message);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return MsgCommand.hints(plugin.settings().suggestReply, args);
    }
}
