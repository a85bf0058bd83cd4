package fyi.coolapps.blocktown;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitTask;

/**
 * A queue of block placements (or unplacements) ticked over several server ticks. Run it a
 * tick at a time until it finishes; when saving, the old blocks go to the plugin as an UndoCopy.
 */
final class Job implements Runnable {

    /**
     * Called at most once per job: with false from stop() if it had not finished, or with true
     * when placing completes.
     */
    interface Done { void done(Job j, boolean ok); }

    final Blocktown plugin;
    final CommandSender who;
    final World world;
    final int x0, y0, z0;
    final int W, H, L;
    final boolean isUndo;
    final String label;

    private final BlockData[] data;          // palette indices -> states to *place*
    private final String[] dataText;         // and the same as text, for comparing
    private final short[] boxIndex;          // full box, x + W*z + W*L*y; null for undo
    private final int boxH;                  // height of the box
    private final int[] undoIndex;           // undo only: palette index per cell; null otherwise
    private final Map<Integer, BlockState> tilesToRestore;  // undo only, put back once everything is placed
    private final boolean save;
    private final int[] order;               // which cells to do, in chunk-load order
    private final boolean[] mask;
    private boolean[] keepAbove;               // per column: whether cells above the box are kept; null otherwise
    private int keepIdx = -1;                // where "keep" sits in the (possibly small) palette, -1 if none
    private boolean merge;                   // leave the world's blocks where the box has air
    private boolean[] airy;                  // per palette entry: is this air? (merge mode never places air)
    private final Done done;

    int part = -1;                            // chunk-grid piece this was for, or -1 for a region do/undo
    private BukkitTask task;

    private int phase;                       // 0 = saving the old blocks, 1 = placing, 2 = finished (or stopped)
    private int cursor;
    private int lastShown;                   // the last quarter-done we announced in chat

    // filled in while saving the old state, for the undo copy
    private int[] oldIndex;
    private Map<String, Integer> oldPalette;
    private Map<Integer, BlockState> tiles;
    private boolean[] skip;                  // per order position: cells to leave alone while placing
    private long placed;                     // blocks actually put down (repaints skip most of the box)
    private boolean repaint;
    UndoCopy copy;                           // kept once saved

    private Job(Blocktown plugin, CommandSender who, World world,
                int x0, int y0, int z0, int W, int H, int L,
                String[] palette, short[] boxIndex, int boxH, int[] undoIndex, Map<Integer, BlockState> tilesToRestore,
                boolean save, String label, boolean[] mask, Done done) {
        this.plugin = plugin; this.who = who; this.world = world;
        this.x0 = x0; this.y0 = y0; this.z0 = z0;
        this.W = W; this.H = H; this.L = L;
        this.boxIndex = boxIndex; this.boxH = boxH;
        this.undoIndex = undoIndex; this.tilesToRestore = tilesToRestore;
        this.isUndo = undoIndex != null;
        this.save = save; this.label = label; this.done = done;

        data = new BlockData[palette.length];
        dataText = new String[palette.length];
        for (int i = 0; i < palette.length; i++) {
            // "keep" means: leave the world's block as it is. As a block it's air; leave() does
            // the leaving.
            if ("keep".equals(palette[i])) { keepIdx = i; palette = palette.clone(); palette[i] = "air"; }
            BlockData d = blockData(plugin, palette[i]);
            data[i] = d;
            dataText[i] = d.getAsString();
        }
        this.mask = mask;
        this.order = order(x0, z0, W, H, L, mask);
        // Without saving, the job skips reading and goes straight to placing.
        this.phase = save ? 0 : 1;
    }

    private static final Map<String, String> STAND_IN = new HashMap<>();

    /**
     * A block state, or the nearest relative this server has when it lacks this one. The
     * stand-in is remembered per name, so it is looked for and logged only once.
     */
    static BlockData blockData(Blocktown plugin, String name) {
        // The prefix is 10 characters, so "minecraft:stone" becomes "stone". Other namespaces stay
        // in the name and still get "minecraft:" put in front.
        String fixed = name.startsWith("minecraft:") ? name.substring(10) : name;
        // STAND_IN is a plain HashMap, so every read and write goes through this lock.
        synchronized (STAND_IN) {
            String known = STAND_IN.get(fixed);
            if (known != null) return Bukkit.createBlockData("minecraft:" + known);
        }
        try {
            return Bukkit.createBlockData("minecraft:" + fixed);
        } catch (IllegalArgumentException e) {
            // Not a block on this server: try its stand-ins in turn.
            for (String f : Blocks.fallbacks(fixed)) try {
                BlockData d = Bukkit.createBlockData("minecraft:" + f);
                synchronized (STAND_IN) { STAND_IN.put(fixed, f); }
                plugin.getLogger().info("This server has no " + Blocks.base(fixed) + "; using " + Blocks.base(f) + " instead");
                return d;
            } catch (IllegalArgumentException ignore) { }
            // The air result is not cached, so this warning repeats every time the name is looked
            // up.
            plugin.getLogger().warning("Unknown block " + fixed + ", placing air instead");
            return Bukkit.createBlockData("minecraft:air");
        }
    }

