package fyi.coolapps.blocktown;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns OSM features into a voxel box: ground surfaces, roads, buildings,
 * landmark pieces and trees.
 *
 * <p>Layout: y 0..2 is underground, y 3 is the ground surface, everything
 * generated stands from y 4 upwards. Generation is deterministic (seeded
 * hashes only).
 */
final class Generator {

    /** Base block list, index = id. Leaves carry {@code persistent=true}. */
    static final String[] BLOCK_NAMES = {
        "air","stone","dirt","grass_block","water","sand","gravel","smooth_stone",
        "stone_bricks","gray_concrete","white_concrete","light_gray_concrete",
        "polished_andesite","terracotta","oak_log","oak_leaves[persistent=true]",
        "birch_log","birch_leaves[persistent=true]","glass","light_gray_stained_glass",
        "oak_planks","cyan_terracotta","white_terracotta","light_gray_terracotta",
        "yellow_terracotta","orange_terracotta","red_terracotta","brown_terracotta",
        "pink_terracotta","bricks","sandstone","smooth_quartz","black_concrete",
        "green_terracotta","andesite","light_blue_stained_glass",
        "dark_oak_planks","mossy_cobblestone","coarse_dirt","moss_block",
    };
    private static final Map<String,Integer> BLOCK_IDS = new HashMap<>();
    static {
        for (int i = 0; i < BLOCK_NAMES.length; i++) {
            // Strips any block state, so "oak_leaves[persistent=true]" is found as "oak_leaves".
            String key = BLOCK_NAMES[i].replaceAll("\\[.*$", "");
            // If a bare name repeats, its first index is kept.
            if (!BLOCK_IDS.containsKey(key)) BLOCK_IDS.put(key, i);
        }
    }
    /**
     * id unboxes the lookup, so every name here must be in BLOCK_NAMES or class initialisation
     * fails.
     */
    private static final int AIR = 0, STONE = id("stone"), DIRT = id("dirt"),
            GRASS = id("grass_block"), WATER = id("water"), SAND = id("sand"),
            GRAVEL = id("gravel"), SMOOTH = id("smooth_stone"), WHITE = id("white_concrete"),
            ANDESITE_P = id("polished_andesite"), GRAY = id("gray_concrete"),
            PLANKS = id("oak_planks");
    private static final Map<String, String> NAMED = new HashMap<String, String>();
    private static final Map<String, String> MATERIAL = new HashMap<String, String>();
    private static final Map<String, String[]> SETS = new HashMap<String, String[]>();
    private static final Pattern HEX  = Pattern.compile("^#?([0-9a-f]{6}|[0-9a-f]{3})$");
    private static final Pattern HOME = Pattern.compile("^(house|detached|semidetached_house|terrace|bungalow|residential|apartments|dormitory|hotel|cabin|farm)$");
    private static final Pattern SHED = Pattern.compile("^(garage|garages|shed|hut|kiosk|carport|roof|toilets|service|greenhouse|barn|transformer_tower)$");
    private static final Pattern LV2 = Pattern.compile("^(house|detached|semidetached_house|bungalow|cabin|farm)$");
    private static final Pattern LV1 = Pattern.compile("^(garage|garages|shed|hut|kiosk|carport|toilets|service|greenhouse|transformer_tower)$");
    private static final Pattern LV5 = Pattern.compile("^(church|cathedral|chapel|mosque|temple|synagogue)$");
    private static final Pattern LV3 = Pattern.compile("^(industrial|warehouse|barn|hangar)$");
    private static final Pattern PITCHED = Pattern.compile("^(gabled|hipped|half-hipped|pyramidal|mansard|gambrel|saltbox|side_hipped|cone|dome|onion|round|skillion|gabled_height_moved)$");
    static final int YARD = 24;
    /** Area kind → ground surface block. */
    private static final Map<String, String> SURF = new HashMap<String, String>();
    /** Area kinds in paint order (later ones cover earlier ones). */
    private static final String[] AREA_ORDER = { "green", "forest", "stadium", "pitch", "sand", "rock", "gravel",
        "paved", "parking", "square", "track", "water" };
    static final int GROUND = 3;
    static final int MAX_TALL = 150;
    static final int MAX_MODEL = 330;
    /**
     * The values make stores in Bld.shape.
     */
    static final int PLAIN = 0;
    static final int OBELISK = 1;
    static final int STADIUM = 2;

    static {
        String[] named = {
            "white","#ffffff","black","#000000","grey","#808080","gray","#808080","silver","#c0c0c0",
            "red","#b03a2e","maroon","#800000","brown","#7a4a2a","yellow","#e8c547","beige","#e3d3b0","cream","#f2e6c8",
            "orange","#d9772e","pink","#e8a0a0","green","#5d7a3a","olive","#808000","blue","#4a6fa5","lightblue","#a9c8e8",
            "tan","#d2b48c","ochre","#c8962a","salmon","#e09080","lightgrey","#d3d3d3","lightgray","#d3d3d3",
            "darkgrey","#555555","darkgray","#555555","navy","#1f2f5f","purple","#6a3d8a","violet","#8a5ab0",
            "turquoise","#3fb0a8","teal","#2f7f7f","gold","#d4a73a","khaki","#c3b091","ivory","#f2eedc",
            "sandybrown","#f4a460","darkred","#8b1a1a","darkgreen","#2f5a2a","lime","#7fc04a"};
        for (int i = 0; i < named.length; i += 2) NAMED.put(named[i], named[i + 1]);
        String[] materials = {
            "brick","bricks","glass","light_blue_stained_glass","concrete","light_gray_concrete","stone","stone_bricks",
            "wood","oak_planks","timber_framing","oak_planks","plaster","white_terracotta","metal","light_gray_concrete",
            "sandstone","sandstone","marble","quartz_block","granite","polished_granite","limestone","smooth_sandstone",
            "copper","waxed_oxidized_copper","steel","light_gray_concrete","mirror","light_blue_stained_glass",
            "adobe","terracotta","clay","terracotta","tiles","white_terracotta"};
        for (int i = 0; i < materials.length; i += 2) MATERIAL.put(materials[i], materials[i + 1]);
        SETS.put("home",   new String[] {"white_terracotta","yellow_terracotta","light_gray_terracotta","bricks","orange_terracotta","smooth_quartz","pink_terracotta","sandstone","smooth_sandstone","calcite","mud_bricks"});
        SETS.put("work",   new String[] {"light_gray_concrete","white_concrete","smooth_quartz","stone_bricks","polished_andesite","white_terracotta","smooth_stone","polished_diorite","quartz_bricks"});
        SETS.put("church", new String[] {"smooth_quartz","stone_bricks","bricks","sandstone"});
        SETS.put("shed",   new String[] {"oak_planks","dark_oak_planks","light_gray_concrete","bricks"});
        SETS.put("roof",   new String[] {"gray_concrete","light_gray_concrete","cyan_terracotta","gray_concrete","black_concrete","brown_terracotta"});
        SETS.put("tiles",  new String[] {"red_terracotta","brown_terracotta","terracotta","orange_terracotta","dark_oak_planks","deepslate_tiles"});
        SETS.put("seats",  new String[] {"blue_concrete","red_concrete","light_gray_concrete","green_concrete","white_concrete","orange_concrete"});
        String[] surfaces = {
            "green","grass_block","forest","grass_block","paved","smooth_stone","square","stone_bricks",
            "parking","gray_concrete","gravel","gravel","sand","sand","rock","stone",
            "pitch","grass_block","stadium","smooth_stone","track","terracotta","water","water"};
        for (int i = 0; i < surfaces.length; i += 2) SURF.put(surfaces[i], surfaces[i + 1]);
    }

    private static int id(String name) {
        return BLOCK_IDS.get(name);
    }

    /** Block-id table for one area. */
    static final class Pal {
        /**
         * Starts as BLOCK_NAMES in order, so base ids equal the constants above and can be written
         * into the box directly.
         */
        final List<String> names = new ArrayList<String>(Arrays.asList(BLOCK_NAMES));
        private final Map<String, Integer> idx = new HashMap<String, Integer>();
        Pal() { for (int i = 0; i < BLOCK_NAMES.length; i++) idx.put(BLOCK_NAMES[i], i); }
        int id(String name) {
            // Bare leaf names gain the persistent state, so "oak_leaves" maps to 15.
            if (name.equals("oak_leaves") || name.equals("birch_leaves")) name += "[persistent=true]";
            Integer i = idx.get(name);
            // Unknown names are appended; ids become the box palette indices.
            if (i == null) { i = names.size(); names.add(name); idx.put(name, i); }
            return i;
        }
    }

