/*
 * Decorates a generated block grid in place: qualifying buildings get exterior details and
 * furnished interiors, then roads and footways get crossings, lights and benches. dress() takes
 * one building at a time, packs its state into a Ctx, finds each cell's distance from the outer
 * wall by breadth-first search, runs outside() before inside(), and then resets the shared dist
 * and reserved arrays for that building's cells. The reserved flags tie the steps together: the
 * entrance, the stair well or ladder and the partition doorways mark floor cells that later walls,
 * lights and furniture must leave free, so the call order matters. Most pieces are planned as
 * Stamps that Ctx.lay writes all or nothing, while rugs and mats use a per-cell lay() that keeps
 * whatever fits. Layout, colour and material choices are drawn from mix() over the building's
 * corner hash, room grid indices and world coordinates.
 */
package fyi.coolapps.blocktown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adds doors, stairs, furnished rooms, exterior details and street furniture
 * to the finished buildings and roads.
 */
final class Decor {
    private Decor() {
    }

    /**
     * Blocks per metre, read from Generator.SCALE on every call; nearly every size below is a
     * multiple of it, so at S = 2 a 5-metre room grid is 10 blocks and a bed footprint is 2 by 4.
     */
    private static int S() {
        return Generator.SCALE.get();
    }

    /**
     * Folds every argument through Generator.hash from a fixed seed, then clears the sign bit, so
     * the result is never negative and callers can take % n directly as an array index or bucket.
     */
    private static int mix(int... v) {
        int h = 0x9e3779b9;
        for (int x : v) {
            h = Generator.hash(h, x);
        }
        return h & 0x7fffffff;
    }

    /** Scale-relative metres. */
    private static int m(int v) {
        // floorDiv rounds toward negative infinity, so metre cells stay S blocks wide across zero:
        // with S = 2, -2 and -1 map to metre -1 while 0 and 1 map to metre 0.
        return Math.floorDiv(v, S());
    }

    // Directions: 0 north (-z), 1 east (+x), 2 south (+z), 3 west (-x).
    private static final String[] SIDES = {"north", "east", "south", "west"};
    /**
     * Unit step for each direction index; (d + 1) % 4 is a quarter turn to the right, which the
     * wall-placement code uses as the 'along the wall' direction.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    /**
     * Normalises any int, negatives included, into 0..3 before naming it, so facing(-1) is west
     * and facing(5) is east.
     */
    private static String facing(int d) {
        return SIDES[((d % 4) + 4) % 4];
    }

    /**
     * Opposite direction for d in 0..3, e.g. back(1) = 3 (east to west).
     */
    private static int back(int d) {
        return (d + 2) % 4;
    }

    // ---------------------------------------------------------------- entry

    /**
     * Add decorations in place.
     *
     * @param mine per column building index, -1 no building
     * @param zone per column zone
     * @param W    grid width, L grid depth (same as the box)
     */
    static void dress(Generator.Box box, Generator.Pal pal, List<Generator.Bld> blds,
            int[] mine, byte[] zone, List<Osm.Feature> roads, List<Osm.Feature> feats,
            int W, int L, int x0, int z0, Generator.Options opt) {
        // dist and reserved cover the whole grid and are shared by all buildings; each building
        // writes its own cells and clear() resets them, so -1 in dist marks cells outside the
        // current building.
        int[] dist = new int[W * L];
        Arrays.fill(dist, -1);
        boolean[] reserved = new boolean[W * L];
        for (int id = 0; id < blds.size(); id++) {
            Generator.Bld bd = blds.get(id);
            // Only plain-shaped, non-part buildings standing on the ground (base 0), with windows
            // and not a shed, are decorated; skipped buildings get nothing here, but streets()
            // still runs at the end.
            if (bd.shape != Generator.PLAIN || bd.part || bd.base != 0 || !bd.windows || bd.shed) {
                continue;
            }
            // Ctx carries this building's view of the shared grid so the helpers below take one
            // argument.
            Ctx x = new Ctx();
            x.box = box;
            x.pal = pal;
            x.bd = bd;
            x.mine = mine;
            x.zone = zone;
            x.id = id;
            x.W = W;
            x.L = L;
            x.x0 = x0;
            x.z0 = z0;
            x.dist = dist;
            x.reserved = reserved;

            // Per-building base hash from the footprint's first corner.
            double fx = bd.f.rings.get(0)[0];
            double fz = bd.f.rings.get(0)[1];
            // hb seeds the per-building choices; the first ring vertex is rounded to tenths, so a
            // corner at (12.34, -5.0) gives mix(123, -50).
            x.hb = mix((int) Math.round(fx * 10), (int) Math.round(fz * 10));

            // No interior cell means the footprint is too thin to furnish; clear() still runs
            // because distances() has already written 0s and MAX_VALUEs into dist.
            if (!distances(x)) {
                clear(x);
                continue;
            }
            // finally resets this building's dist and reserved cells even if a step throws, so the
            // shared arrays are back to -1 and false before the exception leaves dress().
            try {
                // outside() must come first: entrance() reserves the floor just inside the door,
                // and the stair search, partitions, lights and furniture in inside() all skip
                // reserved cells.
                outside(x);
                inside(x);
            } finally {
                clear(x);
            }
        }
        // Street decoration runs once, after every building is finished, and works from zones and
        // the block grid only.
        streets(box, pal, mine, zone, roads, feats, W, L, x0, z0, opt);
    }

    /** Wall distance for the building's own cells (0 its outer wall). */
    private static boolean distances(Ctx x) {
        // q is a breadth-first queue sized to the footprint; each cell is enqueued at most once,
        // so n never passes cells.length.
        int[] q = new int[x.bd.cells.length];
        int n = 0;
        int inner = 0;
        // Seed pass: a cell with any 4-neighbour outside the building or box is outer wall at
        // distance 0 and starts the search; the rest start at MAX_VALUE, meaning unvisited. Cells
        // failing mineAt keep -1.
        for (int i : x.bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            if (!x.mineAt(c, j)) {
                continue;
            }
            boolean edge = false;
            for (int k = 0; k < 4; k++) {
                if (!x.mineAt(c + DX[k], j + DZ[k])) {
                    edge = true;
                }
            }
            if (edge) {
                x.dist[i] = 0;
                q[n++] = i;
            } else {
                x.dist[i] = Integer.MAX_VALUE;
            }
        }
        // The queue grows while it is read, making this a multi-source breadth-first search: each
        // interior cell gets one more than the first neighbour to reach it. A 5 by 5 square gives
        // 16 wall cells at 0, 8 at 1 and the centre at 2, with inner = 9.
        for (int h = 0; h < n; h++) {
            int i = q[h];
            int c = i % x.W;
            int j = i / x.W;
            for (int k = 0; k < 4; k++) {
                int cc = c + DX[k];
                int jj = j + DZ[k];
                if (!x.mineAt(cc, jj)) {
                    continue;
                }
                int ii = jj * x.W + cc;
                // MAX_VALUE doubles as the unvisited mark, so a cell reachable from two sides
                // keeps the smaller distance, the one found first.
                if (x.dist[ii] == Integer.MAX_VALUE) {
                    x.dist[ii] = x.dist[i] + 1;
                    q[n++] = ii;
                    inner++;
                }
            }
        }
        // True only when at least one cell lies behind the outer wall.
        return inner > 0;
    }

    /**
     * Resets only this building's cells rather than the whole grid, restoring -1 and false before
     * the next building is processed.
     */
    private static void clear(Ctx x) {
        for (int i : x.bd.cells) {
            x.dist[i] = -1;
            x.reserved[i] = false;
        }
    }

    /**
     * Per-building context: the shared grid and box, the palette and this building's index, which
     * is the value mine holds for its cells.
     */
    private static final class Ctx {
        Generator.Box box;
        Generator.Pal pal;
        Generator.Bld bd;
        int[] mine;
        byte[] zone;
        int id, W, L, x0, z0, hb;
        int[] dist;
        boolean[] reserved;

        /**
         * True for a cell on the grid, owned by this building and inside the box mask; anything
         * else counts as outside when finding walls and doorways.
         */
        boolean mineAt(int c, int j) {
            return c >= 0 && j >= 0 && c < W && j < L && mine[j * W + c] == id
                    && box.in(c, j);
        }

        /**
         * Wall distance with off-grid mapped to -1, so callers can test interior as d >= 1 without
         * bounds checks; 0 is outer wall, and -1 also covers other buildings and open ground.
         */
        int d(int c, int j) {
            return c < 0 || j < 0 || c >= W || j >= L ? -1 : dist[j * W + c];
        }

        /**
         * Block id at a cell, or -1 off the grid or out of height; x varies fastest, then z, then
         * y. 0 is air, so tests for != 0 also reject off-grid cells.
         */
        int get(int c, int y, int j) {
            return c < 0 || j < 0 || c >= W || j >= L || y < 0 || y >= box.H
                    ? -1 : box.blocks[c + j * W + y * W * L];
        }

        /**
         * Silently drops writes off the grid, out of height or outside the box mask, so stamps may
         * run over edges without checks; ids are stored narrowed to short.
         */
        void set(int c, int y, int j, int v) {
            if (c < 0 || j < 0 || c >= W || j >= L || y < 0 || y >= box.H
                    || !box.in(c, j)) {
                return;
            }
            box.blocks[c + j * W + y * W * L] = (short) v;
        }

        int id(String name) {
            return pal.id(name);
        }

        /** Every cell must be empty air that fits the rules. */
        boolean fits(Stamp s, boolean inside) {
            // Every cell must be air, and the -1 that get() returns off the grid fails that too.
            // With inside set, each cell must also be interior and unreserved; d() is tested first
            // so the reserved index is only read for cells on the grid.
            for (int[] a : s.at) {
                if (get(a[0], a[1], a[2]) != 0) {
                    return false;
                }
                if (inside && (d(a[0], a[2]) < 1 || reserved[a[2] * W + a[0]])) {
                    return false;
                }
            }
            return true;
        }

        /** Build all the cells or none of them. */
        boolean lay(Stamp s, boolean inside) {
            // An empty stamp counts as a failure, so callers that cleared a stamp after finding a
            // blocked column get false back and nothing is placed.
            if (s.at.isEmpty() || !fits(s, inside)) {
                return false;
            }
            for (int[] a : s.at) {
                set(a[0], a[1], a[2], a[3]);
            }
            return true;
        }
    }

    /** A decoration's footprint, laid down all at once or not at all. */
    private static final class Stamp {
        /**
         * Each entry is {c, y, j, blockId}; ids are resolved when the stamp is built, before any
         * fit test.
         */
        final List<int[]> at = new ArrayList<>();

        void put(int c, int y, int j, int id) {
            at.add(new int[] {c, y, j, id});
        }
    }

    // ---------------------------------------------------------------- floors

    private static final class Room {
        /**
         * cells holds {c, j} floor cells; rx and rz are the room's grid indices, fy its floor y
         * and ceil the storey's ceiling y.
         */
        final List<int[]> cells = new ArrayList<>();
        int rx, rz, role, hash, fy, ceil;
    }

    /**
     * Room roles; role() returns one and rooms() switches on it to choose a furnishing routine.
     */
    private static final int BED = 0;
    private static final int LIVING = 1;
    private static final int KITCHEN = 2;
    private static final int STUDY = 3;
    private static final int BATH = 4;
    private static final int OFFICE = 5;
    private static final int SHOP = 6;
    private static final int NAVE = 7;

    private static final String[] COLOURS = {"red", "blue", "light_blue", "green",
            "yellow", "white", "gray", "cyan", "purple", "orange", "lime", "pink"};
    private static final String[] FLOWERS = {"poppy", "dandelion", "blue_orchid",
            "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip",
            "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley"};
    private static final String[] WOODS = {"oak", "spruce", "birch", "dark_oak",
            "acacia", "jungle"};

    /** Room use from the building kind and a hash of the room's grid position. */
    private static int role(Ctx x, int rx, int rz, int n) {
        // The result depends only on the building, grid indices and storey, so walls() can ask for
        // the roles on both sides of a doorway before any Room exists.
        if ("church".equals(x.bd.kind)) {
            return NAVE;
        }
        if (!"home".equals(x.bd.kind)) {
            // Outside homes and churches, a working building's ground storey is a shop; its other
            // storeys, and every storey of a non-working building, are offices.
            return n == 0 && x.bd.work ? SHOP : OFFICE;
        }
        // Homes draw a bucket 0..19: 0-7 bedroom, 8-11 living, 12-15 kitchen, 16-17 bath, 18-19
        // study, so bucket 13 is a kitchen and 8 of the 20 buckets are bedrooms.
        int h = mix(x.hb, rx, rz, n) % 20;
        return h < 8 ? BED : h < 12 ? LIVING : h < 16 ? KITCHEN
                : h < 18 ? BATH : STUDY;
    }

    /** Floor and ceiling height of each storey. */
    private static List<int[]> storeys(Ctx x) {
        Generator.Bld bd = x.bd;
        int y0 = Generator.GROUND + bd.base;
        int y1 = Generator.GROUND + bd.wallTop;
        List<int[]> out = new ArrayList<>();
        // Steps by level (at least 1, so a zero level cannot loop forever) and stops once two or
        // fewer blocks remain below the wall top; each ceiling is capped at the wall top. With
        // base 0, wallTop 10 and level 4 this gives [G, G+4] and [G+4, G+8], where G is GROUND.
        for (int fy = y0; fy < y1 - 2; fy += Math.max(1, bd.level)) {
            out.add(new int[] {fy, Math.min(fy + bd.level, y1)});
        }
        return out;
    }