    static Job build(Blocktown plugin, CommandSender who, World world, int x0, int y0, int z0, Generator.Box box,
                     int height, boolean save, String label, Done done) {
        return build(plugin, who, world, x0, y0, z0, box, height, save, label, false, done);
    }

    static Job build(Blocktown plugin, CommandSender who, World world, int x0, int y0, int z0, Generator.Box box,
                     int height, boolean save, String label, boolean merge, Done done) {
        // H can exceed the box height; cells above box.H take their block from target(), as kept
        // or air.
        Job j = new Job(plugin, who, world, x0, y0, z0, box.W, Math.max(box.H, height), box.L,
            box.palette, box.blocks, box.H, null, null, save, label, box.mask, done);
        j.keepAbove = box.keepAbove;
        j.merge = merge;
        if (merge) {
            j.airy = new boolean[box.palette.length];
            // Any palette entry whose base name ends in "air" counts as air here.
            for (int i = 0; i < box.palette.length; i++) j.airy[i] = Blocks.base(box.palette[i]).endsWith("air");
        }
        return j;
    }

    /**
     * Re-generate in place without saving: cells whose palette name is the same in the old
     * and the new box are skipped.
     */
    static Job repaint(Blocktown plugin, CommandSender who, World world, int x0, int y0, int z0, Generator.Box was,
                       Generator.Box now, String label, Done done) {
        // A repaint never saves, so skip stays null and every cell is placed unless an old box is
        // given.
        Job j = new Job(plugin, who, world, x0, y0, z0, now.W, now.H, now.L,
            now.palette, now.blocks, now.H, null, null, false, label, now.mask, done);
        j.repaint = true;
        if (was != null) {
            // Compare cell by cell, in placing order.
            j.skip = new boolean[j.order.length];
            for (int k = 0; k < j.order.length; k++) {
                int i = j.order[k];
                // Cell indices from now's order are used on was.blocks, so was must have the same
                // W, H, L and layout as now.
                j.skip[k] = was.palette[was.blocks[i]].equals(now.palette[now.blocks[i]]);
            }
        }
        return j;
    }

    /** Blocks that will actually be placed - everything, or the ones that differ in a repaint. */
    int toSet() {
        // This counts order positions, not skipped ones. Without a skip array, every position
        // counts.
        if (skip == null) return order.length;
        int n = 0;
        for (boolean k : skip) if (!k) n++;
        return n;
    }

    /** A copy of a previous build's undo data, ready to be put back. */
    static Job undo(Blocktown plugin, CommandSender who, World world, UndoCopy u, Done done) {
        // A non-null undo index is what makes isUndo true. The box index stays null and boxH stays
        // 0.
        return new Job(plugin, who, world, u.x0, u.y0, u.z0, u.W, u.H, u.L,
            u.palette, null, 0, u.index, u.tiles, false, "undo", u.mask, done);
    }

