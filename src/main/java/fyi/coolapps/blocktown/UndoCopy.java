/*
 * A plain holder filled by a job before it places blocks and read when undoing: a W×H×L box at
 * x0,y0,z0 in world, with each cell stored as a palette id, and tile states kept apart.
 */
package fyi.coolapps.blocktown;

import java.util.Map;

import org.bukkit.block.BlockState;

/** The blocks a job found before placing, kept so the build can be put back. */
final class UndoCopy {
    String world;
    int x0, y0, z0, W, H, L;
    boolean[] mask;                 // columns, x + z*W; null for the whole box
    int part;                       // plan piece, or -1
    String[] palette;               // old block states (or "keep") by id
    int[] index;                    // cell -> palette id
    Map<Integer, BlockState> tiles; // cell -> tile state snapshot
    long stamp;                     // when reading ended
}
