/*
 * Reads the messaging module's YAML configuration once into final fields that the other classes in
 * the package read directly. Every value has a fallback default. Counts and durations get lower
 * bounds, seconds are turned into milliseconds, permission nodes are trimmed, and the sounds
 * section is passed to Sounds.read with the same logger. At the end, a warning is logged if both
 * private-message formats are empty.
 */
package net.beltaza.chatcore.msg;

import java.util.List;
import java.util.logging.Logger;

import net.beltaza.chatcore.lib.sound.Sounds;

import org.bukkit.configuration.file.YamlConfiguration;

final class Settings {

    final String prefix;

    final String consoleName;
    final boolean allowConsole;
    final boolean allowSelfMessage;
    final boolean matchPartialNames;
    final int maxLength;
    final boolean cutInsteadOfRefusing;
    final long cooldownMillis;
    final boolean useDisplayNames;
    final boolean logToConsole;

    final boolean replyAfterSending;
    final boolean replyAfterReceiving;
    final long replyExpireMillis;
    final boolean replyClearOnQuit;

    final boolean toggleEnabled;
    final boolean toggleBlocksSending;
    final boolean toggleInformSender;

    final boolean ignoreEnabled;
    final int ignoreMaxEntries;
    final boolean ignoreAllowBypassHolders;
    final boolean ignoreFakeConfirmation;
    final boolean ignoreBlocksSendingToIgnored;
    final boolean ignoreAffectsChat;

    final boolean spyEnabled;
    final boolean spySkipOwn;
    final boolean spyRemember;

    final boolean colorsEnabled;

    final boolean mentionsEnabled;
    final MentionMatcher.Rules mentionRules;
    final String mentionFormat;
    final String mentionFormatPlain;
    final long mentionCooldownMillis;
    final int mentionMaxPings;
    final boolean mentionAfkNotice;

    final String permMention;
    final String permMentionToggle;
    final String permUse;

    final String permReply;
    final String permToggle;
    final String permIgnore;
    final String permSpy;
    final String permBypassToggle;
    final String permBypassIgnore;
    final String permBypassCooldown;
    final String permColors;

    final Sounds sounds;

    final String formatToSender;
    final String formatToReceiver;
    final String formatSpy;
    final String receiverHover;
    final String receiverClick;
    final String receiverActionBar;
    final List<String> suggestMessage;
    final List<String> suggestReply;

    final int saveIntervalSeconds;