    /**
     * The order to put a mask's cells in - or to do everything if there is no mask - grouped
     * by chunk. Consecutive block placements then usually stay in one chunk, so the server
     * loads and drops far fewer chunks than a plain y/z/x sweep over a wide area would.
     */
    private static int[] order(int x0, int z0, int W, int H, int L, boolean[] mask) {
        int columns = W * L;
        // With a mask, only its set columns are visited, so the array holds masked columns times
        // H.
        if (mask != null) { columns = 0; for (boolean b : mask) if (b) columns++; }
        int[] o = new int[columns * H];
        int k = 0;
        // floorDiv rounds toward minus infinity, so negative coordinates land in the right chunk.
        // With x0 = -5 and W = 30, cx0 = -1 and cx1 = 1, where plain division would give 0.
        int cx0 = Math.floorDiv(x0, 16), cx1 = Math.floorDiv(x0 + W - 1, 16);
        int cz0 = Math.floorDiv(z0, 16), cz1 = Math.floorDiv(z0 + L - 1, 16);
        for (int cz = cz0; cz <= cz1; cz++)
            for (int cx = cx0; cx <= cx1; cx++) {
                // This clips the chunk to the box. For cx = -1 and x0 = -5, xa = max(0, -11) = 0
                // and xb = min(29, 4) = 4, which is world x -5..-1.
                int xa = Math.max(0, cx * 16 - x0), xb = Math.min(W - 1, cx * 16 + 15 - x0);
                int za = Math.max(0, cz * 16 - z0), zb = Math.min(L - 1, cz * 16 + 15 - z0);
                for (int y = 0; y < H; y++)            // layer by layer within the chunk
                    for (int z = za; z <= zb; z++)
                        for (int x = xa; x <= xb; x++)
                            if (mask == null || mask[x + z * W])
                                o[k++] = x + z * W + y * W * L;
            }
        return o;
    }

    /** Begin ticking. */
    void start() {
        if (save) {
            // Sized for the whole box, though only cells in order are filled. skip has one entry
            // per order position.
            oldIndex = new int[W * H * L];
            oldPalette = new HashMap<>();
            tiles = new HashMap<>();
            skip = new boolean[order.length];
        }
        // runTaskTimer runs run() on the main server thread, first one tick later and then every
        // tick.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, 1L, 1L);
    }

    /** Stop ticking. Does not undo what was already placed. */
    void stop() {
        if (task != null) task.cancel();
        task = null;
        // A job that already finished is not reported again as failed.
        if (phase < 2) done.done(this, false);
        phase = 2;
    }

    boolean running() { return phase < 2; }

    /** 0-99 while running, 100 when finished. */
    int percent() {
        // Reading fills 0-50. With 1000 cells and cursor 500, this gives 25. The long keeps
        // cursor*100 from overflowing.
        if (phase == 0) return save ? (int) (cursor * 100L / order.length / 2) : 0;
        int base = save ? 50 : 0, span = save ? 50 : 100;
        // Placing after a save fills 50-100. Cursor 500 of 1000 gives 75.
        return phase >= 2 ? 100 : base + (int) ((long) cursor * span / order.length);
    }

    /** What the job is doing right now, translated. */
    String phaseName() {
        return Messages.get(phase == 0 ? "phase.reading" : phase == 1 ? (isUndo ? "phase.putting-back" : "phase.placing") : "phase.done");
    }

    /** "keep": a place to leave the world's own block. */
    private boolean leave(int t) {
        // merge: where the map says air, the world's block stays.
        return (keepIdx >= 0 && t == keepIdx)
            || (merge && airy != null && t >= 0 && t < airy.length && airy[t]);
    }

    /** Whether the job has touched anything yet - a repaint that only ever met matching
     *  blocks did no work. */
    boolean placedAny() { return phase > 0 && placed > 0; }

    /** The palette index a cell at this cell index should end up holding. */
    private int target(int i) {
        if (isUndo) return undoIndex[i];
        // y is the outermost term of the index, so i < W*L*boxH exactly when y < boxH. With W = L
        // = 10 and boxH = 5, cell 500 is the first above the box.
        if (i < W * L * boxH) return boxIndex[i];
        // Above the box: "keep" where the column is flagged, air otherwise.
        return (keepAbove != null && keepIdx >= 0 && keepAbove[i % (W * L)]) ? keepIdx : 0;
    }

    // Blocks that may carry a tile state (inventories, sign text and the like) worth saving for
    // undo; matched on the state text.
    private static final Pattern MAY_HOLD = Pattern.compile(
        "chest|barrel|shulker|furnace|smoker|hopper|dispenser|dropper|brewing|lectern|jukebox|sign|banner|"
        + "beacon|spawner|bee|campfire|command_block|structure_block|jigsaw|skull|head|bell|conduit|"
        + "gateway|enchanting|daylight|comparator|bed|bookshelf|pot|crafter|vault|suspicious|sculk|creaking|"
        + "note_block");

