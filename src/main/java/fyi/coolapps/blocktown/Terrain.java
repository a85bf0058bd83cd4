package fyi.coolapps.blocktown;

/** Shapes the terrain under generated buildings. Two modes:
 *  - ISLAND: the build sits on a floating rock cone that tapers down under
 *    the footprint, with decor hanging below and beside it and a few small
 *    islets around it.
 *  - BLEND: the plot is graded from the street level out to the real terrain
 *    with a noisy edge, filling below and cutting away above as needed.
 *
 *  All noise here is coordinate hashing, so the same build grades the same
 *  terrain across reloads. */
final class Terrain {
    enum Mode { BLEND, ISLAND, FLAT }

    /** One terrain plan for a box; "keep" marks cells that leave the world
     *  as it is. */
    static final class Shape {
        Mode mode;
        int pad, below, above;   // horizontal pad; fill below y0-1; rise above y0+H
        long seed;               // derived from the box size
        Ground g; int y0; Generator.Box shaped;       // scan inputs; the graded box
        String describe() {
            // FLAT describes as an empty string.
            return mode == Mode.ISLAND ? Messages.get("terrain.island")
                 : mode == Mode.BLEND  ? Messages.get("terrain.blend") : "";
        }
    }
    static final class Ground {
        int W, L, minY, maxY;          // full scan window, window-local
        int[] ground, top;             // walking surface / ground-or-obstacle top
        String[] cover;                // surface block per column (or null)
        int at(int X, int Z) { return X + Z * W; }
    }
    static final String KEEP = "keep";
    static final int PAD_MAX = 24;
    static final int ISLAND_GAP = 20;
    static final int FILL_MAX = 48;
    private Terrain() {}

    // ---- plan ------------------------------------------------------------

    /** Decide the shape from the median height gap between the street level
     *  and the ground under each footprint column: a large gap (or an explicit
     *  request) makes an island, anything else a blend. */
    static Shape plan(Generator.Box b, int y0, Ground g, Mode ask) {
        Shape s = new Shape();  s.g = g;  s.y0 = y0;
        // Casting to long before multiplying keeps the products from wrapping. Only W, L and H
        // feed in, so boxes of equal size get the same noise.
        s.seed = 0x9e3779b97f4a7c15L ^ ((long) b.W * 73856093) ^ ((long) b.L * 19349663)
               ^ ((long) b.H * 83492791);
        if (ask == Mode.FLAT) { s.mode = Mode.FLAT; return s; }
        int street = y0 + b.ground;

        // Gap from each footprint column to the ground below it. Columns with
        // no ground in the scanned world count as maximal gap.
        java.util.List<Integer> gaps = new java.util.ArrayList<>();
        for (int z = 0; z < b.L; z++) for (int x = 0; x < b.W; x++) {
            if (!b.in(x, z)) continue;
            // Ground arrays are window-local, and the scan window reaches PAD_MAX past the box on
            // every side, so box cell (x, z) sits at (x + PAD_MAX, z + PAD_MAX).
            int gy = g.ground[g.at(x + PAD_MAX, z + PAD_MAX)];
            // Missing ground is stored as MAX_VALUE so it sorts last; if more than half the
            // footprint columns have none, the median is MAX_VALUE and the plan becomes an island.
            gaps.add(gy < g.minY ? Integer.MAX_VALUE : street - gy);
        }
        java.util.Collections.sort(gaps);
        // Takes the upper middle for an even count. An empty footprint gives a gap of 0, so only
        // an explicit ISLAND request makes an island then.
        int median = gaps.isEmpty() ? 0 : gaps.get(gaps.size() / 2);
        boolean island = ask == Mode.ISLAND || median > ISLAND_GAP;
        if (island) {
            s.mode = Mode.ISLAND;
            s.pad = 16;
            // Room below for the deepest cone plus a margin, within the world.
            int dmax = depthMax(b);
            // The 14-row margin matches island(), which caps the cone at base - 14. A short side
            // of 40 allows a cone of 23, so below is 37 when the world has that much room.
            s.below = Math.max(0, Math.min(dmax + 14, y0 - g.minY - 1));
            s.above = 0;
            return s;
        }
        s.mode = Mode.BLEND;

        // ---- blend sizing: how far, how far up/down, how much fill --------
        int step = 0, fill = 0, rise = 0;
        for (int Z = 0; Z < g.L; Z++) for (int X = 0; X < g.W; X++) {
            int x = X - PAD_MAX, z = Z - PAD_MAX;
            boolean inBox = x >= 0 && z >= 0 && x < b.W && z < b.L;
            int gy = g.ground[g.at(X, Z)];
            if (gy < g.minY) continue;   // no ground in the scanned world
            if (inBox && b.in(x, z)) {
                // Fill is how far the ground lies below the floor row y0 - 1, capped at FILL_MAX.
                fill = Math.max(fill, Math.min(FILL_MAX, y0 - 1 - gy));
            } else if (edgeDistance(b, x, z) <= 10) {
                // Only cells within 10 blocks of the footprint edge count toward the step.
                step = Math.max(step, Math.abs(gy - street));
            }
        }
        // Pad grows with half the largest height step near the footprint and is kept between 6 and
        // PAD_MAX; e.g. a step of 20 gives 16.
        s.pad = Math.max(6, Math.min(PAD_MAX, 6 + step / 2));
        // rise/below: ground and obstacles standing in the grading ring
        for (int Z = PAD_MAX - s.pad; Z < g.L - PAD_MAX + s.pad; Z++)
        for (int X = PAD_MAX - s.pad; X < g.W - PAD_MAX + s.pad; X++) {
            int gy = g.ground[g.at(X, Z)];
            if (gy < g.minY) continue;
            fill = Math.max(fill, Math.min(FILL_MAX, y0 - 1 - gy));
            // Rise is how far ground or obstacles in the footprint and pad stand above the box's
            // top row y0 + H - 1.
            rise = Math.max(rise, Math.max(gy, g.top[g.at(X, Z)]) - (y0 + b.H - 1));
        }
        s.below = Math.max(0, Math.min(fill, y0 - g.minY - 1));
        // Rise is limited so the top row stays below the world's maxY; fill likewise never reaches
        // below minY.
        s.above = Math.max(0, Math.min(rise, g.maxY - 1 - (y0 + b.H - 1)));
        return s;
    }

