package net.beltaza.chatcore.welcome;

import org.bukkit.permissions.Permissible;

/**
 * Permission-reading helpers shared by Welcome's listeners and commands.
 *
 * <p>{@link Permissible#hasPermission} answers with the set value or, when nothing
 * is set, with the node's default. {@link #has} can optionally require the node
 * to be explicitly set, so an unset node is never treated as held.
 */
public final class Perms {

    private Perms() {
    }

    /**
     * Whether {@code p} holds {@code node}, allowing only a set value when asked to.
     *
     * @param p          anything with permissions - a player or the console
     * @param node       the permission node; {@code null} or empty is simply not held
     * @param requireSet when true, an <i>unset</i> node is never held; when false,
     *                   this is {@link Permissible#hasPermission}
     */
    public static boolean has(Permissible p, String node, boolean requireSet) {
        if (p == null || node == null || node.isEmpty()) return false;
        // With `requireSet`, a node granted only by its default does not count.
        if (requireSet && !p.isPermissionSet(node)) return false;
        return p.hasPermission(node);
    }

    /**
     * {@code sender}'s right to a command, where no node means open.
     */
    public static boolean permits(Permissible sender, String node) {
        // A null or empty node opens the command to anyone, even a null sender. Otherwise a null
        // sender is refused.
        return node == null || node.isEmpty()
                || (sender != null && sender.hasPermission(node));
    }
}
