/*
 * Loads landmark voxel models from JSON resources in the jar, resizes them and rewrites block
 * states for rotated placement. get reads each file once and caches the result, a failed read
 * included, as null. scaled builds resized copies that share the palette and caches them by file
 * and factor. Both caches are guarded by the class lock through the synchronized methods.
 */
package fyi.coolapps.blocktown;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Voxel models of landmarks, read from /monuments/&lt;file&gt; in the jar:
 * {"size": [W, H, L], "palette": ["air", "stone", ...], "voxels": [...]}, where voxels holds
 * W*H*L palette indices, x + z*W + y*W*L, and 0 is empty.
 */
final class Monuments {
    private Monuments() {}

    private static final List<String> CLOCKWISE = List.of("north", "east", "south", "west");
    // rail shapes name north or south first, then east or west
    private static final List<String> RAIL_ORDER = List.of("north", "south", "east", "west");
    /**
     * Also holds null for a file that is absent or unreadable.
     */
    private static final Map<String, Model> FILES = new HashMap<>();
    private static final Map<String, Model> SCALED = new HashMap<>();

    static final class Model {
        final int W, H, L;
        private final int[] cells;
        private final String[] blocks;

        Model(int W, int H, int L, int[] cells, String[] blocks) {
            this.W = W; this.H = H; this.L = L;
            this.cells = cells;
            this.blocks = blocks;
        }

        /** 0 for empty, else the value to look up with {@link #block}. */
        int at(int x, int y, int z) { return cells[x + z * W + y * W * L]; }

        String block(int v) { return blocks[v]; }
    }

    /** The model in the file, read once; null when there is none or it does not read. */
    static synchronized Model get(String file) {
        // containsKey is used rather than get, so a null result is remembered too.
        if (!FILES.containsKey(file)) FILES.put(file, read(file));
        return FILES.get(file);
    }

    @SuppressWarnings("unchecked")
    private static Model read(String file) {
        try (InputStream in = Monuments.class.getResourceAsStream("/monuments/" + file)) {
            if (in == null) return null;
            var m = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            var size = (List<Object>) m.get("size");
            var palette = (List<Object>) m.get("palette");
            var voxels = (List<Object>) m.get("voxels");
            int W = ((Number) size.get(0)).intValue(), H = ((Number) size.get(1)).intValue(),
                L = ((Number) size.get(2)).intValue();
            // The voxel count must equal W×H×L; for example, size [2, 3, 4] needs exactly 24
            // voxels.
            if (W < 1 || H < 1 || L < 1 || voxels.size() != W * H * L) return null;
            String[] blocks = palette.toArray(new String[0]);
            int[] cells = new int[voxels.size()];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = ((Number) voxels.get(i)).intValue();
                // A voxel that points outside the palette rejects the whole model.
                if (cells[i] < 0 || cells[i] >= blocks.length) return null;
            }
            return new Model(W, H, L, cells, blocks);
        } catch (Exception e) {
            return null;
        }
    }

    /** The model resized by f, nearest cell; cached by file and f. */
    static synchronized Model scaled(String file, Model m, double f) {
        return SCALED.computeIfAbsent(file + "@" + f, k -> {
            int W = size(m.W, f), H = size(m.H, f), L = size(m.L, f);
            int[] cells = new int[W * H * L];
            for (int y = 0; y < H; y++)
                for (int z = 0; z < L; z++)
                    for (int x = 0; x < W; x++)
                        cells[x + z * W + y * W * L] = m.at(from(x, m.W, f), from(y, m.H, f), from(z, m.L, f));
            // The resized model shares the original's palette array.
            return new Model(W, H, L, cells, m.blocks);
        });
    }

    /**
     * Keeps at least one cell per axis; for example, 10 × 0.25 = 2.5 rounds to 3.
     */
    private static int size(int n, double f) { return Math.max(1, (int) Math.round(n * f)); }

    /**
     * Maps the centre of a target cell back to a source cell, clamped to the last one. For
     * example, f = 2 and i = 3 give 3.5 / 2 = 1.75, so cell 1.
     */
    private static int from(int i, int n, double f) { return Math.min(n - 1, (int) ((i + 0.5) / f)); }

    /**
     * A block state turned clockwise (seen from above) by quarter turns: facing, axis, rotation,
     * the side keys north/east/south/west and rail shapes. Everything else is left as it is.
     */
    static String turned(String state, int quarterTurns) {
        // t is normalized to 0 to 3, so -1 turns three quarters clockwise.
        int t = ((quarterTurns % 4) + 4) % 4, open = state.indexOf('[');
        if (t == 0 || open < 0 || !state.endsWith("]")) return state;
        StringBuilder out = new StringBuilder(state.substring(0, open + 1));
        for (String kv : state.substring(open + 1, state.length() - 1).split(",")) {
            int eq = kv.indexOf('=');
            String k = kv.substring(0, eq), v = kv.substring(eq + 1);
            switch (k) {
                case "facing": v = turn(v, t); break;
                // A y axis stays; x and z swap only on odd turns.
                case "axis": if (t % 2 == 1) v = v.equals("x") ? "z" : v.equals("z") ? "x" : v; break;
                // Rotation has 16 steps and a quarter turn is 4 of them; for example, 14 turned
                // once gives 18 % 16 = 2.
                case "rotation": v = String.valueOf((Integer.parseInt(v) + 4 * t) % 16); break;
                // Side keys are renamed rather than changed in value, so east=true turned once
                // becomes south=true.
                case "north": case "east": case "south": case "west": k = turn(k, t); break;
                case "shape": v = rail(v, t); break;
                default: break;
            }
            out.append(k).append('=').append(v).append(',');
        }
        // The trailing comma becomes the closing bracket.
        out.setCharAt(out.length() - 1, ']');
        return out.toString();
    }

    private static String turn(String direction, int t) {
        int i = CLOCKWISE.indexOf(direction);
        // Words that are not directions, such as ascending, come back unchanged.
        return i < 0 ? direction : CLOCKWISE.get((i + t) % 4);
    }

    /** Rail shapes turn their direction words; stair shapes have none and stay. */
    private static String rail(String shape, int t) {
        String[] w = shape.split("_");
        for (int i = 0; i < w.length; i++) w[i] = turn(w[i], t);
        // Puts the words back into rail order. For example, north_east turned once gives
        // east_south, which is swapped to south_east; north_south gives east_west and stays.
        if (w.length == 2 && RAIL_ORDER.indexOf(w[1]) >= 0 && RAIL_ORDER.indexOf(w[0]) > RAIL_ORDER.indexOf(w[1]))
            w = new String[] { w[1], w[0] };
        return String.join("_", w);
    }
}
