package net.beltaza.chatcore.announce;

import org.bukkit.permissions.Permissible;

/**
 * Permission checks that tolerate a missing sender or node.
 */
public final class Perms {

    private Perms() {
    }

    /**
     * Whether {@code who} has {@code node}; a missing sender or node is a denial.
     *
     * @param requireSet {@code true} treats a node that is not explicitly set on
     *        {@code who} as a denial, even for operators
     */
    public static boolean has(Permissible who, String node, boolean requireSet) {
        if (who == null || node == null || node.isEmpty()) return false;
        // isPermissionSet is false for a node granted only through its default or operator status,
        // so requireSet denies those.
        if (requireSet && !who.isPermissionSet(node)) {
            return false;
        }
        return who.hasPermission(node);
    }

    /**
     * A missing or empty node passes; otherwise {@code who} must be present and
     * have the node.
     */
    public static boolean permits(Permissible who, String node) {
        // Unlike has(), an absent node means allowed, and a null sender fails only when a node is
        // given.
        return node == null || node.isEmpty() || (who != null && who.hasPermission(node));
    }
}