    /** Chebyshev distance from a box-local cell to the footprint edge. */
    private static int edgeDistance(Generator.Box b, int x, int z) {
        // The first cell outside the footprint is distance 1, e.g. x = -1 or x = W.
        int dx = x < 0 ? -x : x >= b.W ? x - b.W + 1 : 0;
        int dz = z < 0 ? -z : z >= b.L ? z - b.L + 1 : 0;
        return Math.max(dx, dz);
    }

    /** How deep the cone may grow under the deck: scales with the footprint's
     *  short side, kept between 10 and 72 blocks. */
    static int depthMax(Generator.Box b) {
        // Uses the explicit size when it is set, otherwise the box dimensions.
        int side = Math.min(b.sizeX > 0 ? b.sizeX : b.W, b.sizeZ > 0 ? b.sizeZ : b.L);
        // A short side of 40 gives round(16.8) + 6 = 23. Sides up to 10 give the floor of 10, and
        // sides from 156 give the cap of 72.
        return Math.max(10, Math.min(72, (int) Math.round(side * 0.42) + 6));
    }

    // ---- apply -----------------------------------------------------------

    /** Produce the graded box for a plan, or the box itself when there is
     *  nothing to grade. */
    static Generator.Box apply(Shape s, Generator.Box b) {
        if (s == null || s.mode == Mode.FLAT) return b;
        Out o = new Out(s, b);
        if (s.mode == Mode.ISLAND) island(o); else blend(o);
        if (!o.changed) {                    // grading changed nothing:
            // Resetting the plan keeps describe() and the pad and fill sizes consistent with the
            // unchanged box.
            s.mode = Mode.FLAT; s.pad = s.above = s.below = 0;   // fall back
            return b;                        // to flat
        }
        return o.finish();
    }

    /** The padded output array: the box's blocks shifted up by the fill depth
     *  and in by the pad, every other cell a keep marker until terrain writes
     *  it. */
    private static final class Out {
        final Shape s; final Generator.Box b;
        final int P, NW, NL, NH, dy;   // pad, dims, fill depth
        final short[] cells;           // [y][z][x], row 0 is world y0 - dy
        final boolean[] touched;       // footprint columns and columns written
        final java.util.List<String> palette;
        final java.util.Map<String, Short> index = new java.util.HashMap<>();
        final short keep;
        final int street;              // row index of the final ground row
        boolean changed;

