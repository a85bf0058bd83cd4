// Stand-in for the Bukkit/Paper server (a host program that is not rebuilt): a world kept in
// memory on flat land, a plain stand-in that lets the plugin run.
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;

/** A world: bedrock at -64, dirt at -63 and -62, grass at -61, air above; only other blocks are kept. */
final class Flat implements World {
    record Data(String getAsString) implements BlockData {}

    private static final Data BEDROCK = new Data("minecraft:bedrock"), DIRT = new Data("minecraft:dirt"),
            GRASS = new Data("minecraft:grass_block"), AIR = new Data("minecraft:air");
    private static final Pattern HOLDS = Pattern.compile(
            "chest|barrel|furnace|smoker|hopper|dispenser|dropper|shulker_box|sign|lectern|brewing_stand");

    private final String name;
    private final Map<Long, BlockData> blocks = new HashMap<>();
    /** What a block holds: sign lines, or a chest's contents as text. */
    private final Map<Long, String[]> contents = new HashMap<>();
    /** What the player is shown here in place of the world's block. */
    private final Map<Long, String> shown = new HashMap<>();

    Flat(String name) { this.name = name; }

    @Override public String getName() { return name; }
    /**
     * Fixed for every world here; on a server the limits come from each world's dimension.
     */
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public Block getBlockAt(int x, int y, int z) { return new At(this, x, y, z); }

    static long key(int x, int y, int z) { return (long) x << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    private static BlockData flat(int y) {
        return y == -64 ? BEDROCK : y == -63 || y == -62 ? DIRT : y == -61 ? GRASS : AIR;
    }

    private BlockData get(int x, int y, int z) { return blocks.getOrDefault(key(x, y, z), flat(y)); }

    void set(int x, int y, int z, BlockData d, String[] held) {
        long k = key(x, y, z);
        if (d.getAsString().equals(flat(y).getAsString())) blocks.remove(k);
        else blocks.put(k, d);
        if (held == null) contents.remove(k);
        else contents.put(k, held.clone());
        // The player's client gets the real block, which replaces what it was shown.
        shown.remove(k);
    }

    void show(int x, int y, int z, BlockData d) {
        if (d.getAsString().equals(get(x, y, z).getAsString())) shown.remove(key(x, y, z));
        else shown.put(key(x, y, z), d.getAsString());
    }

    /** Writes the blocks that differ from the flat land, then what the player is shown. */
    void save(Path folder) throws IOException {
        Map<Long, String> all = new HashMap<>();
        blocks.forEach((k, d) -> all.put(k, d.getAsString()
                + (contents.containsKey(k) ? " | " + String.join(" / ", contents.get(k)) : "")));
        write(folder.resolve("worlds/" + name + ".txt"), all);
        write(folder.resolve("shown-" + name + ".txt"), shown);
    }

    private static void write(Path f, Map<Long, String> m) throws IOException {
        List<Long> ks = new ArrayList<>(m.keySet());
        ks.sort(Comparator.<Long>comparingLong(k -> k << 52 >> 52).thenComparingLong(k -> k << 26 >> 38)
                .thenComparingLong(k -> k >> 38));
        List<String> lines = new ArrayList<>();
        for (long k : ks) lines.add((k >> 38) + " " + (k << 52 >> 52) + " " + (k << 26 >> 38) + " " + m.get(k));
        Files.createDirectories(f.getParent());
        Files.write(f, lines);
    }

    private record At(Flat w, int x, int y, int z) implements Block {
        @Override public BlockData getBlockData() { return w.get(x, y, z); }

        /**
         * physics is ignored: no neighbouring block is updated, unlike Bukkit when it is true.
         */
        @Override public void setBlockData(BlockData d, boolean physics) {
            long k = key(x, y, z);
            w.set(x, y, z, d, d.getAsString().equals(getBlockData().getAsString()) ? w.contents.get(k) : null);
        }

        @Override public BlockState getState() {
            String s = getBlockData().getAsString(), n = s.replaceAll("^minecraft:|\\[.*", "");
            String[] held = w.contents.get(key(x, y, z));
            if (n.endsWith("_sign")) {
                String[] lines = {"", "", "", ""};
                if (held != null) System.arraycopy(held, 0, lines, 0, Math.min(4, held.length));
                return new Text(this, lines);
            }
            return HOLDS.matcher(n).find() ? new Tile(this, held) : new State(this, held);
        }
    }

    /** A snapshot of a block and what it holds, put back by update. */
    private static class State implements BlockState {
        final At at;
        final BlockData data;
        final String[] held;

        State(At at, String[] held) {
            this.at = at; data = at.getBlockData(); this.held = held == null ? null : held.clone();
        }

        /**
         * force is ignored and true is always returned, so the snapshot is written back even if
         * the block changed since; Bukkit's update with force false leaves a changed block type
         * alone and returns false.
         */
        @Override public boolean update(boolean force, boolean physics) {
            at.w.set(at.x, at.y, at.z, data, held);
            return true;
        }
    }

    private static class Tile extends State implements TileState {
        Tile(At at, String[] held) { super(at, held); }
    }

    private static final class Text extends Tile implements Sign {
        Text(At at, String[] lines) { super(at, lines); }

        @Override public void setLine(int i, String line) { held[i] = line; }
        @Override public boolean update() { return update(false, true); }
    }
}