    Settings(YamlConfiguration config, Logger logger) {
        this.prefix = config.getString("prefix", "");

        this.consoleName = config.getString("delivery.console-name", "Console");
        this.allowConsole = config.getBoolean("delivery.allow-console", true);
        this.allowSelfMessage = config.getBoolean("delivery.allow-self-message", false);
        this.matchPartialNames = config.getBoolean("delivery.match-partial-names", false);
        // Negative lengths become 0. The value is stored as read and not interpreted further here.
        this.maxLength = Math.max(0, config.getInt("delivery.max-length", 200));
        this.cutInsteadOfRefusing = config.getBoolean("delivery.cut-instead-of-refusing", false);
        // Fractional seconds are allowed: 1.5 becomes 1500 ms. Negative values become 0, and the
        // cast drops any fraction of a millisecond.
        this.cooldownMillis = (long) (Math.max(0.0, config.getDouble("delivery.cooldown-seconds", 0.0)) * 1000);
        this.useDisplayNames = config.getBoolean("delivery.use-display-names", false);
        this.logToConsole = config.getBoolean("delivery.log-to-console", true);

        this.replyAfterSending = config.getBoolean("reply.target-after-sending", true);
        this.replyAfterReceiving = config.getBoolean("reply.target-after-receiving", true);
        // Unlike the cooldown, this is read as whole seconds. For example, 30 becomes 30000 ms,
        // and negative values become 0.
        this.replyExpireMillis = Math.max(0, config.getLong("reply.expire-seconds", 0)) * 1000;
        this.replyClearOnQuit = config.getBoolean("reply.clear-on-quit", true);

        this.toggleEnabled = config.getBoolean("toggle.enabled", true);
        this.toggleBlocksSending = config.getBoolean("toggle.blocks-sending", true);
        this.toggleInformSender = config.getBoolean("toggle.inform-sender", true);

        this.ignoreEnabled = config.getBoolean("ignore.enabled", true);
        // A negative limit becomes 0. There is no upper bound.
        this.ignoreMaxEntries = Math.max(0, config.getInt("ignore.max-entries", 100));
        this.ignoreAllowBypassHolders = config.getBoolean("ignore.allow-ignoring-bypass-holders", false);
        this.ignoreFakeConfirmation = config.getBoolean("ignore.fake-confirmation", true);
        this.ignoreBlocksSendingToIgnored = config.getBoolean("ignore.blocks-sending-to-ignored", true);
        this.ignoreAffectsChat = config.getBoolean("ignore.affects-chat", true);

        this.spyEnabled = config.getBoolean("social-spy.enabled", true);
        this.spySkipOwn = config.getBoolean("social-spy.skip-own-conversations", true);
        this.spyRemember = config.getBoolean("social-spy.remember", true);

        this.colorsEnabled = config.getBoolean("message-colors.enabled", true);

        this.mentionsEnabled = config.getBoolean("mentions.enabled", true);
        // The arguments are in this order: plain names on or off, plain minimum length with a
        // floor of 3, fuzzy on or off, and fuzzy minimum length with a floor of 4. For example,
        // plain-min-length 2 is stored as 3.
        this.mentionRules = new MentionMatcher.Rules(
                config.getBoolean("mentions.plain-names", true),
                Math.max(3, config.getInt("mentions.plain-min-length", 4)),
                config.getBoolean("mentions.fuzzy.enabled", true),
                Math.max(4, config.getInt("mentions.fuzzy.min-length", 5)));
        this.mentionFormat = config.getString("mentions.highlight", "&e@%name%");
        this.mentionFormatPlain = config.getString("mentions.highlight-plain", "&e%name%");
        // The default of 10 seconds becomes 10000 ms. Negative values become 0.
        this.mentionCooldownMillis = (long) (Math.max(0, config.getDouble("mentions.cooldown-seconds", 10.0)) * 1000);
        // At least one ping per message is always allowed, even if 0 or a negative number is
        // configured.
        this.mentionMaxPings = Math.max(1, config.getInt("mentions.max-pings-per-message", 3));
        this.mentionAfkNotice = config.getBoolean("mentions.afk-notice", true);
        // Permission nodes are trimmed so that spaces around a value in the YAML do not become
        // part of the node name.
        this.permMention = config.getString("permissions.mention", "skchatcore.msg.mention").trim();
        this.permMentionToggle = config.getString("permissions.mention-toggle", "skchatcore.msg.mention.toggle").trim();
        this.permUse = config.getString("permissions.use", "skchatcore.msg.use").trim();

        this.permReply = config.getString("permissions.reply", "skchatcore.msg.reply").trim();
        this.permToggle = config.getString("permissions.toggle", "skchatcore.msg.toggle").trim();
        this.permIgnore = config.getString("permissions.ignore", "skchatcore.msg.ignore").trim();
        this.permSpy = config.getString("permissions.spy", "skchatcore.msg.spy").trim();
        this.permBypassToggle = config.getString("permissions.bypass-toggle", "skchatcore.msg.bypass.toggle").trim();
        this.permBypassIgnore = config.getString("permissions.bypass-ignore", "skchatcore.msg.bypass.ignore").trim();
        this.permBypassCooldown = config.getString("permissions.bypass-cooldown", "skchatcore.msg.bypass.cooldown").trim();
        this.permColors = config.getString("permissions.colors", "skchatcore.msg.colors").trim();

        // If there is no sounds section, getConfigurationSection returns null and read returns an
        // empty Sounds, so every sound key stays silent.
        this.sounds = Sounds.read(config.getConfigurationSection("sounds"), logger);

        this.formatToSender = config.getString("formats.to-sender", "");
        this.formatToReceiver = config.getString("formats.to-receiver", "");
        this.formatSpy = config.getString("formats.social-spy", "");
        this.receiverHover = config.getString("formats.receiver-hover", "");
        // Only the click value is trimmed. Hover and action-bar text keep their spacing.
        this.receiverClick = config.getString("formats.receiver-click", "").trim();
        this.receiverActionBar = config.getString("formats.receiver-action-bar", "");
        // A missing list comes back as an empty list, which leaves no extra suggestions.
        this.suggestMessage = config.getStringList("tab-suggestions.message");
        this.suggestReply = config.getStringList("tab-suggestions.reply");

        // Unlike most numbers here, this value gets no lower bound, so zero or negative values
        // pass through as configured.
        this.saveIntervalSeconds = config.getInt("data.save-interval-seconds", 300);

        // The warning fires only when both formats are empty. An empty format on just one side is
        // accepted silently.
        if (this.formatToSender.isEmpty() && this.formatToReceiver.isEmpty()) {
            logger.warning("formats.to-sender and formats.to-receiver are both empty"
                    + " - private messages will not be visible to anyone.");
        }
    }
}
