// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    int getMinHeight();
    int getMaxHeight();
}