        Out(Shape s, Generator.Box b) {
            this.s = s; this.b = b;
            this.P = s.pad;
            this.NW = b.W + 2 * P; this.NL = b.L + 2 * P;
            this.dy = s.below;
            this.NH = b.H + s.below + s.above;
            this.palette = new java.util.ArrayList<>(java.util.Arrays.asList(b.palette));
            for (int i = 0; i < palette.size(); i++) index.put(palette.get(i), (short) i);
            // The keep marker is an ordinary palette entry, appended when the box palette lacks
            // it.
            this.keep = id(KEEP);
            this.cells = new short[NW * NL * NH];
            java.util.Arrays.fill(cells, keep);
            this.touched = new boolean[NW * NL];
            this.street = b.ground + dy;
            for (int z = 0; z < b.L; z++) for (int x = 0; x < b.W; x++) if (b.in(x, z)) {
                int c = (x + P) + (z + P) * NW;
                touched[c] = true;
                for (int y = 0; y < b.H; y++)
                    cells[c + (y + dy) * NW * NL] = b.blocks[b.index(x, y, z)];
                // Footprint columns above the box's rows get id 0, which setIfFree treats as air,
                // so the rise band over the build is cleared rather than kept.
                for (int y = b.H + dy; y < NH; y++) cells[c + y * NW * NL] = 0;
            }
        }

        short id(String name) {
            Short i = index.get(name);
            if (i != null) return i;
            short n = (short) palette.size();
            palette.add(name); index.put(name, n); return n;
        }

        boolean inside(int X, int Y, int Z) {
            return X >= 0 && Z >= 0 && Y >= 0 && X < NW && Z < NL && Y < NH;
        }
        /** Write a block and mark its column touched; cells outside the array
         *  are ignored. */
        void set(int X, int Y, int Z, String block) {
            if (!inside(X, Y, Z)) return;
            // Any in-range write counts as a change, even one that rewrites the same block; apply
            // relies on this flag to fall back to flat.
            cells[X + Z * NW + Y * NW * NL] = id(block);
            touched[X + Z * NW] = true;
            changed = true;
        }
        /** Write only into a keep marker or air (id 0). */
        void setIfFree(int X, int Y, int Z, String block) {
            if (!inside(X, Y, Z)) return;
            short c = cells[X + Z * NW + Y * NW * NL];
            // Decor written through here never replaces rock, ground or build blocks already in
            // place, nor the world's ground that a keep marker leaves.
            if ((c == keep && Y > ground(X, Z)) || c == 0) set(X, Y, Z, block);
        }
        String get(int X, int Y, int Z) {
            // Cells outside the array read as keep.
            return inside(X, Y, Z) ? palette.get(cells[X + Z * NW + Y * NW * NL]) : KEEP;
        }

        int ground(int X, int Z) {   // y row, or MIN_VALUE off the scanned world
            // Converts an array column to a scan column by dropping this pad and adding the scan
            // window's PAD_MAX margin; e.g. P = 16 maps X = 0 to gx = 8.
            int gx = X - P + PAD_MAX, gz = Z - P + PAD_MAX;
            if (gx < 0 || gz < 0 || gx >= s.g.W || gz >= s.g.L) return Integer.MIN_VALUE;
            int v = s.g.ground[s.g.at(gx, gz)];
            // Converts world y to an array row, where row 0 is world y0 - dy; e.g. y0 = 64, dy =
            // 10 and ground at 60 give row 6.
            return v < s.g.minY ? Integer.MIN_VALUE : v - (s.y0 - dy);
        }
        int top(int X, int Z) {
            int gx = X - P + PAD_MAX, gz = Z - P + PAD_MAX;
            if (gx < 0 || gz < 0 || gx >= s.g.W || gz >= s.g.L) return Integer.MIN_VALUE;
            return s.g.top[s.g.at(gx, gz)] - (s.y0 - dy);
        }
        String cover(int X, int Z) {
            int gx = X - P + PAD_MAX, gz = Z - P + PAD_MAX;
            if (gx < 0 || gz < 0 || gx >= s.g.W || gz >= s.g.L) return null;
            return s.g.cover[s.g.at(gx, gz)];
        }

        Generator.Box finish() {
            Generator.Box n = new Generator.Box();
            // The ground row moves up by the fill depth.
            n.W = NW; n.L = NL; n.H = NH; n.ground = b.ground + dy;
            n.size = b.size; n.sizeX = b.sizeX; n.sizeZ = b.sizeZ; n.round = b.round;
            n.buildings = b.buildings; n.roads = b.roads; n.trees = b.trees;
            n.water = b.water; n.features = b.features; n.landmarks = b.landmarks;
            // The origin moves out by the pad, so every original block keeps its world position in
            // the larger array.
            n.x0 = b.x0 - P; n.z0 = b.z0 - P; n.cut = b.cut;
            n.built.addAll(b.built); n.streets.addAll(b.streets);
            n.places.addAll(b.places); n.credits.addAll(b.credits);
            n.treeAt = new long[b.treeAt.length];
            for (int i = 0; i < b.treeAt.length; i++) {   // shift packed tree
                long t = b.treeAt[i];                      // positions by the pad
                // One coordinate is packed in the high 32 bits and one in the low 32. Each half
                // gets the pad separately and the low half is masked back to 32 bits, e.g. P = 6
                // turns (5 << 32) | 7 into (11 << 32) | 13.
                n.treeAt[i] = (((t >> 32) + P) << 32) | (((int) t + P) & 0xffffffffL);
            }
            n.blocks = cells; n.palette = palette.toArray(new String[0]);
            n.mask = touched;
            // columns outside the footprint keep the world above the graded cells
            n.keepAbove = new boolean[NW * NL];
            for (int z = 0; z < NL; z++) for (int x = 0; x < NW; x++) {
                int bx = x - P, bz = z - P;
                // Every column outside the footprint keeps the world above, the pad ring included.
                n.keepAbove[x + z * NW] = bx < 0 || bz < 0 || bx >= b.W || bz >= b.L
                    || !b.in(bx, bz);
            }
            s.shaped = n;
            return n;
        }
    }