    /** Parse a colour word or hex string to RGB, or null if unknown. */
    static int[] parseColour(String s) {
        // "Light Grey" and "light-grey" both become "lightgrey".
        s = (s == null ? "" : s).trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "");
        if (NAMED.containsKey(s)) s = NAMED.get(s);
        Matcher m = HEX.matcher(s);
        if (!m.find()) return null;
        s = m.group(1);
        // "abc" becomes "aabbcc", giving (170, 187, 204).
        if (s.length() == 3) s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
        return new int[] { Integer.parseInt(s.substring(0, 2), 16), Integer.parseInt(s.substring(2, 4), 16), Integer.parseInt(s.substring(4, 6), 16) };
    }

    /** Nearest facade block by side colour. */
    static String nearestWall(int[] rgb) { return Blocks.nearest(rgb, Blocks.FACADE, false); }
    /** Nearest facade block by top colour (roofs). */
    static String nearestRoof(int[] rgb) { return Blocks.nearest(rgb, Blocks.FACADE, true); }

    /** Block name from a spec value: a known block, or a colour matched to a wall block. */
    static String block(Object v, String fallback) {
        if (v == null) return fallback;
        String s = String.valueOf(v).trim();
        if (Blocks.exists(s)) return s;
        int[] rgb = parseColour(s);
        return rgb != null ? nearestWall(rgb) : fallback;
    }

    /** Deterministic 2-D integer hash. */
    static int hash(int a, int b) {
        // The result can be negative, so indices go through umod.
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        return h ^ (h >>> 16);
    }
    /** Unsigned remainder, so negative hashes still give a valid index. */
    private static int umod(int v, int n) { return Integer.remainderUnsigned(v, n); }

    static String kindOf(String t) {
        // "barn" is in SHED, so it is a shed here but gets 3 levels from LV3.
        if (HOME.matcher(t).find()) return "home";
        if (SHED.matcher(t).find()) return "shed";
        return "work";
    }

    /** Default storey count from the building tag. */
    static int defaultLevels(String t) {
        // "roof" and "hotel" match none and default to 4.
        if (LV2.matcher(t).find()) return 2;
        if (LV1.matcher(t).find()) return 1;
        if (LV5.matcher(t).find()) return 5;
        if (LV3.matcher(t).find()) return 3;
        return 4;
    }

    static interface Cell { void at(int x, int z); }

    /** Even-odd scanline fill of several rings (outer ring + holes) into
     *  cell callbacks, sampling at cell centres. */
    static void fillRings(List<double[]> rings, int x0, int z0, int w, int l, Cell cb) {
        double minz = Double.POSITIVE_INFINITY, maxz = Double.NEGATIVE_INFINITY;
        for (double[] r : rings)
            for (int i = 1; i < r.length; i += 2) {
                minz = Math.min(minz, r[i]);
                maxz = Math.max(maxz, r[i]);
            }
        if (minz == Double.POSITIVE_INFINITY) return;
        // Rows are clamped to 0..l-1, so a ring partly outside the box fills only its visible
        // part, and a ring wholly outside gives an empty row range.
        int j0 = (int) Math.max(0, Math.floor(minz - z0 - 0.5));
        int j1 = (int) Math.min(l - 1, Math.ceil(maxz - z0 - 0.5));
        double[] xs = new double[16];
        for (int j = j0; j <= j1; j++) {
            double zc = z0 + j + 0.5;
            int nx = 0;
            for (double[] p : rings) {
                int n = p.length;
                for (int i = 0; i < n; i += 2) {
                    // The modulo wraps the last vertex back to the first, closing the ring. A ring
                    // that already repeats its first vertex adds a zero-length edge, which the
                    // crossing test skips.
                    int k = (i + 2) % n;
                    double za = p[i + 1], zb = p[k + 1];
                    // Half-open crossing test: an edge counts when the scanline lies in [min z,
                    // max z). A vertex exactly on the scanline is counted once, and horizontal
                    // edges are never counted.
                    if ((za <= zc && zb > zc) || (zb <= zc && za > zc)) {
                        if (nx == xs.length) xs = Arrays.copyOf(xs, nx * 2);
                        xs[nx++] = p[i] + (zc - za) / (zb - za) * (p[k] - p[i]);
                    }
                }
            }
            // With an odd crossing count, the last crossing stays unpaired and starts no span.
            if (nx < 2) continue;
            Arrays.sort(xs, 0, nx);
            for (int q = 0; q + 1 < nx; q += 2) {
                // Only cells whose centre lies between the two crossings are filled. A crossing at
                // x0 + 2.3 starts at cell 2, whose centre is x0 + 2.5.
                int ia = (int) Math.max(0, Math.ceil(xs[q] - x0 - 0.5));
                int ib = (int) Math.min(w - 1, Math.floor(xs[q + 1] - x0 - 0.5));
                for (int c = ia; c <= ib; c++) cb.at(c, j);
            }
        }
    }

    /** BFS distance field (8-connected): cells that are <b>true</b> in
     *  {@code from} get 0; distances stop growing past {@code cap}, unreached
     *  cells stay at {@code cap} + 1. */
    static int[] reach(boolean[] from, int w, int l, int cap) {
        int n = w * l;
        int[] d = new int[n];
        int[] q = new int[n];
        Arrays.fill(d, cap + 1);
        int head = 0, tail = 0;
        // Every source enters the queue at distance 0 before any expansion, so the queue stays in
        // nondecreasing distance order and each cell is lowered at most once. That is why a queue
        // of w * l entries is enough.
        for (int i = 0; i < n; i++) if (from[i]) { d[i] = 0; q[tail++] = i; }
        while (head < tail) {
            int i = q[head++];
            int c = i % w, j = i / w;
            // A cell at cap is not expanded, so assigned distances never exceed cap and cells
            // farther away stay at cap + 1. With cap 24, a cell 30 steps away reads 25.
            if (d[i] >= cap) continue;
            for (int dj = -1; dj <= 1; dj++)
                for (int dc = -1; dc <= 1; dc++) {
                    int cc = c + dc, jj = j + dj;
                    if ((dc != 0 || dj != 0) && cc >= 0 && jj >= 0 && cc < w && jj < l) {
                        int k = jj * w + cc;
                        if (d[k] > d[i] + 1) { d[k] = d[i] + 1; q[tail++] = k; }
                    }
                }
        }
        return d;
    }

    /** Stamp a polyline of the given width into cells. */
    static void strokeLine(double[] p, double width, int x0, int z0, int w, int l, Cell cb) {
        double hw = width / 2.0;
        for (int i = 0; i + 3 < p.length; i += 2) {
            // The half-cell shift makes integer c and j stand for cell centres.
            double ax = p[i] - x0 - 0.5, az = p[i + 1] - z0 - 0.5;
            double bx = p[i + 2] - x0 - 0.5, bz = p[i + 3] - z0 - 0.5;
            int c0 = (int) Math.max(0, Math.floor(Math.min(ax, bx) - hw));
            int c1 = (int) Math.min(w - 1, Math.ceil(Math.max(ax, bx) + hw));
            int r0 = (int) Math.max(0, Math.floor(Math.min(az, bz) - hw));
            int r1 = (int) Math.min(l - 1, Math.ceil(Math.max(az, bz) + hw));
            double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
            // A zero-length segment paints a disc of radius hw around its point.
            if (len2 == 0) len2 = 1e-9;
            for (int j = r0; j <= r1; j++)
                for (int c = c0; c <= c1; c++) {
                    double t = ((c - ax) * dx + (j - az) * dz) / len2;
                    // Clamping t gives round ends, so joints between segments leave no gaps.
                    t = t < 0 ? 0 : (t > 1 ? 1 : t);
                    double ex = ax + t * dx - c, ez = az + t * dz - j;
                    if (ex * ex + ez * ez <= hw * hw) cb.at(c, j);
                }
        }
    }

    /** Does a feature touch the bbox (padded by its width, else 6)? Lines are
     *  clipped segment by segment, areas tested by their bounding box. */
    static boolean bboxHits(Osm.Feature f, int x0, int z0, int x1, int z1) {
        List<double[]> rs = new ArrayList<double[]>();
        if (f.k == 'T') rs.add(f.p);
        else if (f.k == 'L' || f.k == 'R') rs.add(f.line);
        else if (f.k == 'M') rs = f.outline;
        else rs = f.rings;
        // pad is f.w when non-zero, else 6. This vertex pass is the only test features with k 'T'
        // get.
        double pad = f.w != 0 ? f.w : 6;
        for (double[] r : rs)
            for (int i = 0; i < r.length; i += 2)
                if (r[i] >= x0 - pad && r[i] <= x1 + pad && r[i + 1] >= z0 - pad && r[i + 1] <= z1 + pad) return true;
        if (f.k == 'L' || f.k == 'R') {
            // A long line can cross the box with both endpoints outside:
            // test every segment against the box instead.
            double[] p = rs.get(0);
            for (int i = 2; i < p.length; i += 2)
                if (segmentHits(p[i - 2], p[i - 1], p[i], p[i + 1], x0 - pad, z0 - pad, x1 + pad, z1 + pad)) return true;
            return false;
        }
        if (f.k == 'A' || f.k == 'B' || f.k == 'M') {
            // Big areas may have no vertex inside a small box: test the
            // rings' bounding box instead.
            double mnx = Double.POSITIVE_INFINITY, mxx = Double.NEGATIVE_INFINITY;
            double mnz = Double.POSITIVE_INFINITY, mxz = Double.NEGATIVE_INFINITY;
            for (double[] r : rs)
                for (int i = 0; i < r.length; i += 2) {
                    mnx = Math.min(mnx, r[i]); mxx = Math.max(mxx, r[i]);
                    mnz = Math.min(mnz, r[i + 1]); mxz = Math.max(mxz, r[i + 1]);
                }
            // This test uses the unpadded box.
            return mnx <= x1 && mxx >= x0 && mnz <= z1 && mxz >= z0;
        }
        return false;
    }

    /** Does segment AB intersect the axis rect? Liang–Barsky. */
    static boolean segmentHits(double ax, double az, double bx, double bz,
                               double x0, double z0, double x1, double z1) {
        double t0 = 0, t1 = 1, dx = bx - ax, dz = bz - az;
        double[] ps = { -dx, dx, -dz, dz };
        double[] qs = { ax - x0, x1 - ax, az - z0, z1 - az };
        for (int k = 0; k < 4; k++) {
            // A zero component means the segment runs parallel to that side; it misses if it lies
            // outside it.
            if (ps[k] == 0) {
                if (qs[k] < 0) return false;
            } else {
                double r = qs[k] / ps[k];
                // Entering sides raise t0 and leaving sides lower t1; once they cross, the segment
                // misses.
                if (ps[k] < 0) { if (r > t1) return false; if (r > t0) t0 = r; }
                else           { if (r < t0) return false; if (r < t1) t1 = r; }
            }
        }
        return true;
    }

    /** Build knobs. */
    static final class Options {
        int margin = 4;
        int clearAbove = 6;
        boolean trees = true;
        boolean laneMarks = true;
        /** Shaded block picks, bands, pitched roofs, stairs and decor. */
        boolean detail;
        /** Material seed for {@link Blocks#pick} blend choices. */
        int variant;
        int maxTall = 1000;
        /** World blocks per metre. */
        int scale = 1;

        Options copy() {
            // Fields are copied by hand, so a new option must be added here too.
            Options o = new Options();
            o.margin = margin; o.clearAbove = clearAbove; o.trees = trees;
            o.laneMarks = laneMarks; o.detail = detail; o.variant = variant;
            o.maxTall = maxTall; o.scale = scale;
            return o;
        }
    }

    /** Result of a generation. */
    static final class Box {
        int W, H, L, ground, size;
        int buildings, roads, trees, water, features, landmarks, sizeX, sizeZ;
        boolean round;
        boolean[] mask;
        boolean[] keepAbove;
        int x0, z0;        // world offset of this box's (0,0,0) cell
        /** Footprints and road centrelines in this box. */
        final List<Osm.Feature> built = new ArrayList<Osm.Feature>();
        final List<Osm.Feature> streets = new ArrayList<Osm.Feature>();
        /** Tree positions, packed {@code (gx << 32) | gz}. */
        long[] treeAt = new long[0];
        /** Buildings whose height was cut to {@code maxTall}. */
        int cut;
        /** Landmark names, for banners. */
        final Set<String> places = new TreeSet<String>();
        /** Credits of the landmark models used here. */
        final Set<String> credits = new TreeSet<String>();
        short[] blocks;
        /** Table index → block name. */
        String[] palette;

        /**
         * x varies fastest, then z, then y; one y layer is W * L entries. With W 10 and L 8,
         * index(2, 1, 3) is 2 + 3 * 10 + 1 * 80 = 112.
         */
        int index(int x, int y, int z) { return x + z * W + y * W * L; }
        String at(int x, int y, int z) { return palette[blocks[index(x, y, z)]]; }
        /** Is a cell inside the mask (always true without one)? */
        boolean in(int x, int z) {
            return mask == null || mask[x + z * W];
        }
    }

    /** A building after parsing. */
    static final class Bld {
        int[] cells; int base, tall, wallTop, wall, roof, glass, band, level, n, shape;
        boolean shed, work, part, windows, stairs;
        String roofShape = "", wallName = "", roofName = "", kind = "";
        double roofH;
        Osm.Feature f;
        int[] wallRgb, roofRgb;
    }

    private static final class Tree {
        final int c, j, h;
        Tree(int c, int j, int h) { this.c = c; this.j = j; this.h = h; }
    }

    /** Square generation. */
    static Box generate(List<Osm.Feature> all, double cx, double cz, int size, Options opt) {
        return generate(all, cx, cz, size, size, false, opt);
    }

    /**
     * Generate a map centred at (cx, cz): {@code sizeX} x {@code sizeZ}
     * blocks, plus {@code opt.margin} on every side. {@code round}=true masks
     * the box to a circle.
     */
    static Box generate(List<Osm.Feature> all, double cx, double cz,
                        int sizeX, int sizeZ, boolean round, Options opt) {
        int SX = Math.max(16, sizeX);
        int SZ = round ? SX : Math.max(16, sizeZ);   // a circle has one diameter
        int W = SX + 2 * opt.margin, L = SZ + 2 * opt.margin;
        // With cx 100, sizeX 64 and margin 4, W is 72 and x0 is 64.
        int x0 = (int) Math.round(cx - W / 2.0);
        int z0 = (int) Math.round(cz - L / 2.0);
        Box b = run(all, x0, z0, W, L, opt);
        b.size = SX; b.sizeX = SX; b.sizeZ = SZ; b.round = round;
        // With sizeX 64 and margin 4 the radius is 36, half of W, so the circle touches the box
        // edge.
        if (round) b.mask = circle(x0, z0, W, L, cx, cz, SX / 2.0 + opt.margin);
        return b;
    }

    /**
     * A window [x0,x0+w) x [z0,z0+l) cut out of a larger build that extends
     * by {@code halo} (west, north, east, south) on each side, so features
     * crossing the window edge are drawn as in the larger build.
     */
    static Box part(List<Osm.Feature> all, int x0, int z0, int w, int l,
                    int[] halo, Options opt) {
        // Halo order is west, north, east, south. halo[0] and halo[1] shift the origin, and all
        // four widen the build.
        Box big = run(all, x0 - halo[0], z0 - halo[1],
                      w + halo[0] + halo[2], l + halo[1] + halo[3], opt);
        Box b = new Box();
        b.W = w; b.L = l; b.H = big.H; b.ground = big.ground; b.palette = big.palette;
        b.sizeX = w; b.size = w; b.sizeZ = l;
        b.water = big.water;
        b.features = big.features; b.landmarks = big.landmarks; b.cut = big.cut;
        b.places.addAll(big.places); b.credits.addAll(big.credits);
        b.x0 = x0; b.z0 = z0;
        // Only buildings whose centroid lies in the window belong to it. Centroids are tested
        // against the half-open window, so a building straddling two adjacent windows is listed in
        // exactly one.
        for (Osm.Feature f : big.built) {
            double[] ce = Osm.centroid(f.rings);
            if (ce[0] >= x0 && ce[0] < x0 + w && ce[1] >= z0 && ce[1] < z0 + l) b.built.add(f);
        }
        // Streets are kept by the bbox test instead, so one street can be listed in several
        // windows.
        for (Osm.Feature f : big.streets)
            if (bboxHits(f, x0, z0, x0 + w, z0 + l)) b.streets.add(f);
        int nt = 0;
        long[] trees = new long[big.treeAt.length];
        for (long t : big.treeAt) {
            // Unpacks the layout written by pack: the high half is x, and the low half cast to int
            // restores a signed z.
            int tx = (int) (t >> 32), tz = (int) t;
            if (tx >= x0 && tx < x0 + w && tz >= z0 && tz < z0 + l) trees[nt++] = t;
        }
        b.treeAt = Arrays.copyOf(trees, nt);
        // These counts are recomputed for the window. Water, features, landmarks, cut, places and
        // credits stay those of the whole halo build.
        b.buildings = b.built.size(); b.roads = b.streets.size(); b.trees = nt;
        // Copy the window out of the bigger build row by row.
        b.blocks = new short[w * l * big.H];
        // In each (y, z) row, halo[0] skips the west halo and z + halo[1] skips the north rows.
        // Each copy is one run of w blocks in the x-fastest layout of Box.index.
        for (int y = 0; y < big.H; y++)
            for (int z = 0; z < l; z++)
                System.arraycopy(big.blocks, halo[0] + (z + halo[1]) * big.W + y * big.W * big.L,
                                 b.blocks, z * w + y * w * l, w);
        return b;
    }

    /**
     * z is masked to its low 32 bits so that a negative z does not sign-extend over x. pack(1, -1)
     * is 0x1_FFFFFFFF, and (int) (t >> 32) and (int) t read back 1 and -1.
     */
    static long pack(int x, int z) { return ((long) x << 32) | (z & 0xffffffffL); }

    /** Where cell (x, z) of a W x L grid lands after {@code turn} quarter turns. */
    static int[] turnCell(int x, int z, int W, int L, int turn) {
        // Normalises any turn to 0..3, so -1 acts as 3 and 5 as 1.
        switch (((turn % 4) + 4) % 4) {
            // After one quarter turn the grid is L wide and W long. With W 4 and L 3, cell (0, 0)
            // goes to (2, 0).
            case 1:  return new int[] { L - 1 - z, x };
            case 2:  return new int[] { W - 1 - x, L - 1 - z };
            case 3:  return new int[] { z, W - 1 - x };
            default: return new int[] { x, z };
        }
    }

    /** Turned cell rect as {@code c, j, w, l}, from the images of two
     *  opposite corners under {@link #turnCell}. */
    static int[] turnRect(int c, int j, int w, int l, int W, int L, int turn) {
        int[] a = turnCell(c, j, W, L, turn);
        int[] b = turnCell(c + w - 1, j + l - 1, W, L, turn);
        return new int[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                           Math.abs(a[0] - b[0]) + 1, Math.abs(a[1] - b[1]) + 1 };
    }

    /**
     * A {@link #turnCell turned} copy of a box (odd turns swap W and L).
     * Palette entries go through {@link Monuments#turned} so blocks whose
     * orientation lives in their state turn with the cells.
     */
    static Box turned(Box b, int turn) {
        turn = ((turn % 4) + 4) % 4;
        // Turn 0 returns the same box, not a copy.
        if (turn == 0) return b;
        boolean odd = (turn % 2) == 1;
        Box t = new Box();
        t.W = odd ? b.L : b.W; t.L = odd ? b.W : b.L; t.H = b.H;
        t.ground = b.ground;
        t.sizeX = odd ? b.sizeZ : b.sizeX;
        t.sizeZ = odd ? b.sizeX : b.sizeZ;
        t.size = t.sizeX;
        t.round = b.round;
        t.buildings = b.buildings; t.roads = b.roads; t.trees = b.trees;
        t.water = b.water; t.features = b.features; t.landmarks = b.landmarks;
        t.cut = b.cut; t.places.addAll(b.places); t.credits.addAll(b.credits);
        t.built.addAll(b.built); t.streets.addAll(b.streets); t.treeAt = b.treeAt;
        t.palette = new String[b.palette.length];
        for (int i = 0; i < b.palette.length; i++)
            t.palette[i] = Monuments.turned(b.palette[i], turn);
        t.blocks = new short[b.blocks.length];
        if (b.mask != null) t.mask = new boolean[b.mask.length];
        // W * L does not change under a turn, so one layer stride serves both boxes.
        int WL = b.W * b.L;
        for (int z = 0; z < b.L; z++)
            for (int x = 0; x < b.W; x++) {
                int[] n = turnCell(x, z, b.W, b.L, turn);
                // The target index uses the turned width t.W, the source index the original width.
                int to = n[0] + n[1] * t.W, from = x + z * b.W;
                if (t.mask != null) t.mask[to] = b.mask[from];
                for (int y = 0; y < b.H; y++)
                    t.blocks[to + y * WL] = b.blocks[from + y * WL];
            }
        return t;
    }

    /** Cells inside a circle of radius r centred at (cx,cz). */
    static boolean[] circle(int x0, int z0, int W, int L, double cx, double cz, double r) {
        boolean[] in = new boolean[W * L];
        for (int z = 0; z < L; z++)
            for (int x = 0; x < W; x++) {
                double dx = x0 + x + 0.5 - cx, dz = z0 + z + 0.5 - cz;
                in[x + z * W] = dx * dx + dz * dz <= r * r;
            }
        return in;
    }

    /** Run the pipeline with this thread's variant and scale set, restoring
     *  the defaults afterwards. */
    private static Box run(List<Osm.Feature> all, int x0, int z0, int W, int L, Options opt) {
        Blocks.VARIANT.set(opt.variant);
        SCALE.set(Math.max(1, opt.scale));
        // The finally block resets the thread-locals even when make throws.
        try { return make(all, x0, z0, W, L, opt); }
        finally { Blocks.VARIANT.set(0); SCALE.set(1); }
    }

    // ========================================================================
    // Scale: world blocks per metre for the current run (1 outside a run).
    // ========================================================================

    static final ThreadLocal<Integer> SCALE = ThreadLocal.withInitial(() -> 1);

    /** The run's scale. */
    private static int scaleOf() { return SCALE.get(); }
    /** Block coordinate to metre coordinate (floored). */
    private static int cellOf(int v) { return Math.floorDiv(v, scaleOf()); }

    private static Box make(List<Osm.Feature> all, int x0, int z0, int W, int Lz, Options opt) {
        int x1 = x0 + W, z1 = z0 + Lz;
        List<Osm.Feature> feats = new ArrayList<Osm.Feature>();
        // Only features touching the box take part, and box.features counts them.
        for (Osm.Feature f : all) if (bboxHits(f, x0, z0, x1, z1)) feats.add(f);
        int N = W * Lz;
        Pal pal = new Pal();
        // surf holds base block ids as bytes. Every id written into it comes from BLOCK_NAMES,
        // which has fewer than 128 entries.
        byte[] surf = new byte[N]; Arrays.fill(surf, (byte) GRASS);
        byte[] zone = new byte[N]; // 0 open 1 green 2 forest 3 road 4 path 5 water 6 pitch
        Box box = new Box(); box.features = feats.size();

        // Names and credits of registered landmarks inside this box.
        for (Osm.Feature f : feats) {
            // Landmark ids have the form key#rest. A '#' at position 0 gives no key and no lookup.
            int hash = (f.id == null) ? -1 : f.id.indexOf('#');
            Landmarks.Model m = hash > 0 ? Landmarks.of(f.id.substring(0, hash)) : null;
            if (m != null && m.name != null && !m.name.isEmpty()) box.places.add(m.name);
            if (m != null && m.credit != null) box.credits.add(m.name + ": " + m.credit);
        }

        // -------- 1. ground surfaces (areas) --------
        for (String k : AREA_ORDER) {
            int s = id(SURF.get(k));
            // Zone codes follow the list above: water 5, forest 2, green 1, pitch and stadium 6,
            // other areas 0.
            byte z = (byte) (k.equals("water") ? 5 : k.equals("forest") ? 2 : k.equals("green") ? 1 : (k.equals("pitch") || k.equals("stadium")) ? 6 : 0);
            for (Osm.Feature f : feats) {
                if (f.k != 'A' || !f.t.equals(k)) continue;
                fillRings(f.rings, x0, z0, W, Lz, (col, row) -> { surf[row * W + col] = (byte) s; zone[row * W + col] = z; });
                if (k.equals("water")) box.water++;
            }
        }
        // Pitch markings: mown stripes (detail only) and white lines.
        int MOSS = id("moss_block");
        for (Osm.Feature f : feats) {
            if (f.k != 'A' || !f.t.equals("pitch")) continue;
            // Stripes go first, so the white lines lie over them.
            if (opt.detail) pitchLines(f.rings.get(0), x0, z0, W, Lz,
                null, (c, r) -> surf[r * W + c] = (byte) MOSS);
            pitchLines(f.rings.get(0), x0, z0, W, Lz,
                (c, r) -> surf[r * W + c] = (byte) WHITE, null);
        }
        for (Osm.Feature f : feats) {
            if (f.k != 'L' || !f.t.equals("water")) continue;
            strokeLine(f.line, f.w, x0, z0, W, Lz,
                (c, r) -> { surf[r * W + c] = (byte) WATER; zone[r * W + c] = 5; });
        }
        for (Osm.Feature f : feats) {
            if (f.k != 'L' || !f.t.equals("rail")) continue;
            strokeLine(f.line, f.w, x0, z0, W, Lz, (c, r) -> {
                // Rail and paths never overwrite water cells (zone 5).
                if (zone[r * W + c] != 5) { surf[r * W + c] = (byte) GRAVEL; zone[r * W + c] = 4; }
            });
        }
        for (Osm.Feature f : feats) {
            if (f.k != 'L' || !(f.t.equals("foot") || f.t.equals("cycle"))) continue;
            byte s = (byte) (f.t.equals("cycle") ? ANDESITE_P : SMOOTH);
            strokeLine(f.line, f.w, x0, z0, W, Lz, (c, r) -> {
                int idx = r * W + c;
                if (zone[idx] != 5) { surf[idx] = s; zone[idx] = 4; }
            });
        }

        // -------- 2. roads, widest on top --------
        List<Osm.Feature> roads = new ArrayList<Osm.Feature>();
        for (Osm.Feature f : feats) if (f.k == 'L' && f.t.equals("road")) roads.add(f);
        // Sorted by ascending f.w, so later, wider roads overwrite narrower ones where they cross.
        roads.sort((a, b) -> a.w - b.w); // bigger roads paint last (on top)
        // Pavements first, on open grass only; the road then covers their middle.
        for (Osm.Feature f : roads) {
            if (!f.sidewalk) continue;
            // side is 2 * scale when f.w ≤ 4 * scale, else 3 * scale. At scale 1, f.w 6 gives a
            // 12-wide stroke; once the road covers its middle 6, 3 pavement cells remain on each
            // side.
            int side = (f.w <= 4 * scaleOf() ? 2 : 3) * scaleOf();
            strokeLine(f.line, f.w + 2 * side, x0, z0, W, Lz, (c, r) -> {
                int idx = r * W + c;
                // Pavement goes only on untouched grass (zone 0).
                if (zone[idx] != 0 || surf[idx] != GRASS) return;
                surf[idx] = (byte) SMOOTH; zone[idx] = 4;
            });
        }
        for (Osm.Feature f : roads) {
            box.roads++;
            strokeLine(f.line, f.w, x0, z0, W, Lz, (c, r) -> { surf[r * W + c] = (byte) GRAY; zone[r * W + c] = 3; });
        }
        // Lane markings: dashed white centre lines on wide roads, 3 on, 3 off.
        if (opt.laneMarks) for (Osm.Feature f : roads) {
            if (f.w < 7 * scaleOf()) continue;
            double[] p = f.line;
            // along keeps counting across segments, so the dash rhythm continues through bends.
            int along = 0;
            for (int s = 0; s + 3 < p.length; s += 2) {
                double dx = p[s + 2] - p[s], dz = p[s + 3] - p[s + 1];
                double len = Math.sqrt(dx * dx + dz * dz);
                int steps = (int) Math.ceil(len);
                for (int q = 0; q < steps; q++, along++) {
                    // At scale 1, steps 0-2 paint and 3-5 skip; at scale 2 each phase lasts twice
                    // as long.
                    if ((along / scaleOf()) % 6 >= 3) continue;
                    int c = (int) Math.floor(p[s] + dx * q / steps - x0);
                    int j = (int) Math.floor(p[s + 1] + dz * q / steps - z0);
                    // Only road cells (zone 3) turn white.
                    if (c >= 0 && j >= 0 && c < W && j < Lz && zone[j * W + c] == 3)
                        surf[j * W + c] = (byte) WHITE;
                }
            }
        }

        // -------- 3. buildings --------
        byte[] occupied = new byte[N];   // cells covered by a ground-standing mass
        List<Bld> blds = new ArrayList<Bld>();
        boolean[] inPart = new boolean[N];
        // Areas that landmark pieces hide: plain buildings there are dropped.
        List<double[]> hidden = new ArrayList<double[]>();
        // Any building whose centroid falls in one of these rings is dropped below.
        for (Osm.Feature f : feats) if (f.k == 'M' && f.hides != null) hidden.addAll(f.hides);
        // Untagged parts inherit their type from the outline around them.
        List<Osm.Feature> outlines = new ArrayList<Osm.Feature>();
        for (Osm.Feature f : feats) if (f.k == 'B' && !f.part) outlines.add(f);
        List<Osm.Feature> builds = new ArrayList<Osm.Feature>();
        for (Osm.Feature f : feats) {
            if (f.k != 'B') continue;
            double[] ce = Osm.centroid(f.rings);
            boolean gone = false;
            // Buildings whose id contains '#' are never dropped this way.
            if (f.id == null || f.id.indexOf('#') < 0)
                for (double[] h : hidden)
                    if (inside(h, ce[0], ce[1])) gone = true;
            // Only parts with an empty or "yes" type inherit, from the first outline whose outer
            // ring contains the part's centroid.
            if (!gone && f.part && (f.t.isEmpty() || f.t.equals("yes")))
                for (Osm.Feature o : outlines) if (inside(o.rings.get(0), ce[0], ce[1])) {
                    // This writes into the shared feature, so later runs over the same list see
                    // the inherited type and flags.
                    f.t = o.t;
                    f.church |= o.church;
                    // A part loses its windows when NO_WINDOWS matches the outline's type.
                    if (Osm.NO_WINDOWS.matcher(o.t).find()) f.windows = false;
                    break;
                }
            if (!gone) builds.add(f);
        }
        // Every part is marked before any outline is filled, so an outline overlapped by any part
        // is seen as covered, whatever the list order.
        for (Osm.Feature f : builds) if (f.part) fillRings(f.rings, x0, z0, W, Lz,
            (c, r) -> inPart[r * W + c] = true);
        for (Osm.Feature f : builds) {
            // Single-element arrays let the lambda grow the list and set the flag, since captured
            // locals must be effectively final.
            int[][] cells = { new int[64] }; int[] count = { 0 };
            boolean[] covered = { false };       // outline overlapped by a part
            fillRings(f.rings, x0, z0, W, Lz, (c, r) -> {
                if (count[0] == cells[0].length) cells[0] = Arrays.copyOf(cells[0], count[0] * 2);
                cells[0][count[0]++] = r * W + c;
                if (inPart[r * W + c]) covered[0] = true;
            });
            // Outlines that have parts are drawn by their parts instead.
            if (count[0] == 0 || (!f.part && covered[0])) continue;
            String t = f.t.isEmpty() ? "yes" : f.t;
            String kind = f.church ? "church" : kindOf(t);
            Bld bd = new Bld();
            bd.f = f; bd.kind = kind;
            // Parts are always PLAIN.
            bd.shape = f.part ? PLAIN
                : (t.equals("obelisk") ? OBELISK
                    : (t.equals("stadium") || t.equals("grandstand")) ? STADIUM : PLAIN);
            long levels = f.lv > 0 ? f.lv : defaultLevels(f.church ? "church" : t);
            // base is clamped to 0..maxTall - 3 * scale, leaving room for the minimum height of 3
            // * scale.
            int base = (int) Math.max(0, Math.min(opt.maxTall - 3 * scaleOf(), f.mh));
            // Without f.h: base plus 5 * scale when f.mh is set, else 3 per storey plus 1. 4
            // storeys at scale 1 give 13.
            long tall = f.h > 0 ? f.h
                : base + (f.mh > 0 ? 5 * scaleOf() : (levels * 3 + 1) * scaleOf());
            // Untagged obelisks grow with their footprint: 16 cells give 40 above base.
            if (bd.shape == OBELISK && f.h <= 0) tall = base + Math.round(10 * Math.sqrt(count[0]));
            // Only ground-standing buildings count as cut.
            if (tall > opt.maxTall && base == 0) box.cut++;
            tall = Math.max(base + 3 * scaleOf(), Math.min(opt.maxTall, tall));
            // Low windowed buildings in detail mode get 4-block storeys.
            boolean roomy = opt.detail && scaleOf() == 1 && levels <= 5 && base == 0 && !f.part
                && bd.shape == PLAIN && !SHED.matcher(t).find() && !f.church
                && f.windows;
            // 4-block storeys plus a roof row: 3 storeys need at least 13.
            if (roomy) tall = Math.min(opt.maxTall, Math.max(tall, levels * 4 + 1));

            double fx = f.rings.get(0)[0], fz = f.rings.get(0)[1];
            // The hash comes from the first ring vertex scaled by 10, so a building gets the same
            // wall and roof in every run and window. hv may be negative; umod reads it as
            // unsigned, so umod(-1, 10) is 5.
            int hv = hash((int) Math.round(fx * 10), (int) Math.round(fz * 10));
            int[] rgb = parseColour(f.c);
            // Tagged material wins over colour; untagged walls pick from the kind's set.
            String wall = MATERIAL.containsKey(f.m) ? MATERIAL.get(f.m)
                : (rgb != null ? nearestWall(rgb) : SETS.get(kind)[umod(hv, SETS.get(kind).length)]);
            int[] rrgb = parseColour(f.rc);
            boolean pitched = PITCHED.matcher(f.roof).find()
                || (opt.detail && f.roof.isEmpty() && kind.equals("home") && levels <= 3);
            String[] roofSet = SETS.get(pitched ? "tiles" : "roof");
            // hv >>> 8 uses other bits than the wall pick, so roof and wall choices are not tied
            // together.
            String roof = rrgb != null ? nearestRoof(rrgb) : roofSet[umod(hv >>> 8, roofSet.length)];
            if (roof.equals(wall)) roof = "gray_concrete"; // keep roofs distinct from walls
            String glass = kind.equals("work") ? "light_gray_stained_glass" : "glass";
            if (wall.equals("light_blue_stained_glass")) glass = "light_blue_stained_glass";

            bd.cells = Arrays.copyOf(cells[0], count[0]);
            if (base == 0) for (int i : bd.cells) occupied[i] = 1;
            bd.base = base; bd.tall = (int) tall;
            bd.wallName = wall; bd.roofName = roof;
            bd.wall = pal.id(wall); bd.roof = pal.id(roof);
            bd.glass = pal.id(glass); bd.shed = kind.equals("shed"); bd.work = kind.equals("work");
            // detail: a darker shade of the wall for bands and corners
            bd.band = pal.id(opt.detail ? bandFor(wall) : wall);
            // A tagged material overrides the colour here too, so the wall tone follows the
            // material block.
            bd.wallRgb = (rgb != null && !MATERIAL.containsKey(f.m)) ? rgb
                : Blocks.get(wall).side;
            bd.roofRgb = rrgb != null ? rrgb : Blocks.get(roof).top;
            bd.part = f.part; bd.windows = f.windows; bd.stairs = opt.detail;
            // Shaped roofs only for parts or in detail mode; untagged pitched homes get a gable.
            bd.roofShape = (bd.shape != PLAIN) ? ""
                : ((f.part || opt.detail) ? (f.roof.isEmpty() && opt.detail && pitched ? "gabled" : f.roof) : "");
            if (bd.roofShape.equals("flat")) bd.roofShape = "";
            bd.roofH = f.roofH;
            // With a real height, a shaped roof takes its rise out of the wall.
            bd.wallTop = bd.tall;
            // A tagged height includes the roof: tall 12 with a rise of 4 leaves walls up to 8,
            // and never below base.
            if (!bd.roofShape.isEmpty() && f.h > 0) bd.wallTop = Math.max(base, bd.tall - roofRise(bd));
            // Storey height is 4 for roomy buildings at least 8 tall, 3 * scale for buildings at
            // least 6 * scale tall, and otherwise the whole height, which means one storey with no
            // inner floors. level is never 0, since tall is at least base + 3 * scale.
            bd.level = roomy && bd.tall - base >= 8 ? 4
                     : (bd.tall - base >= 6 * scaleOf() ? 3 * scaleOf() : bd.tall - base);
            bd.n = bd.cells.length;
            blds.add(bd);
            if (base == 0) box.buildings++;
        }

        // Paint order: lower bases first, then shorter, then larger footprints.
        blds.sort((a, b) -> a.base != b.base ? a.base - b.base
            : (a.tall != b.tall ? a.tall - b.tall : b.n - a.n));

        // -------- 3b. landmark pieces claim their outline --------
        List<Osm.Feature> pieces = new ArrayList<Osm.Feature>();
        // Piece outlines count as built ground, which keeps trees and yard paving off them.
        for (Osm.Feature f : feats)
            if (f.k == 'M') { pieces.add(f); fillRings(f.outline, x0, z0, W, Lz, (c, r) -> occupied[r * W + c] = 1); }

        // -------- 3c. yards: open grass between pavemented roads and buildings --------
        // Grass cells whose distance to such a road plus distance to a
        // building is within the yard size are paved.
        {
            boolean[] street = new boolean[N], built = new boolean[N];
            boolean paved = false;
            // Only the road stroke, without pavement, seeds the distance field. Nothing is paved
            // when no road has a sidewalk.
            for (Osm.Feature f : roads)
                if (f.sidewalk) { paved = true;
                    strokeLine(f.line, f.w, x0, z0, W, Lz, (c, r) -> street[r * W + c] = true); }
            if (paved) {
                for (int i = 0; i < N; i++) built[i] = occupied[i] != 0;
                int yard = YARD * scaleOf();
                int[] dr = reach(street, W, Lz, yard), db = reach(built, W, Lz, yard);
                // At scale 1, a grass cell 10 steps from such a road and 12 from a building sums
                // to 22 ≤ 24 and is paved. Unreached cells read yard + 1 and never qualify.
                for (int i = 0; i < N; i++)
                    if (zone[i] == 0 && surf[i] == GRASS && occupied[i] == 0
                        && dr[i] + db[i] <= yard) { surf[i] = (byte) SMOOTH; zone[i] = 4; }
            }
        }

        // -------- 3d. trees: tagged points, tree rows, scatter in green areas --------
        List<Tree> trees = new ArrayList<Tree>();
        if (opt.trees) {
            // Seeds come from the feature's id, so a tree grows the same in every piece that
            // holds it; the scatter pass uses 99.
            for (int k = 0; k < feats.size(); k++) {
                Osm.Feature f = feats.get(k);
                int n = java.util.Objects.hashCode(f.id);
                if (f.k == 'T') addTree(trees, f.p[0], f.p[1], n, x0, z0, W, Lz, occupied, zone, surf);
                if (f.k == 'R') {
                    double[] p = f.line;
                    for (int s = 0; s + 3 < p.length; s += 2) {
                        double dx = p[s + 2] - p[s], dz = p[s + 3] - p[s + 1];
                        double len = Math.sqrt(dx * dx + dz * dz);
                        // Spacing restarts at every vertex, so each segment gets a tree at its
                        // start.
                        for (double q = 0; q < len; q += 7 * scaleOf()) // one tree every 7 metres
                            addTree(trees, p[s] + dx * q / len, p[s + 1] + dz * q / len, n, x0, z0, W, Lz, occupied, zone, surf);
                    }
                }
            }
            // Hash scatter: one candidate per metre cell in forests and parks.
            for (int j = 0; j < Lz; j++)
                for (int c = 0; c < W; c++) {
                    int gx = c + x0, gz = j + z0, sm = scaleOf();
                    // One candidate per scale-by-scale block, at its middle cell; at scale 1 that
                    // is every cell.
                    if (Math.floorMod(gx, sm) != sm / 2 || Math.floorMod(gz, sm) != sm / 2) continue;
                    int z = zone[j * W + c];
                    // hv depends only on the metre cell. A forest candidate passes 32 in 1000
                    // times, a grass cell in a green area 4 in 1000.
                    int hv = umod(hash(cellOf(gx) * 7 + 1, cellOf(gz) * 13 + 5), 1000);
                    if ((z == 2 && hv < 32) || (z == 1 && surf[j * W + c] == GRASS && hv < 4))
                        addTree(trees, gx + 0.5, gz + 0.5, 99, x0, z0, W, Lz, occupied, zone, surf);
                }
        }
        // Earlier candidates win the spacing test.
        byte[] taken = new byte[N];
        List<Tree> kept = new ArrayList<Tree>();
        int apart = 2 * scaleOf();
        // Tagged points and rows come before the scatter in the list, so they win the spacing
        // test.
        outer:
        for (Tree t : trees) {
            // A candidate is rejected when a kept tree lies within apart on both axes, so at scale
            // 1 kept trees are at least 3 apart along x or z.
            for (int a = -apart; a <= apart; a++)
                for (int d = -apart; d <= apart; d++) {
                    int c = t.c + a, j = t.j + d;
                    if (c >= 0 && j >= 0 && c < W && j < Lz && taken[j * W + c] != 0) continue outer;
                }
            taken[t.j * W + t.c] = 1;
            kept.add(t);
        }
        box.trees = kept.size();

        // -------- 4. box size --------
        int top = 0;
        for (Bld bd : blds) {
            // Flat roofs add one row for the parapet; shaped roofs add their rise.
            top = Math.max(top, bd.wallTop + 1 + (bd.roofShape.isEmpty() ? 1 : roofRise(bd)));
        }
        // Pieces add 2 rows over their top, capped at maxTall.
        for (Osm.Feature f : pieces) top = Math.max(top, (int) Math.ceil(Math.min(opt.maxTall, pieceTop(f, opt.maxTall))) + 2);
        if (!kept.isEmpty()) top = Math.max(top, (opt.detail ? 14 : 10) * scaleOf());
        if (opt.detail) top = Math.max(top, 7 * scaleOf());
        int H = Math.max(4 + top + opt.clearAbove, 20);
        int WL = W * Lz;
        short[] blocks = new short[WL * H];

        // size is the inner width without margins.
        box.W = W; box.H = H; box.L = Lz; box.ground = GROUND; box.size = W - 2 * opt.margin;
        box.blocks = blocks; box.x0 = x0; box.z0 = z0;
        box.streets.addAll(roads);
        for (Bld bd : blds) if (bd.base == 0) box.built.add(bd.f);
        box.treeAt = new long[kept.size()];
        for (int k = 0; k < kept.size(); k++)
            box.treeAt[k] = pack(kept.get(k).c + x0, kept.get(k).j + z0);

        // -------- 5. ground: stone, dirt, surface at y=3 --------
        for (int j = 0; j < Lz; j++)
            for (int c = 0; c < W; c++) {
                int s = surf[j * W + c];
                set(box, c, 0, j, STONE); set(box, c, 1, j, DIRT); set(box, c, 2, j, DIRT);
                // Under a water surface, y 1 is sand and y 2 water.
                if (s == WATER) { set(box, c, 1, j, SAND); set(box, c, 2, j, WATER); }
                set(box, c, GROUND, j, s);
            }

        // -------- 6. buildings --------
        // Ownership map: which building each cell belongs to.
        int[] mine = new int[N]; Arrays.fill(mine, -1);
        // mine is filled building by building as they are painted. Edge tests therefore see only
        // this building and earlier ones, and a later building takes over the cells it shares.
        for (int id = 0; id < blds.size(); id++) {
            Bld bd = blds.get(id);
            // Ownership is set before painting because the building's own edge tests need its
            // cells to read as its id.
            for (int i : bd.cells) mine[i] = id;
            if (bd.shape == OBELISK) obelisk(box, pal, bd, mine, id, W, Lz, x0, z0, opt);
            else if (bd.shape == STADIUM) genericStands(box, pal, bd, mine, id, feats, W, Lz, x0, z0);
            else plainBuilding(box, pal, bd, mine, id, W, Lz, x0, z0, opt);
        }

        // -------- 6b. landmark pieces --------
        for (Osm.Feature f : pieces) { box.landmarks++; piece(box, pal, f, feats, W, Lz, x0, z0, opt); }

        // -------- 7. trees --------
        for (Tree t : kept) plant(box, pal, t, kindOf(t, opt.detail));

        // -------- 8. decor --------
        if (opt.detail) Decor.dress(box, pal, blds, mine, zone, roads, feats, W, Lz, x0, z0, opt);

        box.palette = pal.names.toArray(new String[0]);
        return box;
    }

    /** Species choices: mostly oak without detail, eight kinds with it. */
    private static final String[] FREE_KINDS = { "oak", "oak", "oak", "oak", "oak",
        "oak", "oak", "birch", "birch", "birch" };
    private static final String[] PRO_KINDS  = { "oak", "birch", "spruce", "dark_oak",
        "acacia", "jungle", "cherry", "oak" };
    private static String kindOf(Tree t, boolean detail) {
        String[] k = detail ? PRO_KINDS : FREE_KINDS;
        // Without detail, 7 in 10 picks are oak and 3 birch; with it, oak takes 2 of 8.
        return k[umod(t.h, k.length)];
    }

    /** Grows one tree of the given species, shaped by its seed; returns its
     *  height in blocks. With a null box only the height is computed. */
    private static int plant(Box box, Pal pal, Tree t, String kind) {
        int r1 = hash(t.h, 11), r2 = hash(t.h, 23), r3 = hash(t.h, 37);
        int S = scaleOf();
        // Trees start at y 4, the first row above the surface.
        int y0 = 4, trunk, c = t.c, j = t.j, top, leaf = -1, log = -1;
        if (box != null) {
            log = pal.id(kind + "_log");
            // log and leaf stay -1 without a box, and every drawing step is skipped then.
            leaf = pal.id(kind + "_leaves[persistent=true]");
        }
        // Lean direction for bent trunks and side limbs.
        int dirA = umod(r3, 4);
        // dirA 0 leans +x, 1 -x, 2 +z, 3 -z.
        int da = dirA == 0 ? 1 : (dirA == 1 ? -1 : 0); // lean ±X
        int dd = dirA == 2 ? 1 : (dirA == 3 ? -1 : 0); // lean ±Z

        switch (kind) {
        case "birch": {
            // Tall slender trunk under a narrow crown.
            trunk = 5 + umod(r1, 3);
            int r = 1 + umod(r2, 2);
            top = trunk + 2;
            crown(box, c, y0 + (trunk - 3) * S, j, r * S, 4 * S, leaf, t.h, 0.25);
            break;
        }
        case "spruce": {
            // Stacked shrinking rings above a bare stretch of trunk, ending in a point.
            int h = 7 + umod(r1, 5), rmax = 2 + umod(r2, 2);
            int clear = 1 + umod(r3, 2);          // no branches below this
            trunk = h - 1; top = h + 1;
            if (box != null) {
                for (int y = clear; y <= h; y++) {
                    // Radius shrinks linearly from rmax to 0 at h. With h 8, clear 1 and rmax 3,
                    // tier 2 gets round(18 / 7) = 3, cut to 2 as an odd tier.
                    int rad = (int) Math.round((double) (rmax * (h - y)) / (h - clear));
                    // every other tier is one narrower
                    if (((y - clear) & 1) == 1 && rad > 0) rad--;
                    for (int seg = 0; seg < S; seg++)
                        ring(box, c, y0 + y * S + seg, j, rad * S, leaf, t.h, 0.2);
                }
                // (S - 1) / 2 is 0 at scales 1 and 2, so the tip is one leaf column.
                for (int w = 0; w < S; w++) // tip
                    ring(box, c, y0 + (h + 1) * S + w, j, (S - 1) / 2, leaf, t.h, 0);
            }
            break;
        }
        case "dark_oak": {
            // Two-deck crown on a short trunk, sometimes 2x2.
            trunk = 3 + umod(r1, 2);
            int r = 3;
            top = trunk + 2;
            crown(box, c, y0 + (trunk - 1) * S, j, r * S, 2 * S, leaf, t.h, 0.3);
            crown(box, c, y0 + (trunk + 1) * S, j, (r - 1) * S, S, leaf, t.h + 5, 0.4);
            // One dark oak in three gets three more trunk columns, which fill only air.
            if (box != null && umod(r2, 3) == 0) {
                for (int y = y0; y < y0 + trunk * S; y++) {
                    trunkAt(box, c + S, y, j, log, S);     // 2x2 trunk
                    trunkAt(box, c, y, j + S, log, S);
                    trunkAt(box, c + S, y, j + S, log, S);
                }
            }
            break;
        }
        case "acacia": {
            // Straight trunk, a bent limb, flat layered crown.
            int straight = 2 + umod(r1, 2);
            int bend = 1 + umod(r2, 2);
            trunk = straight; top = straight + bend + 2;
            if (box != null) {
                for (int k = 1; k <= bend; k++)
                    for (int seg = 0; seg < S; seg++)
                        trunkAt(box, c + da * k * S, y0 + (straight + k - 1) * S + seg, j + dd * k * S, log, S);
            }
            int cc = c + da * bend * S;
            int cj = j + dd * bend * S;
            int cy = y0 + (straight + bend) * S;
            // r3 >>> 4 uses other bits than the lean direction.
            int r = umod(r3 >>> 4, 3) == 0 ? 2 : 3;
            for (int seg = 0; seg < S; seg++) ring(box, cc, cy + seg, cj, r * S, leaf, t.h, 0.15);
            for (int seg = 0; seg < S; seg++) ring(box, cc, cy + S + seg, cj, (r - 1) * S, leaf, t.h + 9, 0.25);
            break;
        }
        case "jungle": {
            // Tall straight trunk, crown at the top.
            trunk = 7 + umod(r1, 5);
            int r = 2 + umod(r2, 2);
            top = trunk + 2;
            crown(box, c, y0 + (trunk - 1) * S, j, r * S, 3 * S, leaf, t.h, 0.3);
            break;
        }
        case "cherry": {
            // Wide crown with a scattered fringe of leaves hanging below its rim.
            trunk = 4 + umod(r1, 2);
            int r = 3;
            top = trunk + 2;
            crown(box, c, y0 + (trunk - 1) * S, j, r * S, 3 * S, leaf, t.h, 0.25);
            if (box != null)
                for (int a = -r; a <= r; a++)
                    for (int d = -r; d <= r; d++) {
                        // Keeps cells on the square ring at r or the diamond |a| + |d| = r + 1. 2
                        // in 5 of them hang one level below the crown.
                        if (Math.abs(a) + Math.abs(d) != r + 1 && Math.max(Math.abs(a), Math.abs(d)) != r) continue;
                        if (umod(hash(t.h + a * 7, d * 13), 5) < 2)
                            for (int p = 0; p < S; p++)
                                for (int q = 0; q < S; q++)
                                    for (int w = 0; w < S; w++)
                                        leafAt(box, c + a * S + p - S / 2, y0 + (trunk - 2) * S + q, j + d * S + w - S / 2, leaf);
                    }
            break;
        }
        default: { // oak
            trunk = 4 + umod(r1, 3);
            boolean wide = umod(r2, 10) < 3;           // occasionally a wider, taller crown
            int r = wide ? 3 : 2;
            top = trunk + 2;
            crown(box, c, y0 + (trunk - 2) * S, j, r * S, (wide ? 4 : 3) * S, leaf, t.h, 0.35);
            // sometimes a side limb with a leaf tuft
            if (box != null && umod(r2 >>> 8, 4) == 0) {
                int by = y0 + (trunk - 2) * S;
                // The limb runs S blocks along the lean, with a log axis matching it.
                for (int k = 1; k <= S; k++)
                    trunkAt(box, c + da * k, by, j + dd * k, pal.id("oak_log[axis=" + (da != 0 ? "x" : "z") + "]"), Math.max(1, (S + 1) / 2));
                for (int w = 0; w < S; w++)
                    ring(box, c + 2 * da * S, by + S + w, j + 2 * dd * S, S, leaf, t.h + 3, 0.2);
            }
            break;
        }
        }
        if (box != null) {
        // The trunk is drawn last and overwrites, so it runs through the crown's leaves.
        for (int y = y0; y < y0 + trunk * S; y++) trunkAt(box, c, y, j, log, S, true);
        }
        // Counts the top row: top 6 at scale 2 gives 14.
        return (top + 1) * S;
    }

    /** Rounded crown of {@code h} rings, widest in the middle. */
    private static void crown(Box box, int c, int y, int j, int r, int h, int leaf, int seed, double gaps) {
        if (box == null) return;
        for (int e = 0; e < h; e++) {
            double mid = (h - 1) / 2.0;
            // f is 1 for the middle ring. With h 3 the outer rings get radius r * 0.775, rounded,
            // at least 1.
            double f = h == 1 ? 1 : 1 - Math.abs(e - mid) / (mid + 1);
            ring(box, c, y + e, j, Math.max(1, (int) Math.round(r * (0.55 + 0.45 * f))), leaf, seed + e * 31, gaps);
        }
    }

    /** One disc of leaves; seeded gaps only on its outer edge. */
    private static void ring(Box box, int c, int y, int j, int r, int leaf, int seed, double gaps) {
        if (box == null) return;
        for (int a = -r; a <= r; a++)
            for (int d = -r; d <= r; d++) {
                double dist = Math.sqrt(a * a + d * d);
                if (dist > r + 0.35) continue;
                // With r 0 the single cell counts as edge, so a non-zero gaps value can drop it.
                boolean edge = dist > r - 0.65;
                // gaps is the share of edge cells dropped: 0.25 drops hashes below 250 of 1000,
                // and 0 drops none.
                if (edge && umod(hash(seed + a * 101, d * 59 + y * 7), 1000) < gaps * 1000) continue;
                leafAt(box, c + a, y, j + d, leaf);
            }
    }

    /** Leaves only fill air. */
    private static void leafAt(Box box, int c, int y, int j, int leaf) {
        // get returns -1 outside the box, so no leaf is placed there.
        if (get(box, c, y, j) == AIR) set(box, c, y, j, leaf);
    }

    /** Trunk slice about half the scale wide; {@code over} replaces existing blocks. */
    private static void trunkAt(Box box, int c, int y, int j, int log, int scale) { trunkAt(box, c, y, j, log, scale, false); }
    private static void trunkAt(Box box, int c, int y, int j, int log, int scale, boolean over) {
        // Width is 1 at scales 1 and 2 and 2 at scales 3 and 4. Even widths extend toward +x and
        // +z.
        int w = Math.max(1, (scale + 1) / 2), o = (w - 1) / 2;
        for (int a = 0; a < w; a++)
            for (int d = 0; d < w; d++)
                if (over || get(box, c + a - o, y, j + d - o) == AIR) set(box, c + a - o, y, j + d - o, log);
    }

    /** Band block for a wall: the facade block nearest a darker shade of it,
     *  else stone_bricks. */
    static String bandFor(String wall) {
        Blocks.Info i = Blocks.get(wall);
        if (i == null) return wall;
        // 80% of the side colour: (200, 100, 50) becomes (160, 80, 40).
        int[] c = { i.side[0] * 4 / 5, i.side[1] * 4 / 5, i.side[2] * 4 / 5 };
        String n = nearestWall(c);
        // stone_bricks keeps the band distinct when the shade maps back to the wall. An unknown
        // wall gets itself as band.
        return n.equals(wall) ? "stone_bricks" : n;
    }

    /** Floor, walls with windows per storey, interior floors and the roof;
     *  shaped roofs are added by {@link #shapedRoof}. */
    private static void plainBuilding(Box box, Pal pal, Bld bd, int[] mine, int id, int W, int Lz, int x0, int z0, Options opt) {
        // With base 0 the floor row replaces the ground surface at y 3.
        int y0 = GROUND + bd.base, y1 = GROUND + bd.wallTop;
        // Flat roofs in detail mode shade by distance from the edge.
        int[] inset = (opt.detail && bd.roofShape.isEmpty()) ? insets(bd.cells, mine, id, W, Lz, 0) : null;
        double[] wv = wallSpan(y1 - y0);
        double[] rv = roofSpan(bd.n);
        boolean eaves = !bd.roofShape.isEmpty();
        for (int q = 0; q < bd.cells.length; q++) {
            int i = bd.cells[q], c = i % W, j = (i - c) / W;
            boolean outW = c == 0 || mine[i - 1] != id, outE = c == W - 1 || mine[i + 1] != id;
            boolean outN = j == 0 || mine[i - W] != id, outS = j == Lz - 1 || mine[i + W] != id;
            // The floor row of a raised building shows wall at the edge and roof inside.
            boolean edge = outW || outE || outN || outS, corner = (outW || outE) && (outN || outS);
            set(box, c, y0, j, bd.base != 0 ? (edge ? bd.wall : bd.roof) : (bd.shed ? SMOOTH : ANDESITE_P));
            for (int y = y0 + 1; y < y1; y++) {
                // k 0 is a floor row.
                int k = (y - y0) % bd.level, S = scaleOf();
                if (edge) {
                    // At scale 1 with level 3, windows sit at k 1 and 2, never in the top wall
                    // row. Cells whose metre sum is divisible by 3 stay wall, and world
                    // coordinates keep this aligned across boxes.
                    boolean win = bd.windows && !bd.shed && k >= 1 + (S - 1) / 2 && k <= bd.level - S && y < y1 - 1
                        && Math.floorMod(cellOf(c + x0) + cellOf(j + z0), 3) != 0; // every third metre stays wall
                    int v = win ? bd.glass
                        : (opt.detail ? wallAt(pal, bd.wallRgb, wv, y0, y1, bd.base == 0, corner, eaves, c + x0, y, j + z0) : bd.wall);
                    if (opt.detail && !bd.shed && bd.windows) {
                        // Corners and floor rows take the band over windows.
                        if (corner || k == 0) v = bd.band;
                        else if (bd.work && bd.windows && bd.base == 0 && (y - y0) <= 3 * S - 1
                            && Math.floorMod(cellOf(c + x0) + cellOf(j + z0), 4) != 0) v = bd.glass; // glazed ground floor
                    }
                    set(box, c, y, j, v);
                } else {
                    set(box, c, y, j, k == 0 && !bd.shed ? PLANKS : AIR);
                }
            }
            // Mixes 60% edge distance and 40% glow. Under shaped roofs the distance part is fixed
            // at 0.5.
            int rcap = opt.detail
                ? paint(pal, bd.roofRgb, rv[0], rv[1], 0.6 * (inset == null ? 0.5 : Math.min(1.0, 0.15 + 0.22 * inset[q])) + 0.4 * Blocks.glow(c + x0, y1, j + z0), 1, true, c + x0, y1, j + z0) : bd.roof;
            int topRow = !opt.detail ? bd.wall
                : ((bd.shed || !bd.windows)
                    ? wallAt(pal, bd.wallRgb, wv, y0, y1, bd.base == 0, corner, eaves, c + x0, y1, j + z0) : bd.band);
            // Nothing is set when the wall has no rows above the floor.
            if (y1 > y0) set(box, c, y1, j, edge ? topRow : rcap);
            // Parapet on flat roofs of taller buildings.
            if (bd.roofShape.isEmpty() && edge && bd.tall - bd.base >= 8 * scaleOf())
                set(box, c, y1 + 1, j, rcap);
        }
        if (!bd.roofShape.isEmpty()) shapedRoof(box, pal, bd, mine, id, W, Lz, x0, z0);
    }

    /** Roof rise in blocks: the tagged roof height, else half the footprint's
     *  side, capped at 12 metres. */
    private static int roofRise(Bld bd) {
        // A tagged roof height skips the 12 * scale cap.
        if (bd.roofH > 0) return (int) Math.round(bd.roofH);
        double side = Math.sqrt(bd.n);
        // 100 cells give a side of 10 and a rise of 5; the result stays between 1 and 12 * scale.
        return (int) Math.max(1, Math.min(12 * scaleOf(), Math.round(side / 2)));
    }

    /** Shaped roof over the wall top. Height per cell: distance from the
     *  outline (gabled kinds measure across the short axis only), a
     *  quarter-circle profile for domes, or a linear slope along the roof
     *  direction for skillions. Cells lower than a neighbour become stairs
     *  facing it. */
    private static void shapedRoof(Box box, Pal pal, Bld bd, int[] mine, int id, int W, int Lz, int x0, int z0) {
        String shape = bd.roofShape;
        // Gabled kinds measure the inset along one axis only, which makes a ridge along the longer
        // side. Other shapes use all eight neighbours.
        int[] d = insets(bd.cells, mine, id, W, Lz,
            (shape.equals("gabled") || shape.equals("saltbox") || shape.equals("gabled_height_moved")) ? axisOf(bd.cells, W) : 0);
        int maxD = 0;
        for (int i = 0; i < bd.cells.length; i++) maxD = Math.max(maxD, d[i]);
        int rise = roofRise(bd);
        boolean round = shape.equals("dome") || shape.equals("onion") || shape.equals("round");
        boolean skillion = shape.equals("skillion");
        int y1 = GROUND + bd.wallTop;
        String stairs = Blocks.stairsFor(bd.roofName);
        double[] rv = roofSpan(bd.n);
        Map<Integer, Integer> at = new HashMap<Integer, Integer>();
        for (int k = 0; k < bd.cells.length; k++) at.put(bd.cells[k], k);
        // Skillion slope: highest against the roof direction (default 180).
        double dir = Double.isNaN(bd.f.roofDir) ? 180.0 : bd.f.roofDir;
        // dir 180 gives u = (0, 1), so pr grows with z and the skillion is highest at the smallest
        // z.
        double ux = Math.sin(Math.toRadians(dir)), uz = -Math.cos(Math.toRadians(dir));
        double pmin = Double.MAX_VALUE, pmax = -Double.MAX_VALUE;
        for (double[] r : bd.f.rings)
            for (int q = 0; q < r.length; q += 2) {
                double pr = r[q] * ux + r[q + 1] * uz;
                pmin = Math.min(pmin, pr);
                pmax = Math.max(pmax, pr);
            }
        double[] sk = new double[bd.cells.length];
        for (int k = 0; k < bd.cells.length; k++) {
            int i = bd.cells[k];
            double pr = (x0 + i % W + 0.5) * ux + (z0 + i / W + 0.5) * uz;
            // Normalised over the rings' full extent along u. The 0.01 floor avoids dividing by
            // zero when that extent is zero.
            sk[k] = rise * (1.0 - (pr - pmin) / Math.max(0.01, pmax - pmin));
        }
        for (int k = 0; k < bd.cells.length; k++) {
            int i = bd.cells[k], c = i % W, j = (i - c) / W, r;
            // Roof height above y1: domes follow a quarter circle of the inset, skillions the
            // slope, and other shapes rise one per inset step up to rise. With maxD 3 and rise 4,
            // a dome edge cell (inset 0) gets round(4 * sqrt(1 - 0.5625)) = 3.
            if (round) {
                double R = maxD + 1, t = Math.min(1.0, (d[k] + 1) / R);
                r = (int) Math.round(rise * Math.sqrt(Math.max(0, 1 - (1 - t) * (1 - t))));
            } else if (skillion) {
                r = (int) Math.round(sk[k]);
            } else r = Math.min(rise, d[k] + 1);
            int roofHere = bd.stairs
                ? paint(pal, bd.roofRgb, rv[0], rv[1], lit(frac(r, 0, rise), c + x0, y1 + r, j + z0), 0, true,
                    c + x0, y1 + r, j + z0)
                : bd.roof;
            // The column between the wall top and the top roof row is filled solid.
            for (int y = y1 + 1; y < y1 + r; y++) set(box, c, y, j, roofHere);
            if (r > 0) {
                String facing = null;
                int best = r;
                int[][] nb = { {-1,0}, {1,0}, {0,-1}, {0,1} };
                String[] side = { "west", "east", "north", "south" };
                for (int q = 0; q < 4; q++) {
                    int cc = c + nb[q][0], jj = j + nb[q][1];
                    if (cc < 0 || jj < 0 || cc >= W || jj >= Lz) continue;
                    // Neighbours outside this building are ignored, so stairs face only inward.
                    Integer kk = at.get(jj * W + cc);
                    if (kk == null) continue;
                    int rr = round ? -1 : (skillion ? (int) Math.round(sk[kk]) : Math.min(rise, d[kk] + 1));
                    if (round) { double R = maxD + 1, t = Math.min(1.0, (d[kk] + 1) / R);
                        rr = (int) Math.round(rise * Math.sqrt(Math.max(0, 1 - (1 - t) * (1 - t)))); }
                    // Only strictly higher neighbours count. With several, the first of the
                    // greatest height wins, in west, east, north, south order.
                    if (rr > best) { best = rr; facing = side[q]; }
                }
                // Stairs face the highest higher neighbour; domes stay solid.
                int v = facing != null && !round && bd.stairs
                    ? pal.id(stairs + "[facing=" + facing + ",half=bottom,shape=straight]")
                    : roofHere;
                set(box, c, y1 + r, j, v);
            }
        }
    }

    /** Inset axis for a ridge along the footprint's longer side:
     *  2 when the x extent is at least the z extent, else 1. */
    static int axisOf(int[] cells, int W) {
        int mnc = Integer.MAX_VALUE, mxc = 0, mnj = Integer.MAX_VALUE, mxj = 0;
        for (int i : cells) {
            int c = i % W, j = i / W;
            mnc = Math.min(mnc, c); mxc = Math.max(mxc, c);
            mnj = Math.min(mnj, j); mxj = Math.max(mxj, j);
        }
        // Returns 2 (z-neighbour insets, ridge along x) when the x extent is at least the z
        // extent, so ties go to 2.
        return (mxc - mnc >= mxj - mnj) ? 2 : 1;
    }

    /** BFS distance of each cell from the building's outline. Axis 0 uses all
     *  eight neighbours, axis 1 only x neighbours, axis 2 only z neighbours. */
    private static int[] insets(int[] cells, int[] mine, int id, int W, int Lz, int axis) {
        Map<Integer, Integer> at = new HashMap<Integer, Integer>();
        for (int k = 0; k < cells.length; k++) at.put(cells[k], k);
        int[] d = new int[cells.length]; Arrays.fill(d, -1);
        ArrayDeque<Integer> q = new ArrayDeque<Integer>();
        int[][] nb = axis == 0 ? new int[][] {{-1,0},{1,0},{0,-1},{0,1},{-1,-1},{1,1},{-1,1},{1,-1}}
            : axis == 1 ? new int[][] {{-1,0},{1,0}} : new int[][] {{0,-1},{0,1}};
        for (int k = 0; k < cells.length; k++) {
            int i = cells[k], c = i % W, j = i / W;
            for (int[] o : nb) {
                int cc = c + o[0], jj = j + o[1];
                // A cell starts at inset 0 when any neighbour in the chosen set leaves the grid or
                // is not owned by this building.
                if (cc < 0 || jj < 0 || cc >= W || jj >= Lz || mine[jj * W + cc] != id) {
                    d[k] = 0; q.add(k); break;
                }
            }
        }
        while (!q.isEmpty()) {
            int k = q.poll(), i = cells[k], c = i % W, j = i / W;
            for (int[] o : nb) {
                Integer kk = at.get((j + o[1]) * W + c + o[0]);
                if (kk != null && d[kk] < 0) { d[kk] = d[k] + 1; q.add(kk); }
            }
        }
        // Cells the BFS never reaches count as inset 0.
        for (int k = 0; k < d.length; k++) if (d[k] < 0) d[k] = 0;
        return d;
    }

    /** Obelisk: a shaft that narrows slowly up to 93% of the height, then
     *  tapers quickly to a point. */
    private static void obelisk(Box box, Pal pal, Bld bd, int[] mine, int id, int W, int Lz, int x0, int z0, Options opt) {
        int[] d = insets(bd.cells, mine, id, W, Lz, 0);
        int maxD = 0;
        for (int v : d) maxD = Math.max(maxD, v);
        // The shaft is the lower 93%: h 40 gives 37 rows of slow taper.
        int y0 = GROUND + bd.base, h = bd.tall - bd.base, shaft = (int) Math.round(h * 0.93);
        // Above the shaft the taper continues to maxD + 0.5, which rounds above every inset, so
        // row h itself stays empty.
        double topInset = (maxD + 0.5) / 2.0; // inset at the top of the shaft
        for (int k = 0; k < bd.cells.length; k++) {
            int i = bd.cells[k], c = i % W, j = i / W;
            for (int y = 0; y <= h; y++) {
                double inset = (y <= shaft)
                    ? topInset * y / Math.max(1, shaft)
                    : topInset + (maxD + 0.5 - topInset) * (y - shaft) / Math.max(1, h - shaft);
                // A cell is filled while its inset reaches the rounded taper inset.
                if (d[k] >= Math.round(inset)) {
                    set(box, c, y0 + y, j, opt.detail ? monumentAt(pal, bd.wallRgb, null, y, h, c + x0, y0 + y, j + z0) : bd.wall);
                }
            }
        }
    }

    /** Stadium or grandstand footprint: seats rising away from an
     *  overlapping pitch (or from the outline when there is none), with a
     *  solid outer wall. */
    private static void genericStands(Box box, Pal pal, Bld bd, int[] mine, int id,
                                      List<Osm.Feature> feats, int W, int Lz, int x0, int z0) {
        double[] dist = new double[bd.cells.length];
        double[] pitch = null;
        // Only pitch vertices are tested against the footprint's bounding rectangle; the first
        // pitch with one inside is used.
        for (Osm.Feature f : feats)
            if (f.k == 'A' && f.t.equals("pitch") && overlaps(f.rings.get(0), hull(bd.cells, W, x0, z0)))
            { pitch = f.rings.get(0); break; }
        double maxDist = 0;
        if (pitch != null) {
            for (int k = 0; k < bd.cells.length; k++) {
                int i = bd.cells[k];
                dist[k] = edgeDistance(pitch, x0 + i % W + 0.5, z0 + i / W + 0.5);
            }
            double min = Double.MAX_VALUE;
            for (double v : dist) min = Math.min(min, v);  // nearest cell = 0
            for (int k = 0; k < dist.length; k++) { dist[k] -= min; maxDist = Math.max(maxDist, dist[k]); }
        } else {
            // no pitch: rise from the middle of the footprint outwards
            int[] d = insets(bd.cells, mine, id, W, Lz, 0);
            for (int k = 0; k < d.length; k++) maxDist = Math.max(maxDist, d[k]);
            // Without a pitch, distance counts outward from the innermost cell, so the middle is
            // lowest.
            for (int k = 0; k < d.length; k++) dist[k] = maxDist - d[k];
        }
        double rake = 0.6;
        // With maxDist 20, topH is 1 + 12 = 13, unless f.h or 150 * scale is lower.
        int topH = (int) Math.min(bd.f.h > 0 ? bd.f.h : 150 * scaleOf(),
            1 + rake * maxDist);
        int[] rgb = parseColour(bd.f.c);
        // Untagged seats hash the first ring vertex as the walls do, so every window picks the
        // same; shifted by 16, the pick is not tied to the wall's or the roof's.
        int seat = pal.id(rgb != null ? nearestWall(rgb)
            : SETS.get("seats")[umod(hash((int) Math.round(bd.f.rings.get(0)[0] * 10),
                (int) Math.round(bd.f.rings.get(0)[1] * 10)) >>> 16, SETS.get("seats").length)]);
        for (int k = 0; k < bd.cells.length; k++) {
            int i = bd.cells[k], c = i % W, j = i / W;
            boolean edge = c == 0 || j == 0 || c == W - 1 || j == Lz - 1
                || mine[i - 1] != id || mine[i + 1] != id || mine[i - W] != id || mine[i + W] != id;
            // Seat height rises 0.6 per unit of distance, with the nearest cell at 1.
            int h = (int) Math.min(topH, Math.round(1 + rake * dist[k]));
            // Edge cells in the outer 40% of the distance become the solid wall.
            boolean outer = edge && dist[k] > maxDist * 0.6;
            for (int y = 1; y < h; y++) set(box, c, GROUND + y, j, outer ? bd.wall : bd.band);
            set(box, c, GROUND + h, j, outer ? bd.wall : seat);
            if (outer) for (int y = h; y <= topH + 1; y++) set(box, c, GROUND + y, j, bd.wall); // outer wall one above the top row
        }
    }

    /** Bounding rectangle of the cell centres, as a closed ring. */
    private static List<double[]> hull(int[] cells, int W, int x0, int z0) {
        double mnx = Double.MAX_VALUE, mxx = -Double.MAX_VALUE, mnz = Double.MAX_VALUE, mxz = -Double.MAX_VALUE;
        for (int i : cells) {
            double x = x0 + i % W + 0.5, z = z0 + i / W + 0.5;
            mnx = Math.min(mnx, x); mxx = Math.max(mxx, x);
            mnz = Math.min(mnz, z); mxz = Math.max(mxz, z);
        }
        List<double[]> r = new ArrayList<double[]>();
        // Vertex order is (mnx, mnz), (mxx, mnz), (mxx, mxz), (mnx, mxz). overlaps reads b[0],
        // b[1], b[2] and b[5] by these positions.
        r.add(new double[] { mnx, mnz, mxx, mnz, mxx, mxz, mnx, mxz, mnx, mnz });
        return r;
    }

    /** Does any vertex of the ring lie inside the rectangle? */
    private static boolean overlaps(double[] ring, List<double[]> box) {
        double[] b = box.get(0);
        for (int i = 0; i < ring.length; i += 2)
            if (ring[i] >= b[0] && ring[i] <= b[2] && ring[i + 1] >= b[1] && ring[i + 1] <= b[5]) return true;
        return false;
    }

    /** Distance from a point to a ring's edge, 0 inside it. */
    static double edgeDistance(double[] ring, double x, double z) {
        if (inside(ring, x, z)) return 0;
        double best = Double.MAX_VALUE;
        // Only consecutive vertex pairs are measured, so the closing edge counts only when the
        // ring repeats its first vertex at the end.
        for (int i = 0; i + 3 < ring.length; i += 2)
            best = Math.min(best, segDist(ring[i], ring[i + 1], ring[i + 2], ring[i + 3], x, z));
        return best;
    }

    /** Even-odd point-in-ring test. */
    static boolean inside(double[] r, double x, double z) {
        boolean in = false;
        int n = r.length;
        for (int i = 0; i < n; i += 2) {
            int k = (i + 2) % n;
            double za = r[i + 1], zb = r[k + 1];
            // Same half-open crossing rule as fillRings, with the ray running toward +x.
            if ((za <= z && zb > z) || (zb <= z && za > z)) {
                double xc = r[i] + (z - za) / (zb - za) * (r[k] - r[i]);
                if (x < xc) in = !in;
            }
        }
        return in;
    }

    private static double segDist(double ax, double az, double bx, double bz, double x, double z) {
        double dx = bx - ax, dz = bz - az, l2 = dx * dx + dz * dz;
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / l2));
        double ex = ax + t * dx - x, ez = az + t * dz - z;
        return Math.sqrt(ex * ex + ez * ez);
    }

    /** Markings on a rectangular pitch: {@code cb} gets line cells (outline,
     *  halfway line, and on football-sized pitches the centre circle and
     *  penalty areas), {@code stripe} gets every other of 18 mowing stripes. */
    static void pitchLines(double[] r, int x0, int z0, int W, int Lz,
                           Cell cb, Cell stripe) {
        int n = r.length / 2;
        // A closing copy of the first vertex is not a corner.
        if (r[0] == r[r.length - 2] && r[1] == r[r.length - 1]) n--;
        if (n != 4) return;                                // four corners only
        double ax = r[0], az = r[1], bx = r[2], bz = r[3], dx = r[6], dz = r[7];
        double ux = bx - ax, uz = bz - az, vx = dx - ax, vz = dz - az;
        double lu = Math.hypot(ux, uz), lv = Math.hypot(vx, vz);
        int S = scaleOf();
        // Rejects pitches under 15 by 10 metres times scale, and corners whose cosine exceeds
        // 0.15, about 9 degrees off square.
        if (lu < 15 * S || lv < 10 * S || Math.abs(ux * vx + uz * vz) / (lu * lv) > 0.15) return;
        // After the swap, u runs along the long side.
        if (lv > lu) { double t;
            t = ux; ux = vx; vx = t; t = uz; uz = vz; vz = t; t = lu; lu = lv; lv = t; }
        ux /= lu; uz /= lu; vx /= lv; vz /= lv;
        boolean football = lu >= 90 * S;
        double mnx = Math.min(Math.min(r[0], r[2]), Math.min(r[4], r[6]));
        double mxx = Math.max(Math.max(r[0], r[2]), Math.max(r[4], r[6]));
        double mnz = Math.min(Math.min(r[1], r[3]), Math.min(r[5], r[7]));
        double mxz = Math.max(Math.max(r[1], r[3]), Math.max(r[5], r[7]));
        for (int j = (int) Math.max(0, Math.floor(mnz - z0)); j <= Math.min(Lz - 1, Math.ceil(mxz - z0)); j++)
            for (int c = (int) Math.max(0, Math.floor(mnx - x0)); c <= Math.min(W - 1, Math.ceil(mxx - x0)); c++) {
                double px = x0 + c + 0.5 - ax, pz = z0 + j + 0.5 - az;
                // u and v are the cell centre's coordinates along the two sides from the first
                // corner.
                double u = px * ux + pz * uz, v = px * vx + pz * vz;
                if (u < 0 || v < 0 || u > lu || v > lv) continue;
                double m = 1.5 * S;            // line inset from the pitch edge
                double half = 0.5;             // half a block of line thickness
                boolean line = (Math.abs(u - m) < half || Math.abs(u - (lu - m)) < half)
                             && v > m - half && v < lv - m + half         // goal lines
                    || (Math.abs(v - m) < half || Math.abs(v - (lv - m)) < half)
                             && u > m - half && u < lu - m + half         // touchlines
                    || Math.abs(u - lu / 2) < half;               // halfway
                if (football) {
                    double cu = u - lu / 2, cv = v - lv / 2;
                    double rr = Math.sqrt(cu * cu + cv * cv);
                    line |= Math.abs(rr - 9.15 * S) < half;       // centre circle
                    for (double end : new double[] { m, lu - m }) { // penalty and goal areas
                        double du = Math.abs(u - end);
                        // Lengths are metres times scale; each test draws a band one block thick.
                        double box16 = 16.5 * S, w16 = 20.15 * S, box5 = 5.5 * S, w5 = 9.15 * S;
                        line |= Math.abs(du - box16) < half && Math.abs(cv) <= w16
                             || Math.abs(Math.abs(cv) - w16) < half && du <= box16;
                        line |= Math.abs(du - box5) < half && Math.abs(cv) <= w5
                             || Math.abs(Math.abs(cv) - w5) < half && du <= box5;
                    }
                }
                if (line && cb != null) cb.at(c, j);
                // lu is split into 18 stripes, and the odd ones go to stripe.
                if (stripe != null && ((int) Math.floor(u / (lu / 18))) % 2 == 1) stripe.at(c, j);
            }
    }

    // ========================================================================
    private static double num(Map<String, Object> s, String k, double def) {
        // Anything that is not a Number, such as a string, gives the default.
        Object v = s.get(k); return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /** Highest y a piece will paint above the ground, capped at 330 metres. */
    static double pieceTop(Osm.Feature f, int maxTall) {
        Map<String, Object> s = f.spec;
        int S = scaleOf();
        double top = num(s, "to", 0) * S;
        if ("voxels".equals(f.t)) {
            double from = fromOf(s);
            Monuments.Model vm = model(s, from, maxTall);
            // Capped at 330 * scale, the same cap model uses for room.
            return vm == null ? 0 : Math.min(MAX_MODEL * S, from + vm.H);
        }
        // Each tier reaches one row above its y1.
        if (s.get("tiers") instanceof List) for (Object t : (List<?>) s.get("tiers"))
            top = Math.max(top, (num((Map<String, Object>) t, "y1", 0) + 1) * S);
        top = Math.max(top, num(s, "wall_top", 0) * S);
        return Math.min(MAX_MODEL * S, top);
    }

    /** Base height of a piece: {@code base_hint} when it stands on "top",
     *  else {@code from}. */
    private static double fromOf(Map<String, Object> s) {
        // "top" uses base_hint, default 60, only as a height estimate; piece places such models on
        // the actual column top.
        return ("top".equals(String.valueOf(s.get("from")))
            ? num(s, "base_hint", 60) : num(s, "from", 0)) * scaleOf();
    }

    /** The voxel model of a piece, scaled for the run. The scale drops in
     *  quarter steps when the model would not fit; a {@code detail} model is
     *  used instead when the spec names one with a {@code detail_scale}. */
    static Monuments.Model model(Map<String, Object> s, double from, int maxTall) {
        String file = String.valueOf(s.get("file"));
        Monuments.Model vm = Monuments.get(file);
        // At scale 1 the model is used unscaled.
        if (vm != null && scaleOf() != 1) {
            double f = scaleOf(), room = Math.min(MAX_MODEL * scaleOf(), maxTall) - Math.max(0, from);
            // When the model is too tall, the factor drops in quarter steps but not below 1. With
            // room 100, vm.H 40 and scale 4, it becomes floor(10) / 4 = 2.5.
            if (vm.H * f > room) f = Math.max(1, Math.floor(room / vm.H * 4) / 4);
            double ds = num(s, "detail_scale", 0);
            // The detail model is scaled by f / detail_scale, at most 1: f 2.5 with detail_scale 4
            // gives 0.625.
            if (f > 1 && ds > 1 && s.get("detail") instanceof String) {
                String d = (String) s.get("detail");
                Monuments.Model dm = Monuments.get(d);
                if (dm != null) return Monuments.scaled(d, dm, Math.min(1.0, f / ds));
            }
            return Monuments.scaled(file, vm, f);
        }
        return vm;
    }

    /** Stamp one landmark piece: taper, facemark, stands or voxel model. */
    private static void piece(Box box, Pal pal, Osm.Feature f, List<Osm.Feature> feats,
                              int W, int Lz, int x0, int z0, Options opt) {
        Map<String, Object> s = f.spec;
        int S = scaleOf();
        // dx and dz are in metres and scale with the run.
        double cx = f.centre[0] + num(s, "dx", 0) * S, cz = f.centre[1] + num(s, "dz", 0) * S;
        if (f.t.equals("taper")) {
            int v = pal.id(block(s.get("block"), "smooth_quartz"));
            int[] rgb = colourOf(s.get("block"), "smooth_quartz", false);
            double from = num(s, "from", 0) * S, to = Math.min(Math.min(MAX_MODEL * S, opt.maxTall), num(s, "to", 10) * S);
            // side1, foot and head default to side0, from and to. Dividing by S and scaling back
            // leaves those defaults unchanged.
            double s0 = num(s, "side0", 5) * S, s1 = num(s, "side1", s0 / S) * S;
            double base = num(s, "foot", from / S) * S, tip = num(s, "head", to / S) * S;
            int cc = (int) Math.floor(cx) - x0, cj = (int) Math.floor(cz) - z0;
            String name = block(s.get("block"), "smooth_quartz"); // stairs match the shaft
            String stairs = Blocks.stairsFor(name);
            List<String> own = paletteOf(s.get("palette"));
            int last = -1;
            for (int y = (int) Math.round(from); y < Math.round(to); y++) {
                // Side is taken at the row's middle, and half = round((side - 1) / 2), so side 5
                // draws a 5-wide square (half 2).
                double side = s0 + (s1 - s0) * (y + 0.5 - from) / Math.max(0.01, to - from);
                int half = (int) Math.max(0, Math.round((side - 1) / 2));
                for (int a = -half; a <= half; a++)
                    for (int d = -half; d <= half; d++)
                        set(box, cc + a, 4 + y, cj + d,
                            opt.detail ? monumentAt(pal, rgb, own, y - (int) base, (int) (tip - base), cc + a + x0, y, cj + d + z0) : v);
                // Stairs fill the ring between the previous row's half and this one's. last starts
                // at -1, so the first row gets none.
                if (opt.detail && last > half)       // stairs where the column narrows
                    for (int a = -last; a <= last; a++)
                        for (int d = -last; d <= last; d++)
                            if (Math.abs(a) > half || Math.abs(d) > half) {
                                // Stairs face the shaft: a cell east of it (a > 0) faces west.
                                String facing = Math.abs(a) >= Math.abs(d)
                                    ? (a > 0 ? "west" : "east") : (d > 0 ? "north" : "south");
                                set(box, cc + a, 4 + y, cj + d,
                                    pal.id(stairs + "[facing=" + facing + ",half=bottom,shape=straight]"));
                            }
                last = half;
            }
        } else if (f.t.equals("facemark")) {
            int v = pal.id(block(s.get("block"), "black_concrete"));
            // Four single blocks at half the side from the centre, one on each axis.
            int half = (int) Math.max(0, Math.round((num(s, "side", 3) * S - 1) / 2));
            int y = 4 + (int) Math.round(num(s, "at", 1) * S);
            int cc = (int) Math.floor(cx) - x0, cj = (int) Math.floor(cz) - z0;
            set(box, cc - half, y, cj, v);
            set(box, cc + half, y, cj, v);
            set(box, cc, y, cj - half, v);
            set(box, cc, y, cj + half, v);
        } else if (f.t.equals("stands")) {
            stands(box, pal, f, feats, W, Lz, x0, z0, opt);
        } else if (f.t.equals("voxels")) {
            Monuments.Model vm = model(s, fromOf(s), opt.maxTall);
            if (vm == null) return;
            int cc = (int) Math.floor(cx) - x0, cj = (int) Math.floor(cz) - z0;
            int base = 4 + (int) Math.round(num(s, "from", 0) * S);
            if ("top".equals(String.valueOf(s.get("from")))) {
                // Stand on whatever is already there, centred on the flat top it hits.
                base = topAt(box, cc, cj, W, Lz);
                // Only when standing on something: the model moves to the middle of the flat top,
                // and its base is read again there.
                if (base > 4) {
                    int[] mid = middleOfTop(box, cc, cj, base - 1, W, Lz);
                    if (mid != null) { cc = mid[0]; cj = mid[1]; base = topAt(box, cc, cj, W, Lz); }
                }
            }
            int turn = ((int) Math.round(num(s, "turn", 0)) % 4 + 4) % 4;
            // model block id → palette id, filled lazily
            int[] ids = new int[64];
            // Anchor on the centre of the model's lowest rows unless anchor = "grid".
            int[] fm = "grid".equals(s.get("anchor")) ? new int[] { 0, 0 } : footMiddle(vm, turn);
            // Anchors so the centre of the model's lowest rows lands on (cc, cj).
            int ac = cc - fm[0], aj = cj - fm[1];
            if (base > 4 && cc >= 0 && cj >= 0 && cc < W && cj < Lz)
                widenPedestal(box, vm, turn, cc, cj, ac, aj, base, W, Lz);
            // Sample the model through the inverse turn.
            int back = (4 - turn) % 4;
            // Every box cell is mapped back into the model through the inverse turn, so turned
            // models have no holes.
            for (int j = 0; j < Lz; j++)
                for (int c = 0; c < W; c++) {
                    int[] r = turnedXZ(c - ac, j - aj, back);
                    int x = r[0] + vm.W / 2, z = r[1] + vm.L / 2;
                    if (x < 0 || z < 0 || x >= vm.W || z >= vm.L) continue;
                    for (int y = 0; y < vm.H; y++) {
                        // Model rows above the box are dropped.
                        if (base + y >= box.H) break;
                        int v = vm.at(x, y, z);
                        // Model value 0 is empty and is never written.
                        if (v == 0) continue;
                        if (v >= ids.length) ids = Arrays.copyOf(ids, Math.max(v + 1, ids.length * 2));
                        // A slot holding 0 counts as unresolved, so each model value is looked up
                        // once per piece.
                        if (ids[v] == 0) ids[v] = pal.id(Monuments.turned(vm.block(v), turn));
                        set(box, c, base + y, j, ids[v]);
                    }
                }
        }
    }

    /** First free y above the highest block in a column; 4 when the column
     *  is empty or off the box. */
    private static int topAt(Box box, int c, int j, int W, int Lz) {
        if (c < 0 || j < 0 || c >= W || j >= Lz) return 4;
        for (int y = box.H - 1; y > GROUND; y--)
            if (box.blocks[c + j * W + y * W * Lz] != 0) return y + 1;
        return 4;
    }

    /** Centre of the flat top at height {@code y0} reachable from (cc, cj):
     *  flood-fills cells that are solid at y0 with air above. Null when off
     *  the box or when the area spans more than 80 metres. */
    private static int[] middleOfTop(Box box, int cc, int cj, int y0, int W, int Lz) {
        if (cc < 0 || cj < 0 || cc >= W || cj >= Lz) return null;
        int layer = W * Lz;
        boolean[] seen = new boolean[layer];
        ArrayDeque<Integer> q = new ArrayDeque<Integer>();
        // The start cell belongs to the top without being tested.
        seen[cc + cj * W] = true; q.add(cc + cj * W);
        long sx = 0, sz = 0, n = 0;
        int minC = cc, maxC = cc, minJ = cj, maxJ = cj;
        while (!q.isEmpty()) {
            int i = q.poll(), c = i % W, j = i / W;
            sx += c; sz += j; n++;
            minC = Math.min(minC, c); maxC = Math.max(maxC, c);
            minJ = Math.min(minJ, j); maxJ = Math.max(maxJ, j);
            // Gives up as soon as the filled area spans more than 80 * scale on either axis.
            if (maxC - minC > 80 * scaleOf() || maxJ - minJ > 80 * scaleOf()) return null;
            int[][] nb = { {c+1, j}, {c-1, j}, {c, j+1}, {c, j-1} };
            for (int[] p : nb) {
                if (p[0] < 0 || p[1] < 0 || p[0] >= W || p[1] >= Lz) continue;
                int k = p[0] + p[1] * W;
                if (!seen[k] && box.blocks[k + y0 * layer] != 0 && box.blocks[k + (y0 + 1) * layer] == 0) {
                    seen[k] = true; q.add(k);
                }
            }
        }
        return new int[] { (int) Math.round((double) sx / n), (int) Math.round((double) sz / n) };
    }

    /** Offset (dx, dz) after {@code turn} quarter turns. */
    private static int[] turnedXZ(int dx, int dz, int turn) {
        if (turn == 1) return new int[] { -dz, dx };
        if (turn == 2) return new int[] { -dx, -dz };
        if (turn == 3) return new int[] { dz, -dx };
        return new int[] { dx, dz };
    }

    /** Turned centre of the solid cells in the model's lowest three rows,
     *  relative to the model centre; (0, 0) when they are empty. */
    private static int[] footMiddle(Monuments.Model vm, int turn) {
        long sx = 0, sz = 0, n = 0;
        // Only the lowest three rows count as the foot. Offsets use the same integer model centre
        // as the sampling in piece.
        for (int y = 0; y < Math.min(3, vm.H); y++)
            for (int z = 0; z < vm.L; z++)
                for (int x = 0; x < vm.W; x++)
                    if (vm.at(x, y, z) != 0) { sx += x - vm.W / 2; sz += z - vm.L / 2; n++; }
        if (n == 0) return new int[] { 0, 0 };
        return turnedXZ((int) Math.round((double) sx / n), (int) Math.round((double) sz / n), turn);
    }

    /** Widens the surface a model stands on when the model's feet reach past
     *  it: the surface plane under the anchor is flood-filled, and cells in
     *  the convex hull of plane and feet are filled downwards by copying the
     *  column of the nearest plane edge cell. */
    private static void widenPedestal(Box box, Monuments.Model vm, int turn,
                                      int cc, int cj, int ac, int aj, int base, int W, int Lz) {
        int y0 = base - 1;
        int layer = W * Lz;
        // Nothing is widened when the anchor stands on air.
        if (box.blocks[cc + cj * W + y0 * layer] == 0) return;
        Set<Integer> foot = new HashSet<Integer>();
        for (int y = 0; y < Math.min(3, vm.H); y++)
            for (int z = 0; z < vm.L; z++)
                for (int x = 0; x < vm.W; x++) {
                    if (vm.at(x, y, z) == 0) continue;
                    int[] r = turnedXZ(x - vm.W / 2, z - vm.L / 2, turn);
                    int c = ac + r[0], j = aj + r[1];
                    if (c >= 0 && j >= 0 && c < W && j < Lz) foot.add(c + j * W);
                }
        // from holds 1 + a source cell: plane cells point at themselves, grown cells at their
        // nearest plane edge cell, and 0 means unvisited.
        int[] from = new int[layer];           // 1 + source cell; doubles as visit mark
        ArrayDeque<Integer> q = new ArrayDeque<Integer>();
        int c0 = cc + cj * W;
        from[c0] = c0 + 1; q.add(c0);
        while (!q.isEmpty()) {
            int i = q.poll(), c = i % W, j = i / W;
            int[][] nb = { {c+1, j}, {c-1, j}, {c, j+1}, {c, j-1} };
            for (int[] n : nb) {
                if (n[0] < 0 || n[1] < 0 || n[0] >= W || n[1] >= Lz) continue;
                int k = n[0] + n[1] * W;
                if (from[k] != 0 || box.blocks[k + y0 * layer] == 0) continue;
                // The plane flood stays within 60 * scale of the anchor on each axis.
                if (Math.abs(n[0] - cc) >= 60 * scaleOf() || Math.abs(n[1] - cj) >= 60 * scaleOf()) continue;
                from[k] = k + 1; q.add(k);
            }
        }
        List<int[]> pts = new ArrayList<int[]>();      // [c, j]
        List<Integer> edges = new ArrayList<Integer>();  // edge cells of the plane
        for (int k = 0; k < layer; k++) {
            if (from[k] == 0) continue;
            pts.add(new int[] { k % W, k / W });
            int c = k % W, j = k / W;
            boolean edgeCell = c == 0 || j == 0 || c == W - 1 || j == Lz - 1
                || from[k - 1] == 0 || from[k + 1] == 0 || from[k - W] == 0 || from[k + W] == 0;
            if (edgeCell) edges.add(k);
        }
        for (int k : foot) if (from[k] == 0) pts.add(new int[] { k % W, k / W });
        boolean outside = false;
        for (int k : foot) if (from[k] == 0) { outside = true; break; }
        // Nothing changes while every foot cell stands on the plane.
        if (!outside) return;
        int[][] hull = hull(pts);
        int minC = Integer.MAX_VALUE, maxC = Integer.MIN_VALUE, minJ = Integer.MAX_VALUE, maxJ = Integer.MIN_VALUE;
        for (int[] h : hull) { minC = Math.min(minC, h[0]); maxC = Math.max(maxC, h[0]); minJ = Math.min(minJ, h[1]); maxJ = Math.max(maxJ, h[1]); }
        List<Integer> grown = new ArrayList<Integer>();
        for (int j = minJ; j <= maxJ; j++) for (int c = minC; c <= maxC; c++) {
            int k = c + j * W;
            // Only hull cells off the plane are grown.
            if (from[k] != 0 || !inside(hull, c, j)) continue;
            int best = -1; long bestDist = Long.MAX_VALUE;
            for (int o : edges) {
                // Squared distance in long; the first edge cell found wins ties.
                long d = (long) (o % W - c) * (o % W - c) + (long) (o / W - j) * (o / W - j);
                if (d < bestDist) { bestDist = d; best = o; }
            }
            from[k] = best + 1; grown.add(k);
        }
        for (int k : grown) {
            int src = from[k] - 1;
            short last = box.blocks[src + y0 * layer];
            // Each grown column copies its source column downward to y 4 and stops at the first
            // solid block. Air in the source repeats the block above it, so stone at y0 over air
            // gives a column of stone.
            for (int y = y0; y > GROUND; y--) {     // down to just above the ground
                int i = k + y * layer;
                if (box.blocks[i] != 0) break;         // stop at anything already there
                short b = box.blocks[src + y * layer];  // copy the source column; air there
                if (b != 0) last = b;                   // repeats the last block above
                box.blocks[i] = last;
            }
        }
    }

    /** Convex hull (monotone chain), [c,j] pairs. */
    private static int[][] hull(List<int[]> pts) {
        // The monotone chain needs the points sorted by c, then j.
        pts.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        int n = pts.size(), k = 0;
        int[][] h = new int[2 * n][];
        // Both chains drop points with cross ≤ 0, so the hull keeps no collinear vertices.
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(h[k - 2], h[k - 1], pts.get(i)) <= 0) k--;
            h[k++] = pts.get(i);
        }
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && cross(h[k - 2], h[k - 1], pts.get(i)) <= 0) k--;
            h[k++] = pts.get(i);
        }
        // The last point repeats the first and is dropped. A single input point gives a one-point
        // hull.
        return Arrays.copyOf(h, Math.max(1, k - 1));
    }

    private static long cross(int[] o, int[] a, int[] b) {
        // Products are taken in long so large coordinates do not overflow int.
        return (long) (a[0] - o[0]) * (b[1] - o[1]) - (long) (a[1] - o[1]) * (b[0] - o[0]);
    }

    /** Point inside a convex counter-clockwise hull (boundary = inside). */
    private static boolean inside(int[][] poly, int c, int j) {
        // A hull of fewer than three points contains nothing, so a degenerate hull grows no cells.
        if (poly.length < 3) return false;
        int[] p = { c, j };
        for (int i = 0; i < poly.length; i++)
            if (cross(poly[i], poly[(i + 1) % poly.length], p) < 0) return false;
        return true;
    }

    /** Stands from a spec: tiers rising with distance from the named pitch,
     *  and a perimeter wall on the outer edge. */
    private static void stands(Box box, Pal pal, Osm.Feature f, List<Osm.Feature> feats,
                               int W, int Lz, int x0, int z0, Options opt) {
        Map<String, Object> s = f.spec;
        double[] pitch = null;
        // Pitches are matched by id, and the last matching feature wins.
        for (Osm.Feature g : feats)
            if (g.rings != null && String.valueOf(s.get("pitch")).equals(g.id))
                pitch = g.rings.get(0);
        if (pitch == null) return;
        List<Map<String, Object>> tiers = new ArrayList<Map<String, Object>>();
        for (Object t : (List<?>) s.get("tiers")) tiers.add((Map<String, Object>) t);
        // This outline gets its own membership map, separate from the buildings' ownership.
        int[] mine = new int[W * Lz];
        List<Integer> cells = new ArrayList<Integer>();
        fillRings(f.outline, x0, z0, W, Lz, (c, j) -> { mine[j * W + c] = 1; cells.add(j * W + c); });
        int wall = pal.id(block(s.get("wall"), "light_gray_concrete"));
        int under = pal.id(block(s.get("under"), "light_gray_concrete"));
        int[] wallRgb = colourOf(s.get("wall"), "light_gray_concrete", false);
        int band = s.get("wall_band") != null ? pal.id(block(s.get("wall_band"), "yellow_concrete")) : wall;
        int S = scaleOf();
        double wallTop = num(s, "wall_top", 0) * S;
        List<String> wallOwn = paletteOf(s.get("wall_palette"));
        List<String> bandOwn = paletteOf(s.get("wall_band_palette"));
        for (int i : cells) {
            int c = i % W, j = i / W;
            double dist = edgeDistance(pitch, x0 + c + 0.5, z0 + j + 0.5);
            boolean edge = c == 0 || j == 0 || c == W - 1 || j == Lz - 1
                || mine[i - 1] == 0 || mine[i + 1] == 0 || mine[i - W] == 0 || mine[i + W] == 0;
            double top = -1, low = 0; Map<String, Object> on = null;
            double last = 0;  // farthest reach of any tier
            for (Map<String, Object> t : tiers) {
                double a = num(t, "from", 0) * S, b = num(t, "to", 10) * S;
                double ya = num(t, "y0", 1) * S, yb = num(t, "y1", 10) * S;
                last = Math.max(last, b);
                // A tier covers distances in [from, to) from the pitch edge, all scaled.
                if (dist < a || dist >= b) continue;
                // Height is linear across the tier: with from 0, to 10, y0 1 and y1 10, distance 5
                // gives 5.5.
                double h = ya + (yb - ya) * (dist - a) / Math.max(0.01, b - a);
                // low keeps the next lower overlapping tier, so the front shows only above it.
                if (h > top) { low = top < 0 ? 0 : top; top = h; on = t; } else low = Math.max(low, h); // overlapping tiers: highest wins
            }
            // Edge cells in the outer half form the wall; the rest are tiers.
            boolean outer = edge && dist > last * 0.5;
            // Cells that no tier covers also take the wall branch.
            if (on != null && !outer) {
                int ht = (int) Math.round(top), lo = (int) Math.round(low);
                int seat = pal.id(block(on.get("block"), "light_gray_concrete"));
                int front = pal.id(block(on.get("front"), block(on.get("block"), "light_gray_concrete")));
                if (opt.detail) {
                    double up = lit(frac(ht, 0, 40 * S), c + x0, ht, j + z0);
                    List<String> seatOwn = paletteOf(on.get("palette"));
                    List<String> frontOwn = paletteOf(on.get("front_palette"));
                    seat = seatOwn != null
                        ? own(pal, seatOwn, up, 1, true, c + x0, ht, j + z0, 0)
                        : paint(pal, colourOf(on.get("block"), "light_gray_concrete", true), 0.88, 1.06, up, 1, true, c + x0, ht, j + z0);
                    front = frontOwn != null
                        ? own(pal, frontOwn, up, 1, false, c + x0, ht, j + z0, 0)
                        : paint(pal, colourOf(on.get("front"), block(on.get("block"), "light_gray_concrete"), false), 0.95, 1.05, Blocks.glow(c + x0, ht, j + z0), 1, false, c + x0, ht, j + z0);
                }
                // the first 1.5 metres of a tier are its front wall
                boolean atFront = dist - num(on, "from", 0) * S < 1.5 * S;
                for (int y = 1; y < ht; y++) set(box, c, GROUND + y, j, y > lo && atFront ? front : under);
                set(box, c, GROUND + ht, j, atFront ? front : seat);
            } else {
                double back = 0;
                for (Map<String, Object> t : tiers) back = Math.max(back, num(t, "y1", 0) * S);
                double wt = Math.max(back + 1, wallTop);
                // The wall reaches at least one row above the highest tier.
                for (int y = 1; y <= Math.round(wt); y++) { // wall clears the highest tier
                    // Band rows come every 6 * scale, on edge cells only.
                    boolean isBand = edge && y % (6 * S) == 0;
                    int v = isBand ? band : wall;
                    if (opt.detail) {
                        double t = lit(frac(y, 1, (int) wt), c + x0, y, j + z0);
                        int wear = y <= 2 ? 2 : 0;
                        // The lowest wall row is the darkest.
                        if (y == 1) t = 0;
                        if (isBand)
                        { if (bandOwn != null) v = own(pal, bandOwn, t, 0, false, c + x0, y, j + z0, 0); }
                        else v = wallOwn != null ? own(pal, wallOwn, t, 0, false, c + x0, y, j + z0, wear)
                            : paint(pal, wallRgb, 0.86, 1.06, t, 0, false, c + x0, y, j + z0, wear);
                    }
                    set(box, c, GROUND + y, j, v);
                }
            }
        }
    }

    /** Colour of a spec value: the block's side (or top) colour, a parsed
     *  colour, or the fallback block's colour. */
    static int[] colourOf(Object v, String fallback, boolean top) {
        // null and unknown names fall back, so the fallback must name a known block.
        String s = v == null ? fallback : String.valueOf(v).trim();
        if (!Blocks.exists(s)) {
            int[] rgb = parseColour(s);
            if (rgb != null) return rgb;
            s = fallback;
        }
        Blocks.Info i = Blocks.get(s);
        return top ? i.top : i.side;
    }

    /** Position of {@code y} between y0 and y1, clamped to 0..1. */
    static double frac(int y, int y0, int y1) {
        // y1 ≤ y0 gives 0 or 1 instead of dividing by zero; frac(5, 0, 10) is 0.5.
        return Math.max(0, Math.min(1, (y - y0) / (double) Math.max(1, y1 - y0)));
    }

    /** Block for a colour at tone {@code t} within the lo..hi span. */
    static int paint(Pal pal, int[] rgb, double lo, double hi, double t, int style, boolean top, int x, int y, int z) {
        return paint(pal, rgb, lo, hi, t, style, top, x, y, z, 0);
    }

    /** {@link #paint} with a wear level passed to {@link Blocks#weather}. */
    static int paint(Pal pal, int[] rgb, double lo, double hi, double t, int style, boolean top, int x, int y, int z, int wear) {
        // round each channel down to an even value
        int[] c = new int[3];
        // Also clamps to 0..255: 201 becomes 200.
        for (int k = 0; k < 3; k++) c[k] = Math.max(0, Math.min(255, rgb[k] / 2 * 2));
        return pal.id(Blocks.weather(
            Blocks.pick(Blocks.ramp(c, lo, hi, top), lo + (hi - lo) * t, style, x, y, z),
            wear, x, y, z));
    }

    /** Tone from height, with a little per-cell glow. */
    static double lit(double up, int x, int y, int z) {
        return 0.90 * up + 0.10 * Blocks.glow(x, y, z);
    }

    /** Tone span of a wall of height {@code h}: taller walls get a wider
     *  span, rounded to hundredths. */
    static double[] wallSpan(int h) {
        // h 3 gives (0.95, 1.02); h 21 and above gives (0.50, 1.25).
        double d = Math.max(0, Math.min(1, (h - 3) / 18.0));  // 3-tall → 21-tall
        return new double[] { Math.round(100 * (0.95 - 0.45 * d)) / 100.0,
                             Math.round(100 * (1.02 + 0.23 * d)) / 100.0 };
    }

    /** Tone span of a roof of {@code cells} cells: larger roofs get a wider
     *  span, rounded to hundredths. */
    static double[] roofSpan(int cells) {
        // 16 cells give (0.95, 1.02); 256 and more give (0.82, 1.06).
        double d = Math.max(0, Math.min(1, (Math.sqrt(cells) - 4) / 12.0)); // 4x4 → 16x16
        return new double[] { Math.round(100 * (0.95 - 0.13 * d)) / 100.0,
                             Math.round(100 * (1.02 + 0.04 * d)) / 100.0 };
    }

    static int wallAt(Pal pal, int[] rgb, double[] span, int y0, int y1, boolean grounded, boolean corner, boolean eaves, int x, int y, int z) {
        // Walls at least 8 high get a two-row plinth. up 1 gets tone 0, up 2 at most 0.1.
        int up = y - y0, foot = (y1 - y0) >= 8 ? 2 : 1;
        double t = lit(frac(y, y0, y1), x, y, z); int wear = 0;
        if (grounded && up <= foot) { t = Math.min(t, 0.1 * (up - 1)); wear = 2; } // dark, worn plinth
        else if (corner || (eaves && y >= y1 - 1)) { t = Math.max(0, t - 0.15); wear = 1; } // darker corners and eaves
        return paint(pal, rgb, span[0], span[1], t, 0, false, x, y, z, wear);
    }

    /** A {@code palette} list from a spec as strings, null when absent or empty. */
    @SuppressWarnings("unchecked")
    static List<String> paletteOf(Object o) {
        if (!(o instanceof List)) return null;
        List<String> out = new ArrayList<String>();
        for (Object x : (List<Object>) o) out.add(String.valueOf(x));
        // An empty list gives null, so callers take their colour path.
        return out.isEmpty() ? null : out;
    }

    /** Block from an explicit palette at tone {@code t}. */
    static int own(Pal pal, List<String> palette, double t, int style, boolean top, int x, int y, int z, int wear) {
        Blocks.Ramp r = Blocks.ramp(palette, 0.0, 1.0, top);
        return pal.id(Blocks.weather(
            Blocks.pick(r, t, style, x, y, z), wear, x, y, z));
    }

    /** Monument block at height {@code up} of {@code h}: from the colour, or
     *  from an explicit palette when given; the lowest two rows are dark and worn. */
    static int monumentAt(Pal pal, int[] rgb, List<String> own, int up, int h, int x, int y, int z) {
        double t = lit(frac(up, 0, h), x, y, z); int wear = 0;
        if (up < 2) {
            t = Math.min(t, 0.1 * up); wear = 2;
        }
        double[] span = wallSpan(h);
        if (own == null) return paint(pal, rgb, span[0], span[1], t, 0, false, x, y, z, wear);
        Blocks.Ramp r = Blocks.ramp(own, span[0], span[1], false);
        return pal.id(Blocks.weather(
            Blocks.pick(r, span[0] + (span[1] - span[0]) * t, 0, x, y, z), wear, x, y, z));
    }

    /** Accept a tree candidate if it stands on open ground away from the box edge. */
    private static void addTree(List<Tree> trees, double x, double z, int seed,
                                int x0, int z0, int W, int Lz, byte[] occupied, byte[] zone, byte[] surf) {
        int c = (int) Math.floor(x - x0), j = (int) Math.floor(z - z0);
        // Two border cells on each side stay free of trunks.
        if (c < 2 || j < 2 || c >= W - 2 || j >= Lz - 2) return;
        int i = j * W + c;
        if (occupied[i] != 0 || zone[i] == 3 || zone[i] == 5 || surf[i] == WATER) return;
        // Seeded from the world cell, so a tree on a piece's edge grows the same in both pieces.
        trees.add(new Tree(c, j, hash((c + x0) * 31 + seed, j + z0)));
    }

    private static void set(Box b, int c, int y, int j, int v) {
        // Writes outside the box are dropped.
        if (c >= 0 && j >= 0 && c < b.W && j < b.L && y >= 0 && y < b.H)
            b.blocks[c + j * b.W + y * b.W * b.L] = (short) v;
    }

    /** Block id at a cell, -1 outside the box. */
    private static int get(Box b, int c, int y, int j) {
        // -1 outside lets callers compare with AIR without bounds checks.
        if (c >= 0 && j >= 0 && c < b.W && j < b.L && y >= 0 && y < b.H)
            return b.blocks[c + j * b.W + y * b.W * b.L];
        return -1;
    }
}