    /**
     * The stair run is placed once for all storeys, then each storey gets partitions, lights and
     * furnished rooms in that order, so partitions already stand when rooms are grouped and
     * furniture is fitted.
     */
    private static void inside(Ctx x) {
        int S = S();
        Generator.Bld bd = x.bd;
        List<int[]> st = storeys(x);
        // A building with two or fewer blocks between floor and wall top has no storey and its
        // interior stays empty.
        if (st.isEmpty()) {
            return;
        }

        // A church keeps one storey: upper floors are removed for a tall nave.
        boolean church = "church".equals(bd.kind);
        // Upper floor slabs are removed only on interior cells (d >= 1), so the outer wall blocks
        // at those heights stay.
        if (church && st.size() > 1) {
            for (int i : bd.cells) {
                int c = i % x.W;
                int j = i / x.W;
                if (x.d(c, j) < 1) {
                    continue;
                }
                for (int k = 1; k < st.size(); k++) {
                    x.set(c, st.get(k)[0], j, 0);
                }
            }
            // subList is a view of the list, so set() writes through; the one remaining storey now
            // runs from the first floor up to the wall top.
            st = st.subList(0, 1);
            st.set(0, new int[] {st.get(0)[0], Generator.GROUND + bd.wallTop});
        }

        // Room grid pitch: 5 metres in homes, 7 elsewhere, none in churches.
        int P = church ? 0 : ("home".equals(bd.kind) ? 5 : 7) * S;

        String[] walls = "home".equals(bd.kind) ? PLASTER : OFFICE_WALLS;
        // One wall material and one wood per building, both from hb; the wood is reused for doors,
        // stairs, lights and furniture on every storey.
        int wall = x.id(walls[(x.hb >>> 5) % walls.length]);
        String wood = WOODS[x.hb % WOODS.length];

        // Stairs come before any storey is fitted out: run() reserves the whole well on all
        // storeys, so partitions, lights and furniture keep clear of it.
        stairs(x, st, wood);

        for (int n = 0; n < st.size(); n++) {
            int fy = st.get(n)[0];
            int ceil = st.get(n)[1];
            // P is 0 only for churches, which get no partitions and one room per storey.
            if (P > 0) {
                walls(x, fy, ceil, P, wall, wood, n);
            }
            if (church) {
                lamps(x, fy, ceil, 6 * S);
            } else {
                // The top storey has no floor above, so no carpet is laid over its lights.
                downlights(x, fy, ceil, wood, n + 1 < st.size());
            }
            rooms(x, fy, ceil, P, n, wood);
        }
    }

    // ------------------------------------------------------------- partitions

    private static final String[] PLASTER = {"white_terracotta", "smooth_sandstone",
            "birch_planks", "smooth_quartz"};
    private static final String[] OFFICE_WALLS = {"white_concrete",
            "light_gray_concrete", "smooth_quartz"};

