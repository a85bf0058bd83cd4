package fyi.coolapps.blocktown;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** Shows a build to one player as block changes only, never touching the world.
 *  The blocks are sent over several ticks, at least 500 per tick. */
final class Preview {
    private final Blocktown plugin;
    private final Player pl;
    private final World world;
    private final int x0, y0, z0, perTick;

    /** What the player is currently being shown, so only the difference goes out. */
    private Map<Long, String> shown = new HashMap<>();
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    private BukkitTask task;

    private static final class Item {
        final int x, y, z;
        final BlockData d;
        Item(int x, int y, int z, BlockData d) { this.x = x; this.y = y; this.z = z; this.d = d; }
    }

    Preview(Blocktown plugin, Player pl, World world, int x0, int y0, int z0, int perTick) {
        this.plugin = plugin; this.pl = pl; this.world = world;
        this.x0 = x0; this.y0 = y0; this.z0 = z0;
        // At least 500 blocks go out per tick, whatever was asked for.
        this.perTick = Math.max(500, perTick);
    }

    int size() { return shown.size(); }

    /** Shows the given visible blocks of a box. Only what differs from what is already
     *  shown goes out, and blocks no longer shown are reset to the world's own. */
    void show(Generator.Box box, int[] visible) {
        BlockData[] data = new BlockData[box.palette.length];
        String[] text = new String[box.palette.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = Job.blockData(plugin, box.palette[i]);
            // Blocks are compared by their text form, which is also what is stored in shown.
            text[i] = data[i].getAsString();
        }
        Map<Long, String> now = new HashMap<>(visible.length * 2);
        int WL = box.W * box.L;
        for (int i : visible) {
            // Blocks lie x first, then z, then y. For example, with W = 10 and L = 4, i = 53 is x
            // 3, z 1, y 1.
            int x = i % box.W, z = i / box.W % box.L, y = i / WL, p = box.blocks[i];
            long k = key(x, y, z);
            now.put(k, text[p]);
            if (!text[p].equals(shown.get(k))) queue.add(new Item(x, y, z, data[p]));
        }
        // Blocks no longer visible are queued without data, which resets them to the world's
        // block.
        for (Map.Entry<Long, String> e : shown.entrySet()) if (!now.containsKey(e.getKey())) {
            long k = e.getKey();
            queue.add(new Item(kx(k), ky(k), kz(k), null));
        }
        // Shown becomes the target right away, so a later call diffs against it even while sends
        // are still queued.
        shown = now;
        run();
    }

    /** Resets every block that was being shown to the world's own block. */
    void clear() {
        // Pending sends are dropped, since every shown block gets reset anyway; pending resets of
        // blocks an earlier, larger preview showed are kept.
        queue.removeIf(it -> it.d != null);
        for (long k : shown.keySet()) queue.add(new Item(kx(k), ky(k), kz(k), null));
        shown = new HashMap<>();
        run();
    }

    /** Drops the preview without resending what it shows. */
    void stop() {
        // Blocks already sent to the player are not reset, but pending resets of blocks an
        // earlier, larger preview showed still go out.
        queue.removeIf(it -> it.d != null);
        shown = new HashMap<>();
        if (task != null && queue.isEmpty()) { task.cancel(); task = null; }
    }

    private void run() {
        // Only one timer runs; while it runs, a new call just adds to its queue.
        if (task != null || queue.isEmpty()) return;
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // If the player has left or changed world, the queue is emptied and the timer ends
            // this same tick.
            if (!pl.isOnline() || pl.getWorld() != world) queue.clear();
            for (int n = 0; n < perTick && !queue.isEmpty(); n++) {
                Item it = queue.poll();
                Location l = new Location(world, x0 + it.x, y0 + it.y, z0 + it.z);
                // No block data means the world's real block is shown again.
                pl.sendBlockChange(l, it.d != null ? it.d
                        : world.getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()).getBlockData());
            }
            if (queue.isEmpty() && task != null) { task.cancel(); task = null; }
        }, 1L, 1L);
    }

    /** The blocks of a box a player can see: solid blocks on the top or the outer
     *  walls, and solid blocks next to air that is reached by flooding in from outside. */
    static int[] visible(Generator.Box b) {
        int W = b.W, H = b.H, L = b.L, WL = W * L, N = WL * H;
        boolean[] air = new boolean[b.palette.length];
        for (int i = 0; i < air.length; i++)
            air[i] = Blocks.base(b.palette[i]).endsWith("air") || "keep".equals(b.palette[i]);
        boolean shaped = b.keepAbove != null;
        // With no keepAbove, wall cells at or below the ground are not open; a shaped box instead
        // opens its bottom layer.
        int low = shaped ? -1 : b.ground;
        boolean[] open = new boolean[N];
        // Each cell enters the queue at most once, so N slots suffice. The array is reused
        // afterwards for the result.
        int[] q = new int[N];
        int head = 0, tail = 0;
        for (int i = 0; i < N; i++) {
            int x = i % W, z = i / W % L, y = i / WL;
            // Air on the top layer or the outer walls above the ground is open to the outside.
            boolean face = y == H - 1 || shaped && y == 0
                    || y > low && (x == 0 || z == 0 || x == W - 1 || z == L - 1);
            // Columns outside the shape are open above the ground.
            boolean outside = !b.in(x, z) && y > low;
            if (outside || face && air[b.blocks[i]]) { open[i] = true; q[tail++] = i; }
        }
        while (head < tail) {
            int i = q[head++], x = i % W, z = i / W % L, y = i / WL;
            int[] next = {x > 0 ? i - 1 : -1, x < W - 1 ? i + 1 : -1, z > 0 ? i - W : -1,
                          z < L - 1 ? i + W : -1, y > 0 ? i - WL : -1, y < H - 1 ? i + WL : -1};
            for (int k : next)
                if (k >= 0 && !open[k] && air[b.blocks[k]] && b.in(k % W, k / W % L)) {
                    open[k] = true;
                    q[tail++] = k;
                }
        }
        int n = 0;
        for (int i = 0; i < N; i++) {
            if (air[b.blocks[i]]) continue;
            int x = i % W, z = i / W % L, y = i / WL;
            if (b.in(x, z) && (y == H - 1
                    || y > low && (x == 0 || z == 0 || x == W - 1 || z == L - 1)
                    || x > 0 && open[i - 1] || x < W - 1 && open[i + 1]
                    || z > 0 && open[i - W] || z < L - 1 && open[i + W]
                    || y > 0 && open[i - WL] || y < H - 1 && open[i + WL])) q[n++] = i;
        }
        return Arrays.copyOf(q, n);
    }

    /**
     * Packs x into the high bits and z and y into 21 bits each, so each must lie from 0 to
     * 2097151.
     */
    private static long key(int x, int y, int z) { return ((long) x << 42) | ((long) z << 21) | y; }
    private static int kx(long k) { return (int) (k >>> 42); }
    private static int kz(long k) { return (int) ((k >>> 21) & 0x1FFFFF); }
    private static int ky(long k) { return (int) (k & 0x1FFFFF); }
}