    @Override public void run() {
        int budget = plugin.settings.blocksPerTick;

        if (phase == 0) {
            // Reading is cheaper than placing, so twice the budget per tick.
            int end = Math.min(order.length, cursor + budget * 2);
            while (cursor < end) {
                int i = order[cursor];
                // This reverses the index layout. With W = 4 and L = 3, i = 29 gives x = 1, z = 7
                // % 3 = 1, y = 2.
                int x = i % W, z = (i / W) % L, y = i / (W * L);
                int tg = target(i);
                // A "keep" cell is recorded as "keep", so undo leaves it alone too.
                if (keepIdx >= 0 && tg == keepIdx) {
                    Integer kid = oldPalette.get("keep");
                    // Ids are handed out as the current map size, so they stay dense from 0 and
                    // fill u.palette without gaps.
                    if (kid == null) { kid = oldPalette.size(); oldPalette.put("keep", kid); }
                    oldIndex[i] = kid;
                    skip[cursor] = true;
                    cursor++;
                    continue;
                }
                Block block = world.getBlockAt(x0 + x, y0 + y, z0 + z);
                String old = block.getBlockData().getAsString();
                // The contents of a keeping block ride along in its state: keep them for undo.
                if (MAY_HOLD.matcher(old).find()) {
                    BlockState st = block.getState();
                    // The state is taken before anything is placed, keyed by cell index for undo.
                    if (st instanceof TileState) tiles.put(i, st);
                }
                Integer id = oldPalette.get(old);
                if (id == null) { id = oldPalette.size(); oldPalette.put(old, id); }
                oldIndex[i] = id;
                // Nothing to place where the block is left alone or already matches.
                skip[cursor] = leave(tg) || old.equals(dataText[tg]);
                cursor++;
            }
            if (cursor >= order.length) {
                // Reading done: hand over the undo copy and start placing.
                UndoCopy u = new UndoCopy();
                u.world = world.getName(); u.x0 = x0; u.y0 = y0; u.z0 = z0; u.W = W; u.H = H; u.L = L;
                u.mask = mask;
                u.part = part;
                u.palette = new String[oldPalette.size()];
                for (Map.Entry<String, Integer> e : oldPalette.entrySet()) u.palette[e.getValue()] = e.getKey();
                // The undo copy shares the oldIndex array and the tiles map with this job.
                u.index = oldIndex; u.tiles = tiles; u.stamp = System.currentTimeMillis();
                copy = u;
                // This runs before any block is placed, so the copy is handed over even if the job
                // is stopped partway through placing.
                plugin.saveUndo(this, u);
                // The cursor restarts so placing walks the same order from the beginning.
                phase = 1; cursor = 0;
            }
            progress();
            return;
        }

        if (phase == 1) {
            int n = 0;
            // Only real placements count against the budget. One tick can pass over any number of
            // skipped cells.
            while (cursor < order.length && n < budget) {
                int k = cursor++;
                if (skip != null && skip[k]) continue;      // already the right block - don't even relight it
                int i = order[k];
                int x = i % W, z = (i / W) % L, y = i / (W * L);
                // A "keep" cell is the world's own - leaving it alone is what keeps it.
                if (leave(target(i))) continue;
                Block b = world.getBlockAt(x0 + x, y0 + y, z0 + z);
                b.setBlockData(data[target(i)], false);   // false = don't push neighbour updates
                placed++; n++;
            }
            progress();
            // Completion is checked after progress(), which never announces 100.
            if (cursor >= order.length) {
                // Put back what the keeping blocks held - after everything else is placed.
                if (tilesToRestore != null) for (BlockState st : tilesToRestore.values())
                    try { st.update(true, false); } catch (RuntimeException ex) {
                        plugin.getLogger().warning("Could not put back a block's contents: " + ex);
                    }
                phase = 2;
                if (task != null) task.cancel();
                task = null;
                // phase is already 2 here, so running() is false inside the callback.
                done.done(this, true);
            }
        }
    }

    /** Blocks actually placed so far (a repaint places fewer than the cell count). */
    long placed() { return placed; }

    /** Whether this job re-applies a palette over an existing landscape (see {@link #repaint}). */
    boolean isRepaint() { return repaint; }

    /** Tell whoever asked, once a quarter of the way through, so they don't stare at silence. */
    private void progress() {
        int p = percent();
        // This rounds down to a quarter, so 63 becomes 50. lastShown starts at 0, so 0 is never
        // announced, and each quarter is announced at most once.
        int step = p / 25 * 25;
        if (step > lastShown && step < 100) {
            lastShown = step;
            plugin.tell(who, Messages.get(isUndo ? "progress.undo" : repaint ? "progress.gradient" : "progress.build", "percent", step, "phase", phaseName()));
        }
    }
}