    /** Partition walls on a P grid, with a doorway in each span. */
    private static void walls(Ctx x, int fy, int ceil, int P, int wall, String wood,
            int n) {
        int S = S();
        // Visits every footprint cell once per storey and turns those on the P grid into wall
        // columns from fy + 1 to ceil - 1.
        for (int i : x.bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            int gx = c + x.x0;
            int gz = j + x.z0;
            // Partitions keep at least 2S blocks from the outer wall and skip reserved cells;
            // reserved persists across storeys because clear() runs only after the whole building,
            // so doorways, the well and the entry stay open on every floor.
            if (x.d(c, j) < 2 * S || x.reserved[i]) {
                continue;
            }
            // World coordinates (grid plus offset) define the grid, matching the floorDiv(world,
            // P) that role() and rooms() use to index rooms.
            boolean vx = Math.floorMod(gx, P) == 0;
            boolean vz = Math.floorMod(gz, P) == 0;
            if (!vx && !vz) {
                continue;
            }
            // A doorway S wide and 2S tall at the middle of each wall span;
            // bedrooms and bathrooms get a door in it.
            int along = vx ? gz : gx;
            // pos is the cell's offset within its P-long span; a cell where two grid lines cross
            // is never a gap.
            int pos = Math.floorMod(along, P);
            // The gap is the S cells starting at P/2 - S/2: with S = 1 and P = 5 only pos 2, with
            // S = 2 and P = 10 pos 4 and 5.
            boolean gap = (!vx || !vz) && pos >= P / 2 - S / 2
                    && pos < P / 2 - S / 2 + S;
            boolean shut = false;
            if (gap) {
                // r1 and r2 are the rooms one cell either side of the wall, across x for a wall on
                // an x grid line and across z otherwise.
                int r1 = vx ? role(x, Math.floorDiv(gx - 1, P), Math.floorDiv(gz, P), n)
                        : role(x, Math.floorDiv(gx, P), Math.floorDiv(gz - 1, P), n);
                int r2 = vx ? role(x, Math.floorDiv(gx + 1, P), Math.floorDiv(gz, P), n)
                        : role(x, Math.floorDiv(gx, P), Math.floorDiv(gz + 1, P), n);
                shut = r1 == BED || r1 == BATH || r2 == BED || r2 == BATH;
            }
            // Only air is filled, so blocks already in the column, such as parts of the stair run,
            // are kept.
            for (int y = fy + 1; y < ceil; y++) {
                if (x.get(c, y, j) != 0) {
                    continue;
                }
                int dy = y - fy - 1;
                // Solid wall outside the gap and above its 2S-high opening, which leaves a lintel
                // over the doorway.
                if (!gap || dy >= 2 * S) {
                    x.set(c, y, j, wall);
                } else if (shut && dy < 2) {
                    // Facing is set by wall axis alone, east for walls on an x grid line and south
                    // otherwise; hinges alternate by position so side-by-side door blocks at S = 2
                    // pair up.
                    int d = vx ? 1 : 2;
                    String hinge = Math.floorMod(along, 2) == 0 ? "left" : "right";
                    x.set(c, y, j, x.id(wood + "_door[facing=" + facing(d) + ",half="
                            + (dy == 0 ? "lower" : "upper") + ",hinge=" + hinge
                            + ",open=false]"));
                }
            }
            if (!gap) {
                continue;
            }
            // Keep the doorway walkable through the rooms.
            for (int t = 1; t <= S; t++) {
                // Reserves S cells on both sides of the gap, square to the wall, so later
                // furniture cannot block the doorway; cells of other buildings are left alone by
                // the mineAt test.
                for (int s = -1; s <= 1; s += 2) {
                    int cc = c + (vx ? s * t : 0);
                    int jj = j + (vz ? s * t : 0);
                    if (x.mineAt(cc, jj)) {
                        x.reserved[jj * x.W + cc] = true;
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------- lighting

    /** Glowstone downlights on a 4-block grid, carpeted over from the floor above. */
    private static void downlights(Ctx x, int fy, int ceil, String wood,
            boolean floorAbove) {
        // Lights sit at world cells where x and z are both 2 mod 4, one per 4 by 4 square, aligned
        // across the whole map.
        int glow = x.id("glowstone");
        int lid = x.id(wood + "_trapdoor[facing=north,half=top,open=false]");
        int rug = x.id("brown_carpet");
        for (int i : x.bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            int gx = c + x.x0;
            int gz = j + x.z0;
            // A light needs a block at ceiling level to replace, air below it for the trapdoor,
            // and ceil - 1 > fy + 2 so at least two blocks of headroom stay under the trapdoor.
            if (x.d(c, j) < 1 || x.reserved[i] || Math.floorMod(gx, 4) != 2
                    || Math.floorMod(gz, 4) != 2 || x.get(c, ceil, j) <= 0
                    || x.get(c, ceil - 1, j) != 0 || ceil - 1 <= fy + 2) {
                continue;
            }
            x.set(c, ceil, j, glow);
            x.set(c, ceil - 1, j, lid);
            // With a storey above, the glowstone takes a block of that storey's floor, so a carpet
            // covers it from above where that spot is air.
            if (floorAbove && x.get(c, ceil + 1, j) == 0) {
                x.set(c, ceil + 1, j, rug);
            }
        }
    }

    /** Lantern chains down through the vault of a nave. */
    private static void lamps(Ctx x, int fy, int ceil, int P) {
        int S = S();
        // Spacing is at least 5S and the caller passes 6S; lamps hang at world cells whose x and z
        // are every/2 modulo every, at least two cells from the outer wall.
        int every = Math.max(P, 5 * S);
        int chain = x.id("chain");
        int lantern = x.id("lantern[hanging=true]");
        for (int i : x.bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            int gx = c + x.x0;
            int gz = j + x.z0;
            if (x.d(c, j) < 2 || x.reserved[i] || Math.floorMod(gx, every) != every / 2
                    || Math.floorMod(gz, every) != every / 2) {
                continue;
            }
            // The lantern hangs S blocks below the ceiling with S - 1 chain blocks above; if that
            // would bring it to fy + 2 or lower it hangs right under the ceiling without chain.
            // With S = 2 and the ceiling at y = 20 the lantern is at 18 and the chain at 19.
            int low = ceil - 1 - (S - 1);
            if (low <= fy + 2) {
                low = ceil - 1;
            }
            // The whole drop must be air or the spot is skipped.
            boolean free = true;
            for (int y = low; y < ceil; y++) {
                free &= x.get(c, y, j) == 0;
            }
            if (!free) {
                continue;
            }
            for (int y = low + 1; y < ceil; y++) {
                x.set(c, y, j, chain);
            }
            x.set(c, low, j, lantern);
        }
    }

    // ---------------------------------------------------------------- stairs

    /** Stairs between storeys near the centre, or a ladder if no run fits. */
    private static void stairs(Ctx x, List<int[]> st, String wood) {
        // A single storey needs no stairs.
        if (st.size() < 2) {
            return;
        }
        int S = S();
        // rise is the tallest storey's height; each flight climbs one block per step along d, so
        // the well must be that many steps long.
        int rise = st.get(0)[1] - st.get(0)[0];
        for (int[] s : st) {
            rise = Math.max(rise, s[1] - s[0]);
        }

        // Most central spot with room for the whole run, plus one cell each end.
        double[] ce = Osm.centroid(x.bd.f.rings);
        // Candidates are ranked by squared distance from the footprint centroid in grid
        // coordinates.
        int cc = (int) Math.floor(ce[0]) - x.x0;
        int cj = (int) Math.floor(ce[1]) - x.z0;
        List<int[]> cand = new ArrayList<>();
        for (int i : x.bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            if (x.d(c, j) >= 1) {
                cand.add(new int[] {c, j, (c - cc) * (c - cc) + (j - cj) * (j - cj)});
            }
        }
        // Nearest first, with ties broken by j then c, so the search order is fixed.
        cand.sort((a, b) -> a[2] != b[2] ? a[2] - b[2]
                : a[1] != b[1] ? a[1] - b[1] : a[0] - b[0]);
        // Only the 400 nearest interior cells are tried, which bounds the cost for large
        // buildings.
        int tries = Math.min(cand.size(), 400);
        for (int t = 0; t < tries; t++) {
            int c = cand.get(t)[0];
            int j = cand.get(t)[1];
            // The run goes east (d = 1) or south (d = 2) from the start cell and p is one of the
            // two directions square to it, e.g. d = 1 gives p = 2 (south) or 0 (north); the first
            // combination that fits wins.
            for (int d = 1; d <= 2; d++) {
                for (int side = 1; side <= 3; side += 2) {
                    int p = (d + side) % 4;
                    if (!well(x, c, j, d, p, rise, S)) {
                        continue;
                    }
                    run(x, st, c, j, d, p, S, wood);
                    return;
                }
            }
        }
        // No candidate fits in any direction: fall back to a ladder near the same centroid.
        ladder(x, st, cc, cj);
    }

    /** Run plus a landing cell at each end, all inside the building. */
    private static boolean well(Ctx x, int c, int j, int d, int p, int rise, int S) {
        // Checks rise+2 cells along d (a landing at each end) by 2S across, all of them interior
        // and none reserved by the entry.
        for (int t = -1; t <= rise; t++) {
            // l covers two S-wide lanes across the run, one for each direction of travel.
            for (int l = 0; l < 2 * S; l++) {
                int cc = c + DX[d] * t + DX[p] * l;
                int jj = j + DZ[d] * t + DZ[p] * l;
                // d() is -1 off the grid, so it fails first and the reserved index is only read
                // for cells on the grid.
                if (x.d(cc, jj) < 1 || x.reserved[jj * x.W + cc]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flight 0 climbs along d in lane 0..S-1, flight 1 climbs back along the opposite direction in
     * lane S..2S-1, and so on, so every flight folds into the same well.
     */
    private static void run(Ctx x, List<int[]> st, int c, int j, int d, int p, int S,
            String wood) {
        int planks = x.id(wood + "_planks");
        int rail = x.id(wood + "_fence");
        // top is the top storey's ceiling; the well is cleared up to just below it.
        int top = st.get(st.size() - 1)[1];
        int rise = 0;
        for (int[] s : st) {
            rise = Math.max(rise, s[1] - s[0]);
        }
        // Reserve the well and clear it between the floors.
        for (int t = -1; t <= rise; t++) {
            for (int l = 0; l < 2 * S; l++) {
                int cc = c + DX[d] * t + DX[p] * l;
                int jj = j + DZ[d] * t + DZ[p] * l;
                x.reserved[jj * x.W + cc] = true;
                // Everything between the first floor and top is cleared except blocks at each
                // storey's floor level, which stay until the steps and headroom cut below replace
                // them.
                for (int y = st.get(0)[0] + 1; y < top; y++) {
                    boolean floor = false;
                    for (int[] s : st) {
                        floor |= y == s[0];
                    }
                    if (!floor) {
                        x.set(cc, y, jj, 0);
                    }
                }
            }
        }
        // Flights alternate direction and lane, each lane S wide.
        for (int n = 0; n + 1 < st.size(); n++) {
            int fy = st.get(n)[0];
            int h = st.get(n)[1] - fy;
            boolean even = n % 2 == 0;
            // Odd flights run the other way and count t down, so each flight starts at the end
            // where the one below finished.
            int dir = even ? d : back(d);
            int lane0 = even ? 0 : S;
            String step = wood + "_stairs[facing=" + facing(dir) + ",half=bottom]";
            for (int i = 0; i < h; i++) {
                // Step i sits at t along d and y = fy + 1 + i, so the last step, at fy + h, is
                // level with the next floor; with h = 4 an even flight fills t = 0..3 at y = fy +
                // 1..fy + 4.
                int t = even ? i : h - 1 - i;
                int y = fy + 1 + i;
                for (int l = lane0; l < lane0 + S; l++) {
                    int cc = c + DX[d] * t + DX[p] * l;
                    int jj = j + DZ[d] * t + DZ[p] * l;
                    // Planks fill under each step down to fy + 1, giving a solid flight.
                    for (int yy = fy + 1; yy < y; yy++) {
                        x.set(cc, yy, jj, planks);
                    }
                    x.set(cc, y, jj, x.id(step));
                    // Open the floor above near the top of the flight for headroom.
                    if (i >= h - 3 && i < h - 1) {
                        // Steps h - 3 and h - 2 get the next floor's block above them removed;
                        // with h = 4 that is steps 1 and 2.
                        x.set(cc, fy + h, jj, 0);
                    }
                }
            }
            // A fence one block above the upper floor, beside the opened steps, stands just
            // outside the well on the flight's outer lane (lane -1 for even flights, 2S for odd
            // ones), and only on interior air.
            int up = fy + h + 1;
            for (int i = h - 3; i < h - 1; i++) {
                int t = even ? i : h - 1 - i;
                int cc = c + DX[d] * t + DX[p] * (even ? -1 : 2 * S);
                int jj = j + DZ[d] * t + DZ[p] * (even ? -1 : 2 * S);
                if (x.d(cc, jj) < 1 || x.get(cc, up, jj) != 0) {
                    continue;
                }
                x.set(cc, up, jj, rail);
            }
        }
    }

    /** A single ladder shaft when no stair run fits. */
    private static void ladder(Ctx x, List<int[]> st, int cc, int cj) {
        // best is the squared distance to the centroid, -1 until a spot is found; bw is the
        // direction from the chosen cell to the outer wall.
        int best = -1;
        int bc = 0;
        int bj = 0;
        int bw = 0;
        for (int i : x.bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            // Only interior cells at distance exactly 1 that touch the outer wall can hold the
            // ladder.
            if (x.d(c, j) != 1 || x.reserved[i]) {
                continue;
            }
            for (int k = 0; k < 4; k++) {
                if (x.d(c + DX[k], j + DZ[k]) != 0) {
                    continue;
                }
                // Strict < keeps the first cell and direction found on ties.
                int e = (c - cc) * (c - cc) + (j - cj) * (j - cj);
                if (best < 0 || e < best) {
                    best = e;
                    bc = c;
                    bj = j;
                    bw = k;
                }
            }
        }
        if (best < 0) {
            return;
        }
        // The ladder faces away from the wall cell it touches.
        int lad = x.id("ladder[facing=" + facing(back(bw)) + "]");
        int y0 = st.get(0)[0];
        int top = st.get(st.size() - 1)[0];
        // Runs from just above the first floor up to the top storey's floor level, overwriting
        // each floor block it passes through so the shaft is open.
        for (int y = y0 + 1; y <= top; y++) {
            x.set(bc, y, bj, lad);
        }
        // The ladder cell and the cell in front of it are reserved so no partition or furniture
        // blocks the climb.
        x.reserved[bj * x.W + bc] = true;
        int fc = bc - DX[bw];
        int fj = bj - DZ[bw];
        if (x.mineAt(fc, fj)) {
            x.reserved[fj * x.W + fc] = true;
        }
    }

    // ----------------------------------------------------------------- rooms

    private static final String[] FLOOR_WOODS = {"oak", "spruce", "dark_oak",
            "birch", "jungle"};
    private static final String[][] TILES = {
            {"white_concrete", "light_gray_concrete"},
            {"smooth_quartz", "polished_andesite"},
            {"white_concrete", "black_concrete"},
            {"white_terracotta", "light_gray_terracotta"},
    };

    /**
     * Role and room hash both come from mix(hb, rx, rz, n), so a room's look is fixed by its grid
     * position and storey.
     */
    private static void rooms(Ctx x, int fy, int ceil, int P, int n, String wood) {
        // Group the free floor cells by grid room.
        Map<Long, Room> rooms = new TreeMap<>();
        // The TreeMap keeps rooms in sorted key order, so rooms are furnished in a fixed order.
        for (int i : x.bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            // Cells already filled at fy + 1 (partitions, stairs, ladder) are not room floor.
            if (x.d(c, j) < 1 || x.get(c, fy + 1, j) != 0) {
                continue;
            }
            // With P = 0, in a church, every cell lands in room (0, 0), giving one nave per
            // storey.
            int rx = P > 0 ? Math.floorDiv(c + x.x0, P) : 0;
            int rz = P > 0 ? Math.floorDiv(j + x.z0, P) : 0;
            long key = Generator.pack(rx, rz);
            Room r = rooms.get(key);
            if (r == null) {
                r = new Room();
                r.rx = rx;
                r.rz = rz;
                rooms.put(key, r);
            }
            r.cells.add(new int[] {c, j});
        }
        for (Room r : rooms.values()) {
            // Rooms with fewer than 4 cells are left bare.
            if (r.cells.size() < 4) {
                continue;
            }
            r.role = P > 0 ? role(x, r.rx, r.rz, n) : NAVE;
            // r.hash is the same mix() that role() takes modulo 20. For homes, r.hash % 20 is
            // therefore the role bucket, and higher bits pick finishes and colours.
            r.hash = mix(x.hb, r.rx, r.rz, n);
            r.fy = fy;
            r.ceil = ceil;
            // The floor goes in before furniture, since placement checks for a solid block under
            // each piece.
            floor(x, r);
            switch (r.role) {
                case BED -> bedroom(x, r, wood);
                case LIVING -> living(x, r, wood);
                case KITCHEN -> kitchen(x, r, wood);
                case STUDY -> study(x, r, wood);
                case BATH -> bathroom(x, r);
                case SHOP -> shop(x, r, wood);
                case NAVE -> church(x, r, fy, ceil, wood);
                default -> office(x, r);
            }
        }
    }

    /** Floor finish before furniture: tiles, and plank boards with an edge. */
    private static void floor(Ctx x, Room r) {
        String a;
        String b;
        // Kitchens, baths and shops get a two-tone tile pair chosen by room hash bits 7 and up;
        // offices and naves get plain andesite; other rooms get plank boards in one wood per
        // building, from hb.
        if (r.role == KITCHEN || r.role == BATH || r.role == SHOP) {
            String[] t = TILES[(r.hash >>> 7) % TILES.length];
            a = t[0];
            b = t[1];
        } else if (r.role == OFFICE || r.role == NAVE) {
            b = a = "polished_andesite";
        } else {
            b = a = FLOOR_WOODS[(x.hb >>> 9) % FLOOR_WOODS.length] + "_planks";
        }
        int ia = x.id(a);
        int ib = x.id(b);
        // Rim boards contrast with the main wood: dark oak, or spruce when the main wood is dark
        // oak.
        int rim = x.id(a.startsWith("dark_oak") ? "spruce_planks" : "dark_oak_planks");
        boolean boards = a.endsWith("_planks");
        for (int[] cell : r.cells) {
            int c = cell[0];
            int j = cell[1];
            int cur = x.get(c, r.fy, j);
            if (cur <= 0) {
                continue;
            }
            // Only replace the plain generated floors.
            String now = x.pal.names.get(cur);
            // Only the plain generated floor blocks are swapped; anything else at floor level,
            // such as a stair or ladder block, is kept.
            if (!now.equals("oak_planks") && !now.equals("polished_andesite")) {
                continue;
            }
            // Plank floors get a rim of contrasting boards on cells within S of the outer wall.
            // Elsewhere cells alternate a and b in a checkerboard of metre squares by world
            // position, which is uniform when a equals b; with S = 2, world x 0-1 and 2-3 fall in
            // different metres.
            if (boards && x.d(c, j) <= S()) {
                x.set(c, r.fy, j, rim);
            } else {
                x.set(c, r.fy, j,
                        Math.floorMod(m(c + x.x0) + m(j + x.z0), 2) == 1 ? ib : ia);
            }
        }
    }

    // -------- placement primitives: furniture against a wall, unit-space ----
    // u runs along the wall from a corner, v is depth out into the room, and
    // every cell is checked against the real walls so furniture stays inside.

    /**
     * The first spot (after skipping {@code skip}) where a len by depth block
     * fits on free floor with a wall behind its back row.
     */
    private static int[] againstWall(Ctx x, Room r, int len, int depth, int hash,
            int skip) {
        // found counts valid spots so the first skip of them are passed over; callers use skip to
        // land a second or third piece of the same size elsewhere.
        int found = 0;
        int fy = r.fy;
        // The first wall side comes from the hash, then the rest in turn: hash 6 tries south,
        // west, north, east.
        int k0 = Math.floorMod(hash, 4);
        for (int kk = 0; kk < 4; kk++) {
            // w points from the anchor to its wall and a, a quarter turn from it, is the direction
            // the piece runs along the wall.
            int w = (k0 + kk) % 4;
            int a = (w + 1) % 4;
            for (int[] cell : r.cells) {
                int c = cell[0];
                int j = cell[1];
                // Needs a wall or the outside next to the cell.
                int wc = c + DX[w];
                int wj = j + DZ[w];
                // An anchor needs something other than interior air on its wall side at fy + 1: a
                // block, the outer wall or a cell off the building.
                if (x.get(wc, fy + 1, wj) == 0 && x.d(wc, wj) >= 1) {
                    continue;
                }
                boolean ok = true;
                for (int u = 0; u < len && ok; u++) {
                    for (int v = 0; v < depth && ok; v++) {
                        int cc = c + DX[a] * u - DX[w] * v;
                        int jj = j + DZ[a] * u - DZ[w] * v;
                        // Each cell must be interior, unreserved, air at fy + 1 and above a solid
                        // floor block; only fy + 1 is tested here, and taller pieces rely on
                        // Ctx.lay to find blocked cells above.
                        ok = x.d(cc, jj) >= 1 && !x.reserved[jj * x.W + cc]
                                && x.get(cc, fy + 1, jj) == 0 && x.get(cc, fy, jj) > 0;
                        // Behind the back row must be outside or a solid
                        // block that is not a door.
                        if (ok && v == 0) {
                            int bc = cc + DX[w];
                            int bj = jj + DZ[w];
                            int behind = x.get(bc, fy + 1, bj);
                            ok = x.d(bc, bj) < 1 || (behind > 0
                                    && !x.pal.names.get(behind).contains("_door")
                                    && solid(x, behind));
                        }
                    }
                }
                if (!ok) {
                    continue;
                }
                if (found++ < skip) {
                    continue;
                }
                // Returns {c, j, w, a}: the anchor cell, wall direction and along direction that
                // cellOf() and out() read.
                return new int[] {c, j, w, a};
            }
        }
        return null;
    }

    private static boolean solid(Ctx x, int id) {
        String n = x.pal.names.get(id);
        // A name with a block-state bracket, or a carpet, pot, lantern, fence or cauldron, is not
        // a backing, so stairs, doors, faced barrels and trapdoors cannot stand in for a wall.
        return !n.contains("[") && !n.contains("carpet") && !n.contains("pot")
                && !n.contains("lantern") && !n.contains("fence") && !n.contains("cauldron");
    }

    /** Unit (u,v) mapped to world cells along, then out from the wall. */
    private static int[] cellOf(int[] at, int u, int v) {
        // u steps along at[3] and v steps away from the wall, against at[2]; with at = {10, 5, 0,
        // 1} (wall to the north, running east), u = 2 and v = 1 give cell (12, 6).
        return new int[] {at[0] + DX[at[3]] * u - DX[at[2]] * v,
                at[1] + DZ[at[3]] * u - DZ[at[2]] * v};
    }

    /**
     * Resolves the block name to an id now; the stamp is only a plan until laid.
     */
    private static void put(Stamp s, Ctx x, int[] at, int u, int v, int y, String block) {
        int[] c = cellOf(at, u, v);
        s.put(c[0], y, c[1], x.id(block));
    }

    /** Facing that reads as "from the wall, out towards the room". */
    private static String out(int[] at) {
        // at[2] points at the wall, so its opposite points into the room.
        return facing(back(at[2]));
    }

    // ---- bedroom ----

    private static boolean bed(Ctx x, Room r, String wood) {
        int S = S();
        // The bed claims S along the wall and 2S into the room, from the hash-picked wall.
        int[] at = againstWall(x, r, S, 2 * S, r.hash, 0);
        if (at == null) {
            return false;
        }
        String col = COLOURS[r.hash % COLOURS.length];
        Stamp s = new Stamp();
        // The bed itself: head at the wall, foot toward the room.
        for (int u = 0; u < S; u++) {
            // The 2S depth is tiled with head and foot pairs, v = 2b the head and 2b + 1 its foot;
            // at S = 2 that is four one-block-wide beds, two across and two deep.
            for (int b = 0; b < S; b++) {
                put(s, x, at, u, 2 * b, r.fy + 1,
                        col + "_bed[facing=" + facing(at[2]) + ",part=head]");
                put(s, x, at, u, 2 * b + 1, r.fy + 1,
                        col + "_bed[facing=" + facing(at[2]) + ",part=foot]");
            }
        }
        // If the bed does not fit whole, no bedside set is placed and false is returned; bedroom()
        // does not use the result.
        if (!x.lay(s, true)) {
            return false;
        }
        // Headboard over the pillow.
        Stamp head = new Stamp();
        // Headboard: open trapdoors over the head row from fy + 2 up to fy + 1 + max(1, S/2), kept
        // below ceil - 1, laid separately so a failure loses only the headboard.
        for (int u = 0; u < S; u++) {
            for (int y = 2; y <= 1 + Math.max(1, S / 2); y++) {
                if (r.fy + y < r.ceil - 1) {
                    put(head, x, at, u, 0, r.fy + y,
                            "dark_oak_trapdoor[facing=" + out(at)
                                    + ",half=bottom,open=true]");
                }
            }
        }
        x.lay(head, true);
        // Bedside tables each side of the bed.
        int nh = Math.max(1, (int) Math.round(0.6 * S));
        // Two S by S bedside tables just past each end of the bed, u = -1 down to -S on one side
        // and u = S up to 2S - 1 on the other; each is laid all or nothing on its own.
        for (int side = 0; side < 2; side++) {
            Stamp n = new Stamp();
            for (int u = 0; u < S; u++) {
                for (int v = 0; v < S; v++) {
                    int uu = side == 0 ? -1 - u : S + u;
                    // Table height nh = max(1, round(0.6S)) is 1 at S = 1 or 2 and 2 at S = 3,
                    // where the top layer becomes a slab.
                    for (int y = 1; y <= nh; y++) {
                        put(n, x, at, uu, v, r.fy + y,
                                y == nh && nh > 1 ? wood + "_slab[type=top]"
                                        : side == 0 ? "barrel[facing=" + out(at) + "]"
                                                : "beehive[facing=" + out(at)
                                                        + ",honey_level=0]");
                    }
                    // A lantern stands on the centre of the first table when it stays below the
                    // ceiling.
                    if (side == 0 && u == S / 2 && v == S / 2
                            && r.fy + nh + 1 < r.ceil) {
                        put(n, x, at, uu, v, r.fy + nh + 1, "lantern");
                    }
                }
            }
            x.lay(n, true);
        }
        // Rug at the foot of the bed.
        Stamp rug = new Stamp();
        String rc = RUGS[(r.hash >>> 5) % RUGS.length] + "_carpet";
        // Rug cells run from u = -S/2 to S + S/2 - 1 and v = 2S to 3S - 1, one metre past the
        // foot; the per-cell lay() keeps whatever fits.
        for (int u = -S / 2; u < S + S / 2; u++) {
            for (int v = 2 * S; v < 3 * S; v++) {
                put(rug, x, at, u, v, r.fy + 1, rc);
            }
        }
        lay(x, rug);
        return true;
    }

    /** Place each cell that is free and sits on a floor. */
    private static void lay(Ctx x, Stamp s) {
        // Unlike Ctx.lay, each cell is placed on its own when it is interior, unreserved, air and
        // above a solid block, so rugs and mats are trimmed to the free floor instead of dropped.
        for (int[] a : s.at) {
            if (x.d(a[0], a[2]) >= 1 && !x.reserved[a[2] * x.W + a[0]]
                    && x.get(a[0], a[1], a[2]) == 0 && x.get(a[0], a[1] - 1, a[2]) > 0) {
                x.set(a[0], a[1], a[2], a[3]);
            }
        }
    }

    private static final String[] RUGS = {"red", "blue", "green", "brown", "gray",
            "cyan", "purple"};

    /** A bordered rug centred in the room. */
    private static void rug(Ctx x, Room r, int w, int l) {
        long sc = 0;
        long sj = 0;
        for (int[] cell : r.cells) {
            sc += cell[0];
            sj += cell[1];
        }
        // Centred on the room's mean cell, offset by half the rug; when that mean falls on a wall
        // or outside the room, lay() just skips those cells.
        int mc = (int) (sc / r.cells.size()) - w / 2;
        int mj = (int) (sj / r.cells.size()) - l / 2;
        String in = RUGS[(r.hash >>> 5) % RUGS.length] + "_carpet";
        // Inner and rim colours come from different hash bits; if they match, the rim turns white
        // so the border still shows.
        String rim = RUGS[(r.hash >>> 9) % RUGS.length] + "_carpet";
        if (in.equals(rim)) {
            rim = "white_carpet";
        }
        Stamp s = new Stamp();
        // Border width is max(1, S/2) and is only drawn when the rug is wider than two borders
        // both ways. A 3S by 2S rug is all inner colour at S = 1 (3 by 2) but has a one-block rim
        // at S = 2 (6 by 4).
        int b = Math.max(1, S() / 2);
        for (int u = 0; u < w; u++) {
            for (int v = 0; v < l; v++) {
                boolean edge = u < b || v < b || u >= w - b || v >= l - b;
                s.put(mc + u, r.fy + 1, mj + v, x.id(w > 2 * b && l > 2 * b && edge ? rim : in));
            }
        }
        lay(x, s);
    }

    private static void wardrobe(Ctx x, Room r, String wood, int salt) {
        int S = S();
        int dp = Math.max(1, S / 2);
        // Height is 2S but no more than the air between floor and ceiling; above 2 blocks the top
        // layer is a slab.
        int h = Math.min(2 * S, r.ceil - r.fy - 1);
        // salt shifts the hash, so the search starts from a different wall than the bed's.
        int[] at = againstWall(x, r, 2 * S, dp, r.hash + salt, 0);
        if (at == null) {
            return;
        }
        Stamp s = new Stamp();
        for (int u = 0; u < 2 * S; u++) {
            for (int v = 0; v < dp; v++) {
                for (int y = 1; y <= h; y++) {
                    put(s, x, at, u, v, r.fy + y,
                            y == h && h > 2 ? wood + "_slab[type=bottom]"
                                    : "barrel[facing=" + out(at) + "]");
                }
            }
        }
        x.lay(s, true);
    }

    private static void bookcase(Ctx x, Room r, int len, int salt) {
        int S = S();
        int dp = Math.max(1, S / 2);
        int[] at = againstWall(x, r, len, dp, r.hash + salt, 0);
        if (at == null) {
            return;
        }
        Stamp s = new Stamp();
        for (int u = 0; u < len; u++) {
            for (int v = 0; v < dp; v++) {
                for (int y = r.fy + 1; y < r.ceil; y++) {
                    // Each metre-wide column and height draws k from 0 to 5: 0 on the bottom layer
                    // gives a loom, 0 to 2 elsewhere a chiseled bookshelf whose filled slots
                    // depend on k, and 3 to 5 a plain bookshelf; the stack fills from floor to
                    // ceiling.
                    int k = mix(r.hash, u / S, y) % 6;
                    String b = k == 0 && y == r.fy + 1
                            ? "loom[facing=" + out(at) + "]"
                            : k <= 2 ? "chiseled_bookshelf[facing=" + out(at)
                                    + ",slot_0_occupied=" + (k != 1)
                                    + ",slot_1_occupied=true,slot_2_occupied"
                                    + "=" + (k == 2)
                                    + ",slot_3_occupied=" + (k != 2)
                                    + ",slot_4_occupied=" + (k == 1)
                                    + ",slot_5_occupied=true]" : "bookshelf";
                    put(s, x, at, u, v, y, b);
                }
            }
        }
        x.lay(s, true);
    }

    private static void floorLamp(Ctx x, Room r, String wood, int salt) {
        int S = S();
        // Pole height round(1.5S) - 1, at least 1: 1 at S = 1, 2 at S = 2; shortened so the
        // lantern on top stays below the ceiling, and dropped if no pole is left.
        int h = Math.max(1, (int) Math.round(1.5 * S) - 1);
        if (r.fy + h + 1 >= r.ceil) {
            h = r.ceil - r.fy - 2;
        }
        // skip = 1 takes the second free 1 by 1 spot against a wall.
        int[] at = againstWall(x, r, 1, 1, r.hash + salt, 1);
        if (at == null || h < 1) {
            return;
        }
        Stamp s = new Stamp();
        for (int y = 1; y <= h; y++) {
            put(s, x, at, 0, 0, r.fy + y, wood + "_fence");
        }
        put(s, x, at, 0, 0, r.fy + h + 1, "lantern");
        x.lay(s, true);
    }

    // ---- living room ----

    private static boolean sofa(Ctx x, Room r, String wood) {
        int S = S();
        int len = 3 * S;
        int dp = S;
        int seat = Math.max(1, S / 2);
        int[] at = againstWall(x, r, len, dp, r.hash + 1, 0);
        // Falls back to a 2S sofa when 3S fits against no wall.
        if (at == null) {
            len = 2 * S;
            at = againstWall(x, r, len, dp, r.hash + 1, 0);
        }
        if (at == null) {
            return false;
        }
        // Material from room hash bits 11 and up; the top seat layer is stairs facing the wall,
        // with planks beneath when the seat is taller than one block.
        String cloth = new String[] {"dark_oak", "spruce", "birch", "crimson"}[(r.hash >>> 11) % 4];
        Stamp s = new Stamp();
        for (int u = 0; u < len; u++) {
            for (int v = 0; v < dp; v++) {
                for (int y = 1; y <= seat; y++) {
                    put(s, x, at, u, v, r.fy + y,
                            y == seat ? cloth + "_stairs[facing=" + facing(at[2]) + ",half=bottom]"
                                    : cloth + "_planks");
                }
            }
        }
        if (!x.lay(s, true)) {
            return false;
        }
        // Arms: trapdoor flaps at each end.
        for (int end = 0; end < 2; end++) {
            Stamp a = new Stamp();
            int uu = end == 0 ? -1 : len;
            // Each arm faces outward along the sofa: back(at[3]) at the u = -1 end, at[3] at the u
            // = len end.
            int dir = end == 0 ? back(at[3]) : at[3];
            for (int v = 0; v < dp; v++) {
                for (int y = 1; y <= seat; y++) {
                    put(a, x, at, uu, v, r.fy + y,
                            cloth + "_trapdoor[facing=" + facing(dir) + ",half=bottom,open=true]");
                }
            }
            x.lay(a, true);
        }
        // Coffee table in front.
        Stamp t = new Stamp();
        // The coffee table is max(S, len - 2S) wide, centred on the sofa, with one metre clear in
        // front of the seat; at S = 1 with a 3-long sofa it is the single cell at u = 1, v = 2.
        int tw = Math.max(S, len - 2 * S);
        int off = (len - tw) / 2;
        for (int u = off; u < off + tw; u++) {
            for (int v = dp + S; v < dp + S + Math.max(1, S / 2); v++) {
                put(t, x, at, u, v, r.fy + 1, wood + "_slab[type=bottom]");
            }
        }
        x.lay(t, true);
        return true;
    }

    private static void television(Ctx x, Room r, int salt) {
        int S = S();
        int len = 2 * S;
        int dp = Math.max(1, S / 2);
        int stand = Math.max(1, S / 2);
        // Screen height is S, cut to fit above the stand under the ceiling; with no room for one
        // block, nothing is placed.
        int screen = Math.min(S, r.ceil - r.fy - 1 - stand);
        int[] at = againstWall(x, r, len, dp, r.hash + salt, 0);
        if (at == null || screen < 1) {
            return;
        }
        Stamp s = new Stamp();
        for (int u = 0; u < len; u++) {
            for (int v = 0; v < dp; v++) {
                for (int y = 1; y <= stand; y++) {
                    put(s, x, at, u, v, r.fy + y,
                            y == stand ? "dark_oak_slab[type=top]" : "dark_oak_planks");
                }
                // The screen sits on the back row only, right above the stand.
                if (v == 0) {
                    for (int y = 1; y <= screen; y++) {
                        put(s, x, at, u, v, r.fy + stand + y, "black_concrete");
                    }
                }
            }
        }
        x.lay(s, true);
    }

    // ---- skeletal furniture: fences for legs, carpet on top, free chairs ----

    /** Table centred in the room with fenced legs and a cloth top. */
    private static int[] table(Ctx x, Room r, String wood, int w, int l, String cloth) {
        int S = S();
        long sc = 0;
        long sj = 0;
        for (int[] cell : r.cells) {
            sc += cell[0];
            sj += cell[1];
        }
        // Corner chosen so the w by l table centres on the room's mean cell.
        int mc = (int) (sc / r.cells.size()) - w / 2;
        int mj = (int) (sj / r.cells.size()) - l / 2;
        // Top height round(0.75S), at least 1: 1 at S = 1, 2 at S = 2.
        int ht = Math.max(1, (int) Math.round(0.75 * S));
        // The table and a ring around it must be free interior floor.
        for (int u = -1; u <= w; u++) {
            for (int v = -1; v <= l; v++) {
                // The ring one cell around the table must also be interior and unreserved, which
                // keeps space for chairs; air is tested later by Ctx.lay.
                if (x.d(mc + u, mj + v) < 1 || x.reserved[(mj + v) * x.W + mc + u]) {
                    return null;
                }
            }
        }
        Stamp s = new Stamp();
        for (int u = 0; u < w; u++) {
            for (int v = 0; v < l; v++) {
                int c = mc + u;
                int j = mj + v;
                // Legs only at the four corner columns.
                boolean leg = (u == 0 || u == w - 1) && (v == 0 || v == l - 1);
                if (S == 1) {
                    // At scale 1: a fence under every cloth cell.
                    s.put(c, r.fy + 1, j, x.id(wood + "_fence"));
                    s.put(c, r.fy + 2, j, x.id(cloth));
                } else {
                    // Fence legs at the corners, a slab top, cloth on top.
                    for (int y = 1; y < ht; y++) {
                        if (leg) {
                            s.put(c, r.fy + y, j, x.id(wood + "_fence"));
                        }
                    }
                    s.put(c, r.fy + ht, j, x.id(wood + "_slab[type=top]"));
                    // The cloth is left off when it would reach the ceiling.
                    if (r.fy + ht + 1 < r.ceil) {
                        s.put(c, r.fy + ht + 1, j, x.id(cloth));
                    }
                }
            }
        }
        // Returns {c, j, w, l} of the placed table for chairs(); null when it did not fit.
        return x.lay(s, true) ? new int[] {mc, mj, w, l} : null;
    }

    /** Stair chairs along two sides of the table. */
    private static void chairs(Ctx x, Room r, int[] t, String wood) {
        int S = S();
        int cw = Math.max(1, S / 2);
        // k = 0 puts chairs on the north side (just before t[1]) facing north and k = 2 on the
        // south side (just past t[1] + t[3]) facing south; each chair is cw deep and laid on its
        // own, so blocked ones are skipped.
        for (int k = 0; k < 4; k += 2) {
            for (int u = 0; u < t[2]; u++) {
                Stamp s = new Stamp();
                for (int v = 0; v < cw; v++) {
                    int c = t[0] + u;
                    int j = k == 0 ? t[1] - 1 - v : t[1] + t[3] + v;
                    s.put(c, r.fy + 1, j, x.id(wood + "_stairs[facing="
                            + facing(k) + ",half=bottom]"));
                }
                x.lay(s, true);
            }
        }
    }

    private static boolean desk(Ctx x, Room r, String wood, int salt, int skip) {
        int S = S();
        int ht = Math.max(1, (int) Math.round(0.75 * S));
        int dd = Math.max(1, (S + 1) / 2);
        int cw = Math.max(1, S / 2);
        int len = 2 * S;
        // Desk against the wall with a chair in front.
        int[] at = againstWall(x, r, len, dd + cw, r.hash + salt, skip);
        if (at == null) {
            return false;
        }
        Stamp s = new Stamp();
        for (int u = 0; u < len; u++) {
            for (int v = 0; v < dd + cw; v++) {
                if (v < dd) {
                    // At S = 1 the desk is one row of top slabs; larger desks get fence legs at
                    // both ends under a top slab at round(0.75S).
                    if (S == 1) {
                        put(s, x, at, u, v, r.fy + 1, wood + "_slab[type=top]");
                    } else {
                        for (int y = 1; y < ht; y++) {
                            if (u == 0 || u == len - 1) {
                                put(s, x, at, u, v, r.fy + y, wood + "_fence");
                            }
                        }
                        put(s, x, at, u, v, r.fy + ht, wood + "_slab[type=top]");
                    }
                } else if (u >= S / 2 && u < S / 2 + S) {
                    // The chair row is searched together with the desk; the chair is S wide from u
                    // = S/2 and faces away from the wall.
                    put(s, x, at, u, v, r.fy + 1,
                            wood + "_stairs[facing=" + out(at) + ",half=bottom]");
                }
            }
        }
        return x.lay(s, true);
    }

    private static final String[] PLANTS = {"potted_fern", "potted_bamboo",
            "potted_cactus", "potted_dead_bush"};

    /** A potted plant, or a planter at larger scales, in some rooms. */
    private static void plant(Ctx x, Room r, int chance) {
        // chance is a percentage, tested against the bits of r.hash from 13 up, mod 100.
        if (Math.floorMod(r.hash >>> 13, 100) >= chance) {
            return;
        }
        int S = S();
        // skip = 2 takes the third free S by S spot against a wall.
        int[] at = againstWall(x, r, S, S, r.hash + 9, 2);
        if (at == null) {
            return;
        }
        Stamp s = new Stamp();
        if (S == 1) {
            put(s, x, at, 0, 0, r.fy + 1, PLANTS[(r.hash >>> 3) % PLANTS.length]);
        } else {
            // A small raised bed with foliage over it.
            int hh = Math.min((int) Math.round(1.2 * S), r.ceil - r.fy - 2);
            // At S above 1, a planks layer with persistent leaves from fy + 2 up to round(1.2S),
            // capped below the ceiling; at S = 2 that is one leaf layer.
            for (int u = 0; u < S; u++) {
                for (int v = 0; v < S; v++) {
                    put(s, x, at, u, v, r.fy + 1, "spruce_planks");
                    for (int y = 2; y <= hh; y++) {
                        put(s, x, at, u, v, r.fy + y, "azalea_leaves[persistent=true]");
                    }
                }
            }
        }
        x.lay(s, true);
    }

    // -------- rooms ----

    private static void bedroom(Ctx x, Room r, String wood) {
        int S = S();
        // Each piece searches on its own and later ones fit around blocks already placed, so call
        // order decides which pieces win space.
        bed(x, r, wood);
        wardrobe(x, r, wood, 3);
        // A desk only in rooms of more than 22 S² cells: above 22 cells at S = 1, above 88 at S =
        // 2.
        if (r.cells.size() > 22 * S * S) {
            desk(x, r, wood, 5, 0);
        }
        plant(x, r, 15);
    }

    private static void living(Ctx x, Room r, String wood) {
        int S = S();
        // The sofa goes first and takes the longest wall spot it can; the television, bookcase and
        // lamp then search with their own salts.
        sofa(x, r, wood);
        television(x, r, 2);
        bookcase(x, r, 2 * S, 3);
        floorLamp(x, r, wood, 5);
        rug(x, r, 3 * S, 2 * S);
        plant(x, r, 20);
    }

    private static void kitchen(Ctx x, Room r, String wood) {
        int S = S();
        // Counter depth rounds S/2 up; counter height is round(0.9S), at least 1, so 1 at S = 1
        // and 2 at S = 2.
        int dp = Math.max(1, (S + 1) / 2);
        int ht = Math.max(1, (int) Math.round(0.9 * S));
        // Fridge, cupboards, stove and sink in a row against a wall.
        int room = r.ceil - r.fy - 1;
        int[] at = null;
        int len = 0;
        // Tries a 4, then 3, then 2 metre run against a wall; len keeps the length that fitted.
        for (int metres = 4; metres >= 2 && at == null; metres--) {
            len = metres * S;
            at = againstWall(x, r, len, dp, r.hash, 0);
        }
        if (at != null) {
            Stamp s = new Stamp();
            String[] plan = {"fridge", "cupboard", "stove", "sink", "cupboard"};
            for (int u = 0; u < len; u++) {
                for (int v = 0; v < dp; v++) {
                    // plan is indexed by metre, so a 4-metre run is fridge, cupboard, stove and
                    // sink and a 2-metre run only fridge and cupboard; room is the air height, and
                    // below 2 blocks the fridge becomes a cupboard.
                    String unit = plan[Math.min(plan.length - 1, u / S)];
                    if (unit.equals("fridge") && room < 2) {
                        unit = "cupboard";
                    }
                    for (int y = 1; y <= ht; y++) {
                        boolean top = y == ht;
                        String b;
                        if (unit.equals("fridge")) {
                            b = "iron_block";
                        } else if (unit.equals("stove")) {
                            b = "smoker[facing=" + out(at) + ",lit=false]";
                        } else if (unit.equals("sink") && top) {
                            b = "cauldron";
                        } else {
                            // Cupboards are barrels, with an andesite counter layer on top when S
                            // > 1; at S = 1 the single layer stays a barrel.
                            b = top && S > 1 ? "polished_andesite"
                                    : "barrel[facing=" + out(at) + "]";
                        }
                        put(s, x, at, u, v, r.fy + y, b);
                    }
                    // The fridge continues as iron blocks above the counter up to 2S or the air
                    // height.
                    if (unit.equals("fridge")) {
                        for (int y = ht + 1; y <= Math.min(2 * S, room); y++) {
                            put(s, x, at, u, v, r.fy + y, "iron_block");
                        }
                    }
                    if (unit.equals("stove") && r.fy + ht + 1 < r.ceil) {
                        put(s, x, at, u, v, r.fy + ht + 1, "heavy_weighted_pressure_plate");
                    }
                    // A hook over the middle block of the sink metre, on the back row, when it
                    // fits under the ceiling.
                    if (unit.equals("sink") && v == 0 && u % S == S / 2
                            && r.fy + ht + 1 < r.ceil) {
                        put(s, x, at, u, v, r.fy + ht + 1,
                                "tripwire_hook[facing=" + out(at) + "]");
                    }
                    // Hood and wall cabinets over the counters.
                    if (v == 0 && room >= ht + 3) {
                        // Over-counter fittings need at least three free blocks above the counter:
                        // a top-half stone brick stair under the ceiling over the stove, and
                        // barrels max(1, S/2) high under the ceiling over cupboards.
                        if (unit.equals("stove")) {
                            put(s, x, at, u, v, r.ceil - 1,
                                    "stone_brick_stairs[facing=" + facing(at[2]) + ",half=top]");
                        }
                        if (unit.equals("cupboard")) {
                            for (int y = r.ceil - Math.max(1, S / 2); y < r.ceil; y++) {
                                put(s, x, at, u, v, y, "barrel[facing=" + out(at) + "]");
                            }
                        }
                    }
                }
            }
            x.lay(s, true);
        }
        // A table S by 2S near the room's middle; if it cannot fit, table() returns null and no
        // chairs are placed.
        int[] t = table(x, r, wood, Math.max(1, S), 2 * S, "white_carpet");
        if (t != null) {
            chairs(x, r, t, wood);
        }
    }

    private static void bathroom(Ctx x, Room r) {
        int S = S();
        int dp = Math.max(1, S / 2);
        // Tub, toilet and wash basin against the walls, as many as fit.
        int[] tub = againstWall(x, r, 2 * S, S, r.hash, 0);
        // The tub is 2S by S of full water cauldrons; its mat is only tried once the tub is in.
        if (tub != null) {
            Stamp s = new Stamp();
            for (int u = 0; u < 2 * S; u++) {
                for (int v = 0; v < S; v++) {
                    put(s, x, tub, u, v, r.fy + 1, "water_cauldron[level=3]");
                }
            }
            if (x.lay(s, true)) {
                // Bath mat in front of the tub.
                Stamp mat = new Stamp();
                // The mat is S wide from u = S/2 and max(1, S/2) deep, starting right in front of
                // the tub at v = S.
                for (int u = 0; u < S; u++) {
                    for (int v = S; v < S + Math.max(1, S / 2); v++) {
                        put(mat, x, tub, u + S / 2, v, r.fy + 1, "light_blue_carpet");
                    }
                }
                lay(x, mat);
            }
        }
        // Toilet.
        int[] wc = againstWall(x, r, S, S, r.hash + 1, 1);
        // skip = 1 takes the second free S by S spot; the toilet is a row of quartz stairs facing
        // the wall.
        if (wc != null) {
            Stamp s = new Stamp();
            for (int u = 0; u < S; u++) {
                for (int v = 0; v < S; v++) {
                    put(s, x, wc, u, v, r.fy + 1,
                            "quartz_stairs[facing=" + facing(wc[2]) + ",half=bottom]");
                }
            }
            x.lay(s, true);
        }
        // The basin takes the third free S by max(1, S/2) spot: quartz with a cauldron on top at
        // counter height and a hook above its middle on the back row.
        int[] basin = againstWall(x, r, S, dp, r.hash + 2, 2);
        if (basin != null) {
            int ht = Math.max(1, (int) Math.round(0.9 * S));
            Stamp s = new Stamp();
            for (int u = 0; u < S; u++) {
                for (int v = 0; v < dp; v++) {
                    for (int y = 1; y <= ht; y++) {
                        put(s, x, basin, u, v, r.fy + y,
                                y == ht ? "cauldron" : "smooth_quartz");
                    }
                }
            }
            if (r.fy + ht + 1 < r.ceil) {
                put(s, x, basin, S / 2, 0, r.fy + ht + 1,
                        "tripwire_hook[facing=" + out(basin) + "]");
            }
            x.lay(s, true);
        }
    }

    private static void study(Ctx x, Room r, String wood) {
        // The desk goes first, then a 2S bookcase, lamp, square rug and possibly a plant.
        int S = S();
        desk(x, r, wood, 0, 0);
        bookcase(x, r, 2 * S, 3);
        floorLamp(x, r, wood, 5);
        rug(x, r, 2 * S, 2 * S);
        plant(x, r, 15);
    }

    private static void office(Ctx x, Room r) {
        int S = S();
        // Up to three desks along the walls, stopping at the first that fails.
        for (int k = 0; k < 3 && desk(x, r, "birch", k, 2 * S * k); k++) {
        }
        // Filing cabinet.
        int[] fc = againstWall(x, r, S, Math.max(1, S / 2), r.hash + 4, 0);
        // The filing cabinet is a barrel stack min(max(2, round(1.3S)), air height) tall: 2 at S =
        // 1, 3 at S = 2.
        if (fc != null) {
            Stamp s = new Stamp();
            int h = Math.min(Math.max(2, (int) Math.round(1.3 * S)), r.ceil - r.fy - 1);
            for (int u = 0; u < S; u++) {
                for (int v = 0; v < Math.max(1, S / 2); v++) {
                    for (int y = 1; y <= h; y++) {
                        put(s, x, fc, u, v, r.fy + y, "barrel[facing=" + out(fc) + "]");
                    }
                }
            }
            x.lay(s, true);
        }
        // A water cooler in some offices.
        if (r.hash % 3 == 0) {
            // Only rooms whose hash is a multiple of 3 try the cooler, at the second free 1 by 1
            // spot and only with two blocks of air.
            int[] wc = againstWall(x, r, 1, 1, r.hash + 6, 1);
            if (wc != null && r.fy + 2 < r.ceil) {
                Stamp s = new Stamp();
                put(s, x, wc, 0, 0, r.fy + 1, "iron_block");
                put(s, x, wc, 0, 0, r.fy + 2, "light_blue_stained_glass");
                x.lay(s, true);
            }
        }
        plant(x, r, 20);
    }

    private static void shop(Ctx x, Room r, String wood) {
        int S = S();
        int dp = Math.max(1, (S + 1) / 2);
        // Shelf height round(1.6S), at least 2 and no more than the air height.
        int tall = Math.min(Math.max(2, (int) Math.round(1.6 * S)), r.ceil - r.fy - 1);
        // Shelving walls, a counter and a central display table.
        for (int k = 0; k < 2; k++) {
            // Up to two 3S shelving units, the second skipping 3S valid spots; the loop stops at
            // the first unit with no spot.
            int[] at = againstWall(x, r, 3 * S, dp, r.hash + k, 3 * S * k);
            if (at == null) {
                break;
            }
            Stamp s = new Stamp();
            for (int u = 0; u < 3 * S; u++) {
                for (int v = 0; v < dp; v++) {
                    for (int y = 1; y <= tall; y++) {
                        // Barrels and bookshelves alternate by metre column and layer, a
                        // checkerboard on the shelf face.
                        put(s, x, at, u, v, r.fy + y,
                                Math.floorMod(u / S + y, 2) == 0
                                        ? "barrel[facing=" + out(at) + "]" : "bookshelf");
                    }
                }
            }
            x.lay(s, true);
        }
        // The counter is 2S long, planks with a spruce top slab at round(0.9S).
        int[] counter = againstWall(x, r, 2 * S, dp, r.hash + 2, 0);
        if (counter != null) {
            int ht = Math.max(1, (int) Math.round(0.9 * S));
            Stamp s = new Stamp();
            for (int u = 0; u < 2 * S; u++) {
                for (int v = 0; v < dp; v++) {
                    for (int y = 1; y <= ht; y++) {
                        put(s, x, counter, u, v, r.fy + y,
                                y == ht ? "spruce_slab[type=top]" : "spruce_planks");
                    }
                }
            }
            x.lay(s, true);
        }
        // The central display is a 2S by S table with a hashed carpet and no chairs.
        table(x, r, wood, 2 * S, Math.max(1, S),
                RUGS[(r.hash >>> 4) % RUGS.length] + "_carpet");
    }

    private static void church(Ctx x, Room r, int fy, int ceil, String wood) {
        int S = S();
        // The longer side decides the nave axis.
        int minC = Integer.MAX_VALUE;
        int maxC = Integer.MIN_VALUE;
        int minJ = Integer.MAX_VALUE;
        int maxJ = Integer.MIN_VALUE;
        for (int[] cell : r.cells) {
            minC = Math.min(minC, cell[0]);
            maxC = Math.max(maxC, cell[0]);
            minJ = Math.min(minJ, cell[1]);
            maxJ = Math.max(maxJ, cell[1]);
        }
        // The nave runs along x when the room's x extent is at least its z extent.
        boolean alongX = maxC - minC >= maxJ - minJ;
        // Direction toward the altar end.
        int dir = alongX ? (x.hb % 2 == 0 ? 1 : 3) : (x.hb % 2 == 0 ? 2 : 0);
        // lo..hi span the nave axis and wlo..whi its width; even hb puts the altar at the hi end
        // (east or south), odd hb at the lo end (west or north), and the pew stairs face opposite
        // dir.
        int lo = alongX ? minC : minJ;
        int hi = alongX ? maxC : maxJ;
        int wlo = alongX ? minJ : minC;
        int whi = alongX ? maxJ : maxC;
        int altarEnd = dir == 1 || dir == 2 ? hi : lo;
        int mid = (wlo + whi) / 2;
        String pew = "dark_oak_stairs[facing=" + facing(back(dir)) + ",half=bottom]";
        int quartz = x.id("smooth_quartz");
        int red = x.id("red_carpet");
        for (int[] cell : r.cells) {
            int c = cell[0];
            int j = cell[1];
            // a is the cell's position along the nave and w across it; fromAltar counts cells from
            // the altar end.
            int a = alongX ? c : j;
            int w = alongX ? j : c;
            int fromAltar = Math.abs(altarEnd - a);
            // The 2S rows nearest the altar hold only the altar; aisle carpet and pews start
            // beyond them.
            if (fromAltar < 2 * S) {
                // Quartz altar with lanterns at its ends.
                if (Math.abs(w - mid) <= S && fromAltar >= S / 2
                        && fromAltar < S / 2 + S && !x.reserved[j * x.W + c]) {
                    // The altar is 2S+1 wide around the middle line and S deep, starting S/2 in
                    // from the end. It is S tall, only fills air and keeps off the entry.
                    for (int y = 1; y <= S; y++) {
                        if (x.get(c, fy + y, j) == 0) {
                            x.set(c, fy + y, j, quartz);
                        }
                    }
                    // Lanterns stand on the two outermost altar columns, where |w - mid| equals S.
                    if (Math.abs(w - mid) == S && x.get(c, fy + S + 1, j) == 0) {
                        x.set(c, fy + S + 1, j, x.id("lantern"));
                    }
                }
                continue;
            }
            // The aisle is every cell less than max(1, S) from the middle line: 1 cell wide at S =
            // 1, 3 at S = 2.
            boolean aisle = Math.abs(w - mid) < Math.max(1, S);
            if (aisle) {
                if (x.get(c, fy + 1, j) == 0 && !x.reserved[j * x.W + c]) {
                    x.set(c, fy + 1, j, red);
                }
                continue;
            }
            // Pews fill the nave sides, leaving space at the far end.
            if (fromAltar < 4 * S || Math.abs(hi - lo) - fromAltar < 2 * S
                    || Math.abs(w - mid) <= S
                    || x.d(c, j) < S + 1 || Math.floorMod(m(fromAltar), 2) != 0
                    || x.get(c, fy + 1, j) != 0 || x.reserved[j * x.W + c]) {
                continue;
            }
            // Pews need 4S from the altar, 2S from the far end, more than S off the middle line, S
            // + 1 from the outer wall and an even metre index, so rows repeat every other metre:
            // at S = 1 they sit at 4, 6, 8 and on.
            x.set(c, fy + 1, j, x.id(pew));
        }
    }

    // ----------------------------------------------------------- exterior

    private static void outside(Ctx x) {
        // entrance() runs for every decorated building before any other exterior step, and its
        // reserved floor then holds for inside().
        entrance(x);
        if ("home".equals(x.bd.kind)) {
            balconies(x);
            windowBoxes(x);
            gable(x);
            chimney(x);
        }
        if (x.bd.work) {
            awnings(x);
        }
        // Rooftop units only on flat roofs (empty roof shape) of buildings at least 9S tall above
        // their base.
        if (x.bd.roofShape.isEmpty() && x.bd.tall - x.bd.base >= 9 * S()) {
            rooftop(x);
        }
    }

    /** Direction a cell's face looks out, or -1 if buried in the block. */
    private static int outward(Ctx x, int c, int j) {
        // Checks north, east, south, west in order, so a corner cell reports the first of its open
        // sides.
        for (int k = 0; k < 4; k++) {
            if (!x.mineAt(c + DX[k], j + DZ[k])) {
                return k;
            }
        }
        return -1;
    }

    /** An outside column free of buildings and water; zone 3 only when overStreet. */
    private static boolean open(Ctx x, int c, int j, boolean overStreet) {
        // False off the grid or box, on any building column and on zone 5; zone 3 is allowed only
        // with overStreet.
        if (c < 0 || j < 0 || c >= x.W || j >= x.L || !x.box.in(c, j)) {
            return false;
        }
        int i = j * x.W + c;
        if (x.mine[i] >= 0 || x.zone[i] == 5) {
            return false;
        }
        return overStreet || x.zone[i] != 3;
    }

    private static void entrance(Ctx x) {
        int S = S();
        Generator.Bld bd = x.bd;
        // Outer wall cell nearest the middle of the longest footprint edge.
        double[] ring = bd.f.rings.get(0);
        double best = -1;
        double mx = 0;
        double mz = 0;
        // ring holds x, z pairs; each consecutive pair of vertices is an edge, the largest squared
        // length marks the longest, and its midpoint in grid coordinates is the target.
        for (int k = 0; k + 3 < ring.length; k += 2) {
            double dx = ring[k + 2] - ring[k];
            double dz = ring[k + 3] - ring[k + 1];
            double len = dx * dx + dz * dz;
            if (len > best) {
                best = len;
                mx = (ring[k] + ring[k + 2]) / 2 - x.x0;
                mz = (ring[k + 1] + ring[k + 3]) / 2 - x.z0;
            }
        }
        int y0 = Generator.GROUND + bd.base;
        int[] pick = null;
        double near = Double.MAX_VALUE;
        // Candidates are outer wall cells whose outward neighbour is on the grid, belongs to no
        // building and has zone 3 or 4.
        for (int i : bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            if (x.d(c, j) != 0) {
                continue;
            }
            int o = outward(x, c, j);
            if (o < 0) {
                continue;
            }
            int oc = c + DX[o];
            int oj = j + DZ[o];
            if (oc < 0 || oj < 0 || oc >= x.W || oj >= x.L
                    || x.mine[oj * x.W + oc] >= 0) {
                continue;
            }
            byte z = x.zone[oj * x.W + oc];
            if (z != 3 && z != 4) {
                continue;
            }
            // Room for an S-wide door along the same wall face.
            int a = (o + 1) % 4;
            boolean ok = true;
            // Each cell of the S-wide door, stepping along a, must be outer wall facing the same
            // way with an interior cell behind it, so the door opens into the building.
            for (int u = 0; u < S && ok; u++) {
                int cc = c + DX[a] * u;
                int jj = j + DZ[a] * u;
                ok = x.d(cc, jj) == 0 && outward(x, cc, jj) == o
                        && x.d(cc - DX[o], jj - DZ[o]) >= 1;
            }
            if (!ok) {
                continue;
            }
            // Doors onto zone 4 are preferred over zone 3.
            double e = (c - mx) * (c - mx) + (j - mz) * (j - mz)
                    + (z == 4 ? 0 : 400);
            // Zone 3 adds 400 to the squared distance, so a zone 4 door wins unless its squared
            // distance from the midpoint is at least 400 more than the zone 3 door's.
            if (e < near) {
                near = e;
                pick = new int[] {c, j, o};
            }
        }
        if (pick == null) {
            return;
        }
        int o = pick[2];
        int a = (o + 1) % 4;
        // Churches get dark oak, working buildings birch, and the rest the building's hashed wood.
        String door = "church".equals(bd.kind) ? "dark_oak_door"
                : bd.work ? "birch_door" : WOODS[x.hb % WOODS.length] + "_door";
        for (int u = 0; u < S; u++) {
            int c = pick[0] + DX[a] * u;
            int j = pick[1] + DZ[a] * u;
            String hinge = u % 2 == 0 ? "left" : "right";
            // The opening is 2S tall: door halves in the lowest two blocks and the building's
            // glass above, so at S = 2 two glass blocks sit over the door.
            for (int y = y0 + 1; y <= y0 + 2 * S; y++) {
                int dy = y - y0 - 1;
                String b = dy < 2 ? door + "[facing=" + facing(o) + ",half="
                        + (dy == 0 ? "lower" : "upper") + ",hinge=" + hinge + ",open=false]"
                        : null;
                if (b != null) {
                    x.set(c, y, j, x.id(b));
                } else {
                    x.set(c, y, j, bd.glass);
                }
            }
            // Keep the floor inside the door clear.
            for (int v = 1; v <= S; v++) {
                // Reserves S interior cells straight in from each door column.
                int cc = c - DX[o] * v;
                int jj = j - DZ[o] * v;
                if (x.mineAt(cc, jj)) {
                    x.reserved[jj * x.W + cc] = true;
                }
            }
        }
    }

    /** Balconies on upper storeys, two metres in every six along a wall. */
    private static void balconies(Ctx x) {
        int S = S();
        Generator.Bld bd = x.bd;
        List<int[]> st = storeys(x);
        // Only buildings with at least three storeys and hb not a multiple of 3; the ground storey
        // never gets one.
        if (st.size() < 3 || x.hb % 3 == 0) {
            return;
        }
        int slab = x.id("smooth_stone_slab[type=top]");
        for (int n = 1; n < st.size(); n++) {
            int fy = st.get(n)[0];
            for (int i : bd.cells) {
                int c = i % x.W;
                int j = i / x.W;
                if (x.d(c, j) != 0) {
                    continue;
                }
                int o = outward(x, c, j);
                if (o < 0) {
                    continue;
                }
                // along is the world coordinate running along this wall; a is its metre index
                // modulo 6 and bi the block within that metre, used to find the balcony's two
                // ends.
                int along = o % 2 == 1 ? j + x.z0 : c + x.x0;
                int a = Math.floorMod(m(along), 6);
                int bi = Math.floorMod(along, S);
                if (a != 1 && a != 2) {
                    continue;
                }
                Stamp s = new Stamp();
                boolean axisX = o % 2 == 0;
                // A strip S blocks out from the wall at this floor's level; if any column is not
                // open ground, the whole strip is dropped.
                for (int t = 1; t <= S; t++) {
                    int cc = c + DX[o] * t;
                    int jj = j + DZ[o] * t;
                    if (!open(x, cc, jj, false)) {
                        s.at.clear();
                        break;
                    }
                    s.put(cc, fy, jj, slab);
                    // Railing along the outer edge and at both ends.
                    boolean side = a == 1 && bi == 0 || a == 2 && bi == S - 1;
                    // Bars go on the outer row and on the first block of metre 1 and last block of
                    // metre 2, the balcony's ends; outer bars connect along the wall, end bars
                    // connect out from it.
                    if (t == S || side) {
                        String bars = "iron_bars[" + (t == S
                                ? axisX ? "east=true,west=true" : "north=true,south=true"
                                : axisX ? "north=true,south=true" : "east=true,west=true") + "]";
                        for (int y = 1; y <= S; y++) {
                            s.put(cc, fy + y, jj, x.id(bars));
                        }
                    }
                }
                // Ctx.lay with inside false only needs every cell to be air.
                x.lay(s, false);
            }
        }
    }

    /** Flower boxes under some of a house's windows. */
    private static void windowBoxes(Ctx x) {
        int S = S();
        Generator.Bld bd = x.bd;
        List<int[]> st = storeys(x);
        for (int n = 0; n < st.size(); n++) {
            int fy = st.get(n)[0];
            // wy is each storey's window row, (S - 1)/2 above the lowest free block; the ground
            // storey is skipped at S = 1.
            int wy = fy + 1 + (S - 1) / 2;
            if (n == 0 && S == 1) {
                continue;
            }
            for (int i : bd.cells) {
                int c = i % x.W;
                int j = i / x.W;
                if (x.d(c, j) != 0 || x.get(c, wy, j) != bd.glass) {
                    continue;
                }
                int o = outward(x, c, j);
                if (o < 0) {
                    continue;
                }
                int along = o % 2 == 1 ? j + x.z0 : c + x.x0;
                // Houses with odd hb get no boxes; otherwise a box goes where a hash of metre
                // index, storey and hb is 0 mod 8.
                if (x.hb % 2 != 0 || Math.floorMod(mix(m(along), n, x.hb), 8) != 0) {
                    continue;
                }
                int cc = c + DX[o];
                int jj = j + DZ[o];
                if (!open(x, cc, jj, false)) {
                    continue;
                }
                Stamp s = new Stamp();
                // A top-half trapdoor below the window row forms the box, with a potted flower in
                // front of the window chosen by world position.
                s.put(cc, wy - 1, jj, x.id(
                        "spruce_trapdoor[facing=" + facing(o) + ",half=top,open=false]"));
                s.put(cc, wy, jj, x.id("potted_" + FLOWERS[mix(c + x.x0, j + x.z0)
                        % FLOWERS.length]));
                x.lay(s, false);
            }
        }
    }

    /** A coloured awning out over shopfront windows. */
    private static void awnings(Ctx x) {
        int S = S();
        Generator.Bld bd = x.bd;
        int y0 = Generator.GROUND + bd.base;
        // ya is 3S above the ground floor; buildings whose walls are no taller than that get no
        // awning.
        int ya = y0 + 3 * S;
        if (bd.wallTop - bd.base <= 3 * S) {
            return;
        }
        String col = COLOURS[x.hb % COLOURS.length];
        for (int i : bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            // Only outer wall cells with glass at y0 + 1.
            if (x.d(c, j) != 0 || x.get(c, y0 + 1, j) != bd.glass) {
                continue;
            }
            int o = outward(x, c, j);
            if (o < 0) {
                continue;
            }
            int along = o % 2 == 1 ? j + x.z0 : c + x.x0;
            // Stripes alternate every metre.
            String wool = (Math.floorMod(m(along), 2) == 0 ? col
                    : "white") + "_wool";
            Stamp s = new Stamp();
            for (int t = 1; t <= S; t++) {
                int cc = c + DX[o] * t;
                int jj = j + DZ[o] * t;
                if (!open(x, cc, jj, false)) {
                    s.at.clear();
                    break;
                }
                // The awning drops one block every two blocks out: at S = 3 the first two blocks
                // sit at ya and the third at ya - 1.
                s.put(cc, ya - (t - 1) / 2, jj, x.id(wool));
            }
            x.lay(s, false);
        }
    }

    /** Close the triangle ends under a gabled roof, with a bargeboard rim. */
    private static void gable(Ctx x) {
        Generator.Bld bd = x.bd;
        if (!bd.roofShape.equals("gabled")) {
            return;
        }
        int y1 = Generator.GROUND + bd.wallTop;
        // axisOf decides which faces are gable ends: with axis 1 the north and south faces,
        // otherwise east and west.
        int axis = Generator.axisOf(bd.cells, x.W);
        for (int i : bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            if (x.d(c, j) != 0) {
                continue;
            }
            // Highest roof block over this wall cell.
            int top = -1;
            // Scans down from at most 40 blocks above the wall top for the first non-air block;
            // wall cells with nothing above are skipped.
            for (int y = Math.min(x.box.H - 1, y1 + 40); y > y1; y--) {
                if (x.get(c, y, j) > 0) {
                    top = y;
                    break;
                }
            }
            if (top < 0) {
                continue;
            }
            for (int o = 0; o < 4; o++) {
                int oc = c + DX[o];
                int oj = j + DZ[o];
                if (x.mineAt(oc, oj)) {
                    continue;
                }
                boolean end = axis == 1 ? o % 2 == 0 : o % 2 == 1;
                String surface = x.pal.names.get(x.get(c, top, j));
                if (end) {
                    // Fill up to the roof, then board the rim.
                    for (int y = y1 + 1; y < top; y++) {
                        // The fill overwrites whatever lies between wall top and roof with the
                        // building's wall block.
                        x.set(c, y, j, bd.wall);
                    }
                    // A stair roof block passes its state to the rim stair; the rim is copied one
                    // block out when that outside cell is open, streets included, and air.
                    String rimB = surface.contains("_stairs[")
                            ? "dark_oak_stairs" + surface.substring(surface.indexOf('['))
                            : "dark_oak_planks";
                    x.set(c, top, j, x.id(rimB));
                    if (open(x, oc, oj, true) && x.get(oc, top, oj) == 0) {
                        x.set(oc, top, oj, x.id(rimB));
                    }
                } else if (surface.contains("_stairs[") && open(x, oc, oj, true)
                        && x.get(oc, top - 1, oj) == 0) {
                    // Eaves step under the slope.
                    x.set(oc, top - 1, oj, x.id(surface.substring(0, surface.indexOf('['))
                            + "[facing=" + facing(back(o)) + ",half=bottom,shape=straight]"));
                }
            }
        }
    }

    /** A chimney stack up a sloped roof of a bigger house, one per building. */
    private static void chimney(Ctx x) {
        int S = S();
        Generator.Bld bd = x.bd;
        // Only houses with a roof shape and at least 30 S² footprint cells.
        if (bd.roofShape.isEmpty() || bd.cells.length < 30 * S * S) {
            return;
        }
        // Stack width round(0.6S), at least 1.
        int w = Math.max(1, (int) Math.round(0.6 * S));
        // Interior spot picked by hash.
        int best = -1;
        int bc = 0;
        int bj = 0;
        for (int i : bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            if (x.d(c, j) < 2 * S) {
                continue;
            }
            // Every cell of a metre square shares a hash, and strict > keeps the first cell
            // scanned of the winning square; only cells at least 2S from the outer wall compete.
            int hv = mix(m(c + x.x0), m(j + x.z0), x.hb);
            if (hv > best) {
                best = hv;
                bc = c;
                bj = j;
            }
        }
        if (best < 0) {
            return;
        }
        int y1 = Generator.GROUND + bd.wallTop;
        int bricks = x.id("bricks");
        for (int u = 0; u < w; u++) {
            for (int v = 0; v < w; v++) {
                int c = bc + u;
                int j = bj + v;
                if (!x.mineAt(c, j)) {
                    continue;
                }
                // Up through the roof and S blocks above it.
                int top = y1;
                // top is the highest non-air block in the column above the wall top, or the wall
                // top itself if there is none.
                for (int y = x.box.H - 1; y > y1; y--) {
                    if (x.get(c, y, j) > 0) {
                        top = y;
                        break;
                    }
                }
                // Bricks replace everything from above the wall top to S blocks past top, clipped
                // to the box height.
                for (int y = y1 + 1; y <= Math.min(x.box.H - 1, top + S); y++) {
                    x.set(c, y, j, bricks);
                }
            }
        }
    }

    /** Roof units and a mast on a tall flat roof. */
    private static void rooftop(Ctx x) {
        int S = S();
        Generator.Bld bd = x.bd;
        // y is one block above the wall top.
        int y = Generator.GROUND + bd.wallTop + 1;
        int unit = x.id("light_gray_concrete");
        int bars = x.id("iron_bars");
        // Units on a few hashed spots; the mast at the highest hash.
        int best = -1;
        int ac = 0;
        int aj = 0;
        for (int i : bd.cells) {
            int c = i % x.W;
            int j = i / x.W;
            int gx = c + x.x0;
            int gz = j + x.z0;
            if (x.d(c, j) < 2 * S) {
                continue;
            }
            // hv is shared by a whole metre square; the highest hv among eligible cells marks the
            // mast.
            int hv = mix(m(gx), m(gz), x.hb);
            if (hv > best) {
                best = hv;
                ac = c;
                aj = j;
            }
            // A unit needs hv divisible by 61 and the cell at the corner of its metre, so each
            // metre square starts at most one cube.
            if (hv % 61 != 0 || Math.floorMod(gx, S) != 0 || Math.floorMod(gz, S) != 0) {
                continue;
            }
            // An S-sided cube.
            Stamp s = new Stamp();
            for (int u = 0; u < S; u++) {
                for (int v = 0; v < S; v++) {
                    for (int k = 0; k < S; k++) {
                        s.put(c + u, y + k, j + v, unit);
                    }
                }
            }
            // The whole cube footprint must be this building's interior; Ctx.lay then needs every
            // block to be air.
            boolean ok = true;
            for (int[] a : s.at) {
                ok &= x.mineAt(a[0], a[2]) && x.d(a[0], a[2]) >= 1;
            }
            if (ok) {
                x.lay(s, false);
            }
        }
        // The mast is 3S of iron bars on the highest-hash cell, placed only into air.
        if (best >= 0) {
            for (int k = 0; k < 3 * S; k++) {
                if (x.get(ac, y + k, aj) == 0) {
                    x.set(ac, y + k, aj, bars);
                }
            }
        }
    }

    // ----------------------------------------------------------------- streets

    /** Crossings, kerb lights, traffic lights and furniture along footways. */
    private static void streets(Generator.Box box, Generator.Pal pal, int[] mine,
            byte[] zone, List<Osm.Feature> roads, List<Osm.Feature> feats,
            int W, int L, int x0, int z0, Generator.Options opt) {
        int S = S();
        StreetCtx s = new StreetCtx();
        s.box = box;
        s.pal = pal;
        s.mine = mine;
        s.zone = zone;
        s.W = W;
        s.L = L;
        s.x0 = x0;
        s.z0 = z0;
        // crossed marks road cells already painted by a crossing, so overlapping junctions do not
        // paint them twice.
        s.crossed = new boolean[W * L];

        if (opt.laneMarks) {
            crossings(s, roads);
        }

        // Kerb lights along road edges.
        for (Osm.Feature f : roads) {
            if (!f.sidewalk) {
                continue;
            }
            // Roads at least 10S wide get a light on both kerbs at each stop; narrower roads
            // alternate sides by stop index.
            boolean both = f.w >= 10 * S;
            walk(f.line, 25 * S, 8 * S, (px, pz, ux, uz, k) -> {
                for (int side = -1; side <= 1; side += 2) {
                    if (!both && side != (k % 2 == 0 ? 1 : -1)) {
                        continue;
                    }
                    // Lights stand 0.8S beyond half the road width, offset along (-uz, ux), the
                    // direction square to the road, times side.
                    double off = f.w / 2.0 + S * 0.8;
                    post(s, px - uz * off * side, pz + ux * off * side,
                            4, (int) Math.round(4.5 * S), "lantern");
                }
            });
        }

        // Traffic lights at major junctions.
        for (double[] p : junctions(roads, 10 * S)) {
            // Only crossings of roads at least 10S wide; p holds the point, f's direction, both
            // widths and g's direction.
            double hw1 = p[4] / 2.0 + S;
            double hw2 = p[5] / 2.0 + S;
            for (int k = -1; k <= 1; k += 2) {
                // Each post sits at a corner of the junction: half of g's width plus S along f,
                // and half of f's plus S along g. k = ±1 gives two opposite corners.
                double cx = p[0] + k * (p[2] * hw2 + p[6] * hw1);
                double cz = p[1] + k * (p[3] * hw2 + p[7] * hw1);
                // Traffic posts need zone 4 ground and are 3S tall below their lights.
                post(s, cx, cz, 4, 3 * S, "traffic");
            }
        }

        // Street lamps and benches along foot ways.
        for (Osm.Feature f : feats) {
            // Only linear features of type foot get lamps and benches.
            if (f.k != 'L' || !f.t.equals("foot")) {
                continue;
            }
            walk(f.line, 12 * S, 6 * S, (px, pz, ux, uz, k) -> {
                double off = Math.max(1, f.w) / 2.0 + S * 0.6;
                int side = k % 2 == 0 ? 1 : -1;
                double cx = px - uz * off * side;
                double cz = pz + ux * off * side;
                // Every third stop (k mod 3 = 2) is a lamp on zone 1 ground; the others try a
                // bench, on the side that alternates with k.
                if (k % 3 == 2) {
                    post(s, cx, cz, 1, (int) Math.round(3.5 * S), "lantern");
                } else {
                    bench(s, cx, cz, ux, uz, side);
                }
            });
        }
    }

    /**
     * The grid view street decoration needs, without per-building distance or reservation state.
     */
    private static final class StreetCtx {
        Generator.Box box;
        Generator.Pal pal;
        int[] mine;
        byte[] zone;
        int W, L, x0, z0;
        boolean[] crossed;

        int get(int c, int y, int j) {
            return c < 0 || j < 0 || c >= W || j >= L || y < 0 || y >= box.H
                    ? -1 : box.blocks[c + j * W + y * W * L];
        }

        void set(int c, int y, int j, int v) {
            if (c < 0 || j < 0 || c >= W || j >= L || y < 0 || y >= box.H
                    || !box.in(c, j)) {
                return;
            }
            box.blocks[c + j * W + y * W * L] = (short) v;
        }

        /**
         * True for a column on the grid and in the box, with no building and exactly the zone
         * asked for.
         */
        boolean ground(int c, int j, int zoneWanted) {
            return c >= 0 && j >= 0 && c < W && j < L && box.in(c, j)
                    && mine[j * W + c] < 0 && zone[j * W + c] == zoneWanted;
        }
    }

    /**
     * Callback for walk(): a point, the unit direction of its segment and a running stop index.
     */
    private interface Along {
        void at(double px, double pz, double ux, double uz, int k);
    }

    /** Visit a polyline every so often, starting at "first" metres. */
    private static void walk(double[] p, double every, double first, Along cb) {
        // next is the arc length of the next stop and done the length before the current segment,
        // so stops carry over segment ends: with first 8 and every 25 over segments of 10 and 30,
        // stops fall at 8 and at 33, which is 23 into the second segment.
        double next = first;
        double done = 0;
        int k = 0;
        for (int s = 0; s + 3 < p.length; s += 2) {
            double dx = p[s + 2] - p[s];
            double dz = p[s + 3] - p[s + 1];
            double len = Math.sqrt(dx * dx + dz * dz);
            // Zero-length segments are skipped, which also keeps the division below from dividing
            // by zero.
            if (len <= 0) {
                continue;
            }
            while (next <= done + len) {
                double t = (next - done) / len;
                // k counts stops over the whole polyline, not per segment.
                cb.at(p[s] + dx * t, p[s + 1] + dz * t, dx / len, dz / len, k++);
                next += every;
            }
            done += len;
        }
    }

    /** A lamp or traffic-light pole on walkable ground, or nothing if blocked. */
    private static void post(StreetCtx s, double px, double pz, int zoneWanted,
            int tall, String head) {
        int S = S();
        int G = Generator.GROUND;
        // 2x2 pole from scale 3 up.
        int w = S >= 3 ? 2 : 1;
        // From S = 3 the pole is 2 by 2. Every column must be wanted-zone ground and air from just
        // above ground through the lights, or the post is skipped whole.
        int c0 = (int) Math.floor(px) - s.x0 - (w - 1) / 2;
        int j0 = (int) Math.floor(pz) - s.z0 - (w - 1) / 2;
        // Traffic heads are three lights each max(1, S/2) tall; other posts have one head block.
        int heads = head.equals("traffic") ? 3 * Math.max(1, S / 2) : 1;
        for (int u = 0; u < w; u++) {
            for (int v = 0; v < w; v++) {
                if (!s.ground(c0 + u, j0 + v, zoneWanted)) {
                    return;
                }
                for (int y = G + 1; y <= G + tall + heads; y++) {
                    if (s.get(c0 + u, y, j0 + v) != 0) {
                        return;
                    }
                }
            }
        }
        int fence = s.pal.id(head.equals("traffic") ? "black_concrete" : "dark_oak_fence");
        String[] lights = {"lime_concrete", "yellow_concrete", "red_concrete"};
        for (int u = 0; u < w; u++) {
            for (int v = 0; v < w; v++) {
                int c = c0 + u;
                int j = j0 + v;
                for (int y = G + 1; y <= G + tall; y++) {
                    s.set(c, y, j, fence);
                }
                if (head.equals("traffic")) {
                    int each = Math.max(1, S / 2);
                    // Bottom to top: lime, yellow, red; at S = 4 each is 2 blocks, at tall + 1..2,
                    // 3..4 and 5..6 above ground.
                    for (int k = 0; k < 3 * each; k++) {
                        s.set(c, G + tall + 1 + k, j, s.pal.id(lights[k / each]));
                    }
                } else {
                    s.set(c, G + tall + 1, j, s.pal.id(head));
                }
            }
        }
    }

    /** A stair bench beside a footway, or nothing if blocked. */
    private static void bench(StreetCtx s, double px, double pz, double ux, double uz, int side) {
        int S = S();
        int G = Generator.GROUND;
        // The bench faces away from the way.
        double nx = -uz * side;
        double nz = ux * side;
        // (nx, nz) points away from the way on the chosen side and away snaps it to the nearer
        // axis, e.g. (0.8, -0.6) gives east.
        int away = Math.abs(nx) > Math.abs(nz)
                ? (nx > 0 ? 1 : 3) : (nz > 0 ? 2 : 0);
        int a = (away + 1) % 4;
        int len = 2 * S;
        int depth = Math.max(1, S / 2);
        // The bench is 2S long along a, centred on the stop, and max(1, S/2) deep away from the
        // way.
        int c0 = (int) Math.floor(px) - s.x0 - DX[a] * (len / 2);
        int j0 = (int) Math.floor(pz) - s.z0 - DZ[a] * (len / 2);
        List<int[]> at = new ArrayList<>();
        for (int u = 0; u < len; u++) {
            for (int v = 0; v < depth; v++) {
                int c = c0 + DX[a] * u + DX[away] * v;
                int j = j0 + DZ[a] * u + DZ[away] * v;
                // Every cell must be zone 1 ground with air above, or no bench is placed.
                if (!s.ground(c, j, 1) || s.get(c, G + 1, j) != 0) {
                    return;
                }
                at.add(new int[] {c, j});
            }
        }
        int stairs = s.pal.id("spruce_stairs[facing=" + facing(away) + ",half=bottom]");
        for (int[] p : at) {
            s.set(p[0], G + 1, p[1], stairs);
        }
    }

    /** Crossing points of roads at least min wide. */
    private static List<double[]> junctions(List<Osm.Feature> roads, int min) {
        // Checks every pair of roads once, quadratic in the road count; a road narrower than min
        // is left out of every pair.
        List<double[]> out = new ArrayList<>();
        for (int a = 0; a < roads.size(); a++) {
            for (int b = a + 1; b < roads.size(); b++) {
                Osm.Feature f = roads.get(a);
                Osm.Feature g = roads.get(b);
                if (f.w < min || g.w < min) {
                    continue;
                }
                cross(f, g, out);
            }
        }
        return out;
    }

    /**
     * Collect where f crosses g as {x, z, f's unit direction, f's width,
     * g's width, g's unit direction}, skipping points near ones already found.
     */
    private static void cross(Osm.Feature f, Osm.Feature g, List<double[]> out) {
        double[] p = f.line;
        double[] q = g.line;
        for (int s = 0; s + 3 < p.length; s += 2) {
            for (int t = 0; t + 3 < q.length; t += 2) {
                double ax = p[s], az = p[s + 1], bx = p[s + 2], bz = p[s + 3];
                double cx = q[t], cz = q[t + 1], dx = q[t + 2], dz = q[t + 3];
                double rx = bx - ax;
                double rz = bz - az;
                double sx = dx - cx;
                double sz = dz - cz;
                // den is the 2D cross product of the two segment directions: zero for parallel
                // segments, and |den| / (lr * ls) is the sine of the angle between them.
                double den = rx * sz - rz * sx;
                double lr = Math.sqrt(rx * rx + rz * rz);
                double ls = Math.sqrt(sx * sx + sz * sz);
                if (Math.abs(den) < 1e-9 || lr <= 0 || ls <= 0) {
                    continue;
                }
                // Skip shallow crossing angles.
                if (Math.abs(den) / (lr * ls) < 0.5) {
                    // A sine below 0.5 means the segments meet at under 30 degrees.
                    continue;
                }
                // u is the parameter along f's segment and v along g's; each may run 0.5 units
                // past either end, so segments meeting near a shared vertex still count.
                double u = ((cx - ax) * sz - (cz - az) * sx) / den;
                double v = ((cx - ax) * rz - (cz - az) * rx) / den;
                double eu = 0.5 / lr;
                double ev = 0.5 / ls;
                if (u < -eu || u > 1 + eu || v < -ev || v > 1 + ev) {
                    continue;
                }
                double px = ax + rx * u;
                double pz = az + rz * u;
                boolean seen = false;
                // A point within 3S on both axes of any point already in out, from this pair or an
                // earlier one, is treated as the same junction.
                for (double[] o : out) {
                    if (Math.abs(o[0] - px) < 3 * S() && Math.abs(o[1] - pz) < 3 * S()) {
                        seen = true;
                    }
                }
                if (seen) {
                    continue;
                }
                out.add(new double[] {px, pz, rx / lr, rz / lr, f.w, g.w, sx / ls, sz / ls});
            }
        }
    }

    /** Zebra bars across the carriageway on both approaches to each junction. */
    private static void crossings(StreetCtx s, List<Osm.Feature> roads) {
        int S = S();
        int G = Generator.GROUND;
        int white = s.pal.id("white_concrete");
        // Junctions here use a lower width floor, 5S, than the traffic lights' 10S.
        List<double[]> js = new ArrayList<>();
        for (int a = 0; a < roads.size(); a++) {
            for (int b = a + 1; b < roads.size(); b++) {
                Osm.Feature f = roads.get(a);
                Osm.Feature g = roads.get(b);
                if (f.w < 5 * S || g.w < 5 * S) {
                    continue;
                }
                cross(f, g, js);
            }
        }
        // sw is both the bar width and the gap between bars.
        int sw = Math.max(1, S / 2);
        for (double[] p : js) {
            for (int which = 0; which < 2; which++) {
                double ux = which == 0 ? p[2] : p[6];
                double uz = which == 0 ? p[3] : p[7];
                double w = which == 0 ? p[4] : p[5];
                double other = which == 0 ? p[5] : p[4];
                // Skip near-diagonal roads.
                if (Math.min(Math.abs(ux), Math.abs(uz)) > 0.26) {
                    continue;
                }
                // Roads more than about 15 degrees off both axes were skipped above; alongX picks
                // the grid axis the road runs on, so t steps follow the road and l steps cross it.
                boolean alongX = Math.abs(ux) > Math.abs(uz);
                for (int sign = -1; sign <= 1; sign += 2) {
                    // Centre of the crossing, 2S beyond the other road's edge.
                    double d = other / 2.0 + 2 * S;
                    // Each crossing is centred 2S beyond half the other road's width, on both
                    // sides of the junction.
                    double cx = p[0] + ux * d * sign;
                    double cz = p[1] + uz * d * sign;
                    int ca = (int) Math.floor(alongX ? cx : cz);
                    int cw = (int) Math.floor(alongX ? cz : cx);
                    // The band spans 2 * half cells across, with half = floor(w / 2), and 3S
                    // along, centred on the point: t runs -1..1 at S = 1.
                    int half = (int) Math.floor(w / 2.0);
                    List<int[]> band = new ArrayList<>();
                    boolean whole = true;
                    for (int t = -(3 * S) / 2; t < 3 * S - 3 * S / 2 && whole; t++) {
                        for (int l = -half; l < half && whole; l++) {
                            int c = (alongX ? ca + t : cw + l) - s.x0;
                            int j = (alongX ? cw + l : ca + t) - s.z0;
                            // The whole band must be zone 3 ground not yet crossed, or this
                            // crossing is dropped.
                            if (!s.ground(c, j, 3) || s.crossed[j * s.W + c]) {
                                whole = false;
                                break;
                            }
                            // Bars along the travel direction.
                            if (Math.floorMod(l + half, 2 * sw) < sw) {
                                band.add(new int[] {c, j});
                            }
                        }
                    }
                    if (!whole) {
                        continue;
                    }
                    // Bars replace the ground block itself at y = G.
                    for (int[] b : band) {
                        s.set(b[0], G, b[1], white);
                    }
                    // The whole band, bars and gaps, is marked crossed.
                    for (int t = -(3 * S) / 2; t < 3 * S - 3 * S / 2; t++) {
                        for (int l = -half; l < half; l++) {
                            int c = (alongX ? ca + t : cw + l) - s.x0;
                            int j = (alongX ? cw + l : ca + t) - s.z0;
                            s.crossed[j * s.W + c] = true;
                        }
                    }
                }
            }
        }
    }
}