    // ---- natural palette: everything terrain places must *read* as ground --

    private static final java.util.Set<String> NATURAL = new java.util.HashSet<>(java.util.Arrays.asList(
        "grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "moss_block",
        "mud", "clay", "sand", "red_sand", "gravel", "snow_block", "powder_snow",
        "stone", "andesite", "diorite", "granite", "tuff", "deepslate", "calcite",
        "sandstone", "red_sandstone", "terracotta", "white_terracotta", "orange_terracotta",
        "yellow_terracotta", "brown_terracotta", "red_terracotta", "light_gray_terracotta",
        "packed_ice", "ice", "blue_ice", "dirt_path",
        "netherrack", "end_stone", "soul_sand", "soul_soil", "basalt", "blackstone", "water"));

    /** Just under a surface block: sand and gravel keep their own kind at depth,
     *  snow settles on dirt, rock stays rock, clay and mud keep theirs, and
     *  everything else is dirt. */
    static String under(String top) { switch (top) {
        case "sand": return "sand"; case "red_sand": return "red_sand"; case "gravel": return "gravel";
        case "snow_block": case "powder_snow": return "dirt";
        case "stone": case "andesite": case "diorite": case "granite": case "tuff": case "deepslate":
        case "calcite": case "sandstone": case "red_sandstone": case "netherrack": case "end_stone":
        case "basalt": case "blackstone": case "packed_ice": case "blue_ice": case "ice":
            // Ice becomes packed_ice, and the other rocks keep themselves.
            return top.equals("ice") ? "packed_ice" : top;
        case "mud": return "mud"; case "clay": return "clay";
        case "soul_sand": case "soul_soil": return "soul_soil";
        // Any name ending in terracotta keeps itself, and everything else, grass included, becomes
        // dirt.
        default: return top.endsWith("terracotta") ? top : "dirt"; }
    }
    /** Deep rock under that surface. */
    static String deep(String top) { switch (top) {
        case "sand": return "sandstone"; case "red_sand": return "red_sandstone";
        case "netherrack": case "soul_sand": case "soul_soil": case "basalt": case "blackstone": return "netherrack";
        case "end_stone": return "end_stone";
        default: return top.endsWith("terracotta") ? top : "stone"; }
    }

    // ---- BLEND: grade the plot -------------------------------------------

