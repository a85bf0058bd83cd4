// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface Block {
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
    /** A snapshot of the block; a TileState for blocks that hold contents. */
    BlockState getState();
}
