// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit.block;

public interface BlockState {
    /** Puts the snapshot back into the world. */
    boolean update(boolean force, boolean applyPhysics);
}