    private static void blend(Out o) {
        Generator.Box b = o.b;
        int P = o.P, street = o.street;
        // Width of the slope: the pad plus any margin between the core and
        // the box edge.
        double bw = P + Math.max(0, (b.W - Math.max(16, b.sizeX > 0 ? b.sizeX : b.W)) / 2);

        for (int Z = 0; Z < o.NL; Z++) for (int X = 0; X < o.NW; X++) {
            int x = X - P, z = Z - P;
            int gy = o.ground(X, Z);
            // Distance past the core; 0 inside it.
            double d = coreDistance(b, x, z);
            boolean inBuild = x >= 0 && z >= 0 && x < b.W && z < b.L && b.in(x, z);

            // Inside the core: fill up to the floor, stone with dirt on top.
            if (d <= 0) {
                // Fills only when the world ground lies under the floor row. The top two rows
                // under the floor are dirt and the rest are stone.
                if (gy != Integer.MIN_VALUE && gy < o.dy)
                    for (int Y = Math.max(0, gy + 1); Y < o.dy; Y++)
                        o.set(X, Y, Z, Y >= o.dy - 2 ? "dirt" : "stone");
                continue;
            }
            if (gy == Integer.MIN_VALUE) {
                // No ground in the scanned world: only the footprint gets a
                // shallow stone bed.
                if (inBuild)
                    fillUnder(o, X, Z, gy);
                continue;
            }
            // Noise wobbles the edge of the slope.
            double wander = (noise(o.s.seed, X, Z, 7) - 0.5) * 0.45 * bw
                          + (noise(o.s.seed + 1, X, Z, 3) - 0.5) * 0.15 * bw;
            // Cells at least bw - 0.5 out take the world height exactly, so the slope meets the
            // array edge without a seam. The two noise terms move the edge by up to 0.3 * bw
            // either way.
            double t = d >= bw - 0.5 ? 1 : smooth(clamp((d + wander) / bw));
            // t = 0 keeps street level and t = 1 keeps world ground; e.g. street 20, ground 30 and
            // t = 0.5 give a surface at row 25.
            int hs = (int) Math.round(street + (gy - street) * t);

            if (!inBuild && hs == gy && t >= 1) continue;   // untouched surround

            // Surface materials: the world's cover far out, the build's own
            // ground block near it, grass when either isn't natural ground.
            String far = o.cover(X, Z);
            String near = inBuild ? b.palette[b.blocks[b.index(x, b.ground, z)]] : "grass_block";
            // Water or non-natural build ground falls back to grass.
            if (near == null || !NATURAL.contains(Blocks.base(near)) || near.equals("water"))
                near = "grass_block";
            if (far == null || !NATURAL.contains(far)) far = "grass_block";
            // Columns within one block of street level whose world surface already matches the
            // build's ground block need no grading.
            if (Math.abs(gy - street) <= 1 && far.equals(Blocks.base(near))) continue;

            boolean water = far.equals("water");   // water cover is bedded
            if (water) far = "sand";               // as sand
            // Toward the outside of the slope the far surface takes over,
            // with a noisy border.
            String top = t + (noise(o.s.seed + 2, X, Z, 2) - 0.5) * 0.35 > 0.5 ? far
                   : Blocks.base(near);
            String sub = under(top), rock = deep(top);

            int wtop = o.top(X, Z);
            // in the footprint start above the ground (or at the floor row),
            // outside it a few rows below the lower of old and new surface
            int lo = inBuild ? (gy < o.dy ? Math.max(0, gy + 1) : o.dy)
                             : Math.max(0, Math.min(hs, gy) - 3);
            // fill up to the new surface: top block, three rows of sub, then rock
            for (int Y = lo; Y <= hs && Y < o.NH; Y++)
                o.set(X, Y, Z, Y == hs ? top : Y >= hs - 3 ? sub : rock);
            // clear above the new surface: always in the footprint, outside it
            // only cut-away ground and its obstacles, leaving water standing
            for (int Y = Math.max(0, hs + 1); Y < o.NH; Y++) {
                if (inBuild) o.set(X, Y, Z, "air");
                else if (hs < gy && Y <= Math.max(gy, wtop) && !(water && Y <= gy))
                    o.set(X, Y, Z, "air");
            }
        }
    }

    /** Three rows of stone under the floor of a footprint column that has no
     *  scanned ground. */
    private static void fillUnder(Out o, int X, int Z, int gy) {
        // Fills rows dy - 3 to dy - 1, clipped at row 0.
        for (int Y = Math.max(0, o.dy - 3); Y < o.dy; Y++)
            o.set(X, Y, Z, "stone");
    }

    /** Distance from a box-local cell to the core square (or circle for round
     *  boxes); 0 inside it. */
    static double coreDistance(Generator.Box b, int x, int z) {
        int sx = Math.max(16, b.sizeX > 0 ? b.sizeX : b.W);
        // Round boxes use a circle of diameter sx and ignore sizeZ.
        int sz = b.round ? sx : Math.max(16, b.sizeZ > 0 ? b.sizeZ : b.L);
        int mx = (b.W - sx) / 2, mz = (b.L - sz) / 2;
        if (b.round) {
            double cx = (b.W - 1) / 2.0, cz = (b.L - 1) / 2.0, r = sx / 2.0;
            return Math.max(0, Math.hypot(x - cx, z - cz) - r);
        }
        // Measures distance past the centered core, which is at least 16 wide; e.g. W = 40 and
        // sizeX = 24 give mx = 8, core cells 8..31, and x = 35 lies 4 out.
        int dx = Math.max(Math.max(mx - x, 0), x - (b.W - 1 - mx));
        int dz = Math.max(Math.max(mz - z, 0), z - (b.L - 1 - mz));
        return Math.hypot(dx, dz);
    }

    // ---- ISLAND: floating rock under the build ---------------------------

