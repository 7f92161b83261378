// Stand-in for Bukkit's org.bukkit.permissions.Permissible (with ServerOperator's isOp/setOp folded in).
package org.bukkit.permissions;

public interface Permissible {
    /** Explicit settings win; otherwise the plug-ins' declared defaults; an undeclared node needs op. */
    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean value);
}