    private static void island(Out o) {
        Generator.Box b = o.b;
        int P = o.P, NW = o.NW, NL = o.NL, base = o.dy;
        long seed = o.s.seed;

        // Column profile: depth grows with the chamfer distance from the
        // footprint edge.
        float[] e = new float[NW * NL];
        boolean[] in = new boolean[NW * NL];
        for (int z = 0; z < NL; z++) for (int x = 0; x < NW; x++) {
            int ox = x - P, oz = z - P;
            in[x + z * NW] = ox >= 0 && oz >= 0 && ox < b.W && oz < b.L && b.in(ox, oz);
            e[x + z * NW] = in[x + z * NW] ? 1e9f : 0;
        }
        // Afterward, each footprint cell holds its distance to the nearest non-footprint cell,
        // with the array border counting as one.
        chamfer(e, NW, NL);
        float emax = 1;
        // Starting emax at 1 keeps the division below from dividing by zero.
        for (float v : e) if (v < 1e8f) emax = Math.max(emax, v);

        // Depth cap: the box-size limit, kept clear of the array floor.
        int dmax = Math.min(depthMax(b), Math.max(4, base - 14));
        int[] depth = new int[NW * NL];
        for (int z = 0; z < NL; z++) for (int x = 0; x < NW; x++) {
            int c = x + z * NW;
            if (!in[c]) continue;
            double f = Math.pow(e[c] / emax, 1.15);
            // Two octaves of roughness.
            double rough = 0.65 + 0.7 * noise(seed, x, z, 11)
                         + 0.35 * (noise(seed + 3, x, z, 4) - 0.5);
            // Rough spans 0.475 to just under 1.525. The depth d runs from 2 at the edge to dmax
            // wherever f * rough reaches 1.
            int d = 2 + (int) Math.round((dmax - 2) * Math.min(1, f * rough));
            // noisy patches reach deeper, more so toward the middle
            if (noise(seed + 4, x, z, 5) > 0.78)
                d += (int) Math.round(0.35 * dmax * Math.sqrt(f));
            depth[c] = Math.max(3, Math.min(d, base - 2));   // stay above the array floor
        }

        // Pass 1 — rock column: dirt in the top two rows where not exposed,
        // rock below and on every exposed side or bottom.
        for (int z = 0; z < NL; z++) for (int x = 0; x < NW; x++) {
            int c = x + z * NW;
            if (!in[c]) continue;
            for (int k = 1; k <= depth[c]; k++) {
                int Y = base - k;
                // A row is exposed at the column's bottom or where a side neighbour is shallower,
                // off the footprint or off the array.
                boolean exposed = k == depth[c]
                    || shallower(depth, in, NW, NL, x + 1, z, k) || shallower(depth, in, NW, NL, x - 1, z, k)
                    || shallower(depth, in, NW, NL, x, z + 1, k) || shallower(depth, in, NW, NL, x, z - 1, k);
                // k / depth is the row's relative depth, and rock() makes the part below 0.72
                // deepslate and tuff.
                o.set(x, Y, z,
                    k <= 2 && !exposed ? "dirt" : rock(seed, x, Y, z, (double) k / depth[c], exposed));
            }
        }

        // Pass 2 — decor below and beside the cone, only into free cells.
        for (int z = 0; z < NL; z++) for (int x = 0; x < NW; x++) {
            int c = x + z * NW;
            if (!in[c]) continue;
            // This is the first row under the column's lowest rock.
            int bottom = base - depth[c] - 1;

            // Hanging decor under the bottom of each column.
            double h = hash(seed + 5, x, bottom, z);
            // Hash bands give 5% cave vines of 2 to 9 blocks, 3% hanging roots, 2% dripstone and
            // 1% spore blossom.
            if (h < 0.05) hang(o, x, bottom, z, 2 + (int) (hash(seed + 6, x, 0, z) * 8), "cave_vines");
            else if (h < 0.08) o.setIfFree(x, bottom, z, "hanging_roots");
            else if (h < 0.10) o.setIfFree(x, bottom, z, "pointed_dripstone[thickness=tip,vertical_direction=down]");
            else if (h < 0.11) o.setIfFree(x, bottom, z, "spore_blossom");

            for (int k = 2; k <= depth[c]; k++) {   // from the second row down
                int Y = base - k;
                // Glow lichen on exposed sides.
                int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
                // Lichen placed at x + 1 sits east of the rock, so its west face is set; the other
                // directions follow the same pattern.
                String[] face = {"west","east","north","south"};   // side toward the rock
                for (int n = 0; n < 4; n++) {
                    int ax = x + dirs[n][0], az = z + dirs[n][1];
                    if (shallower(depth, in, NW, NL, ax, az, k) && hash(seed + 7 + n, x, Y, z) < 0.07)
                        o.setIfFree(ax, Y, az, "glow_lichen[" + face[n] + "=true]");
                }
            }
        }

        // Pass 3 — vines hanging down the outside of the island edge.
        for (int z = 0; z < NL; z++) for (int x = 0; x < NW; x++) {
            int c = x + z * NW;
            if (in[c]) continue;
            int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1}};
            // The vine column lies outside the island, so its face points toward the footprint
            // neighbour.
            String[] face = {"east","west","south","north"};   // wall faces the island
            for (int n = 0; n < 4; n++) {
                int ax = x + dirs[n][0], az = z + dirs[n][1];
                if (ax < 0 || az < 0 || ax >= NW || az >= NL || !in[ax + az * NW]) continue;
                if (hash(seed + 11 + n, x, 0, z) > 0.09) continue;
                if (noise(seed + 12, x, z, 6) < 0.45) continue;
                // hang down from the street row
                int len = 2 + (int) (hash(seed + 15, x, 1, z) * 10);
                for (int k = 0; k < len; k++)
                    o.setIfFree(x, o.street - k, z, "vine[" + face[n] + "=true]");
                break;   // one strand per column
            }
        }

        // Pass 4 — satellites: small grass islets around the main island.
        satellites(o, in, dmax);
    }

    private static boolean shallower(int[] depth, boolean[] in, int NW, int NL, int X, int Z, int k) {
        // Cells off the array count as shallower, so they expose the side.
        if (X < 0 || Z < 0 || X >= NW || Z >= NL) return true;   // outside the array
        int c = X + Z * NW; return !in[c] || depth[c] < k;
    }

    private static String rock(long seed, int X, int Y, int Z, double f, boolean exposed) {
        // Offsetting x and z by y shifts the band edges from row to row.
        double n = noise(seed + 21, X + Y * 3, Z - Y * 2, 5);   // ragged band edges
        double h = hash(seed + 22, X, Y, Z);
        if (exposed) {   // the exposed shell: mossy
            if (n > 0.62 || h < 0.08) return "moss_block";
            if (n > 0.50) return "mossy_cobblestone";
        }
        if (f > 0.72) return h < 0.5 ? "deepslate" : h < 0.8 ? "tuff" : "cobbled_deepslate";
        double band = noise(seed + 23, X, Y * 4, Z, 11);        // horizontal strata
        if (band > 0.66) return "andesite";
        if (band < 0.22) return "tuff";
        return h < 0.12 ? "cobblestone" : "stone";
    }

    /** Cave-vine drape: berries on every other block, tip block last. */
    private static void hang(Out o, int X, int Y, int Z, int len, String kind) {
        for (int k = 0; k < len; k++) {
            int y = Y - k;
            if (!o.inside(X, y, Z)) return;
            // The tip is also placed where the next row would leave the array.
            boolean last = k == len - 1 || !o.inside(X, y - 1, Z);
            // Berries go on even k, starting with the top block.
            boolean berries = (k & 1) == 0;
            o.setIfFree(X, y, Z, last ? "cave_vines[age=25,berries=" + berries + "]"
                                      : "cave_vines_plant[berries=" + berries + "]");
        }
    }

    private static void satellites(Out o, boolean[] in, int dmax) {
        long seed = o.s.seed;
        // Aims for 3 to 6 islets, from at most 40 tries.
        int n = 3 + (int) (hash(seed + 31, 0, 0, 0) * 4);
        int made = 0;
        for (int tries = 0; tries < 40 && made < n; tries++) {
            double a = hash(seed + 32, tries, 0, 0) * Math.PI * 2;
            int r = 2 + (int) (hash(seed + 33, tries, 0, 0) * 4);
            // center on a ring just inside the array edge, at a random heading
            double rx = (o.NW - 1) / 2.0, rz = (o.NL - 1) / 2.0;
            // Subtracting the radius keeps the islet disc inside the array on the ring.
            double reach = Math.min(rx, rz) - r - 1;
            int cx = (int) Math.round(rx + Math.cos(a) * reach);
            int cz = (int) Math.round(rz + Math.sin(a) * reach);
            if (cx - r < 0 || cz - r < 0 || cx + r >= o.NW || cz + r >= o.NL) continue;
            // clearance from every footprint column
            boolean clear = true;
            // Requires three cells of clearance beyond the radius from any footprint column.
            for (int z = cz - r - 3; clear && z <= cz + r + 3; z++)
            for (int x = cx - r - 3; clear && x <= cx + r + 3; x++)
                if (x >= 0 && z >= 0 && x < o.NW && z < o.NL && in[x + z * o.NW]) clear = false;
            if (!clear) continue;
            // top at least 3 below the street row
            int topY = o.street - 3 - (int) (hash(seed + 34, tries, 0, 0) * Math.min(28, dmax * 0.6));
            // Deepest ranges from 2r + 2 to just under 4r + 2; e.g. r = 3 gives 8 to 13.
            int deepest = r * 2 + 2 + (int) (hash(seed + 35, tries, 0, 0) * r * 2);
            // Rejects islets whose bottom would reach the array floor.
            if (topY - deepest < 1) continue;
            for (int z = cz - r; z <= cz + r; z++)
            for (int x = cx - r; x <= cx + r; x++) {
                double dist = Math.hypot(x - cx, z - cz) + (noise(seed + 36, x, z, 2) - 0.5) * 1.2;
                if (dist > r) continue;
                // depth falls off toward the edge
                int dep = (int) Math.round(deepest * Math.pow(1 - dist / (r + 0.5), 0.8));
                // Islets write with set, so they overwrite whatever is already there.
                o.set(x, topY, z, "grass_block");
                for (int k = 1; k <= dep; k++)
                    o.set(x, topY - k, z, k == 1 ? "dirt"
                        : rock(seed, x, topY - k, z, 0.3, k == dep || dist > r - 1));
                // plants on top
                double h = hash(seed + 37, x, topY, z);
                if (h < 0.18) o.setIfFree(x, topY + 1, z, "fern");
                else if (h < 0.26) o.setIfFree(x, topY + 1, z, "flowering_azalea");
                else if (h < 0.32) o.setIfFree(x, topY + 1, z, "short_grass");
                if (hash(seed + 38, x, topY, z) < 0.20)
                    hang(o, x, topY - dep - 1, z, 2 + (int) (hash(seed + 39, x, 0, z) * 6), "cave_vines");
            }
            made++;
        }
    }

    /** Two-pass chamfer distance transform (1.0 axial, 1.414 diagonal): zeros
     *  stay zero, everything else gets the distance to the nearest zero cell,
     *  the array border counting as distance 1. */
    private static void chamfer(float[] d, int W, int L) {
        final float D1 = 1f, D2 = 1.4142f;
        // The forward pass reads the left, upper and both upper diagonal neighbours; the backward
        // pass mirrors it, and together they cover all eight.
        for (int z = 0; z < L; z++) for (int x = 0; x < W; x++) {
            int c = x + z * W;
            if (d[c] == 0) continue;
            float v = d[c];
            // Border cells get at most 1, as if a zero cell lay just outside.
            if (x == 0 || z == 0 || x == W - 1 || z == L - 1) v = Math.min(v, D1);
            if (x > 0) v = Math.min(v, d[c - 1] + D1);
            if (z > 0) v = Math.min(v, d[c - W] + D1);
            if (x > 0 && z > 0) v = Math.min(v, d[c - W - 1] + D2);
            if (x < W - 1 && z > 0) v = Math.min(v, d[c - W + 1] + D2);
            d[c] = v;
        }
        for (int z = L - 1; z >= 0; z--) for (int x = W - 1; x >= 0; x--) {
            int c = x + z * W;
            if (d[c] == 0) continue;
            float v = d[c];
            if (x < W - 1) v = Math.min(v, d[c + 1] + D1);
            if (z < L - 1) v = Math.min(v, d[c + W] + D1);
            if (x < W - 1 && z < L - 1) v = Math.min(v, d[c + W + 1] + D2);
            if (x > 0 && z < L - 1) v = Math.min(v, d[c + W - 1] + D2);
            d[c] = v;
        }
    }

    // ---- noise: coordinate hashing, stable per seed ----------------------

    static double hash(long seed, int x, int y, int z) {
        // The coordinates are promoted to long before multiplying, and the mix below is the 64-bit
        // finalizer of MurmurHash3.
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
        // The top 53 bits scaled by 2^-53 give a double in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }
    /** Bilinear value noise, [0,1). */
    static double noise(long seed, int x, int z, int scale) { return noise(seed, x, 0, z, scale); }
    /** Bilinear value noise over (x,z); y picks an independent layer. */
    static double noise(long seed, int x, int y, int z, int scale) {
        double fx = (double) x / scale, fz = (double) z / scale;
        int ix = (int) Math.floor(fx), iz = (int) Math.floor(fz);
        double tx = smooth(fx - ix), tz = smooth(fz - iz);
        double a = hash(seed, ix, y, iz), b = hash(seed, ix + 1, y, iz);
        double c = hash(seed, ix, y, iz + 1), d = hash(seed, ix + 1, y, iz + 1);
        // Blends along x on both rows, then along z, with smoothstep weights.
        return a + (b - a) * tx + ((c + (d - c) * tx) - (a + (b - a) * tx)) * tz;
    }
    /**
     * Smoothstep 3t² - 2t³ has zero slope at both ends, so lattice cells join without creases.
     */
    private static double smooth(double t) { return t * t * (3 - 2 * t); }
    private static double clamp(double t) { return t < 0 ? 0 : t > 1 ? 1 : t; }
}
