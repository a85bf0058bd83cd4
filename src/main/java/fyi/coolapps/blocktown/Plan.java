package fyi.coolapps.blocktown;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Splits a town into pieces that are generated one at a time, and surveys
 *  what the pieces hold before anything is built. */
final class Plan {
    /** The side of one piece at scales below 3; a town larger than this is split. */
    static final int PIECE_SIDE = 256;

    final List<Osm.Feature> feats;
    final Generator.Options opt;
    final int sizeX, sizeZ;
    final boolean round;
    /** The area with its margin, and its north-west corner, centred on 0, 0. */
    final int W, L, x0, z0;
    /** The side of a piece, and how far a piece reads past its inner edges. */
    final int side, halo;

    /** The pieces, as offsets from the north-west corner: column, row, width, length. */
    final List<int[]> parts = new ArrayList<>();

    /** Quarter turns applied to every piece, and the height of the tallest piece. */
    int turn, H;
    /** Totals counted by survey(). */
    int buildings, roads, trees, cut, features;
    /** Place names found in the pieces. */
    final Set<String> places = new TreeSet<>();
    /** Credits found in the pieces, without duplicates. */
    final Set<String> credits = new TreeSet<>();

    Plan(List<Osm.Feature> feats, Generator.Options opt,
                   int sizeX, int sizeZ, boolean round) {
        this.feats = feats;
        this.opt = opt;
        this.sizeX = sizeX;
        // A round town is always square, with its diameter taken from sizeX alone.
        this.sizeZ = round ? sizeX : sizeZ;
        this.round = round;
        W = sizeX + 2 * opt.margin;
        L = this.sizeZ + 2 * opt.margin;
        // This centres the area on 0, 0. For example, W = 70 gives x0 = -35, and W = 71 gives
        // -35.5, which rounds to -35.
        x0 = (int) Math.round(-W / 2.0);
        z0 = (int) Math.round(-L / 2.0);
        side = opt.scale >= 3 ? 192 : PIECE_SIDE;
        // At scale 0 the halo is 16, at scale 1 it is 40, and from scale 2 up it is capped at 64.
        halo = Math.min(64, 16 + 24 * opt.scale);
        double r = sizeX / 2.0 + opt.margin;
        // Pieces go row by row, and the last column and row hold whatever is left. For example, W
        // = 600 with side 256 gives widths 256, 256 and 88.
        for (int j = 0; j < L; j += side)
            for (int c = 0; c < W; c += side) {
                int w = Math.min(side, W - c), l = Math.min(side, L - j);
                // For a round town, pieces lying wholly outside the circle are never made.
                if (!round || touches(x0 + c, z0 + j, w, l, r)) parts.add(new int[]{c, j, w, l});
            }
    }

    /** Whether a town is larger than a single piece. */
    static boolean needed(int sizeX, int sizeZ, int margin, int scale) {
        // The larger side with its margin is compared, so an area exactly a piece's side still
        // fits one piece.
        return Math.max(sizeX, sizeZ) + 2 * margin > (scale >= 3 ? 192 : PIECE_SIDE);
    }

    /** Whether the rectangle reaches into the circle of radius r around 0, 0. */
    private static boolean touches(int x, int z, int w, int l, double r) {
        // Clamping 0 into each span gives the rectangle's point nearest the centre.
        double nx = Math.max(x, Math.min(0, x + w)), nz = Math.max(z, Math.min(0, z + l));
        return nx * nx + nz * nz <= r * r;
    }

    /** One piece the way it gets built: turned, and knowing what is around it. */
    Generator.Box make(int k) {
        int[] p = parts.get(k);
        // West, north, east, south: the halo is read only across edges shared with another piece,
        // not across the area's outer border.
        int[] around = {p[0] > 0 ? halo : 0, p[1] > 0 ? halo : 0,
                        p[0] + p[2] < W ? halo : 0, p[1] + p[3] < L ? halo : 0};
        Generator.Box b = Generator.part(feats, x0 + p[0], z0 + p[1], p[2], p[3], around, opt);
        if (round) b.mask = Generator.circle(x0 + p[0], z0 + p[1], p[2], p[3],
                                             0, 0, sizeX / 2.0 + opt.margin);
        return Generator.turned(b, turn);
    }

    /**
     * An odd number of quarter turns swaps width and length.
     */
    int tw() { return turn % 2 == 1 ? L : W; }
    int tl() { return turn % 2 == 1 ? W : L; }

    /** Counts what the whole town holds, piece by piece. A building or road that
     *  reaches into several pieces is counted once, and so is a tree position. */
    void survey() {
        // Features are keyed by identity, so the same object seen in several pieces counts once.
        Map<Osm.Feature, Boolean> built = new IdentityHashMap<>(), streets = new IdentityHashMap<>();
        Set<Long> treeAt = new HashSet<>();
        // Places and credits are not cleared here, so they keep what earlier surveys found.
        H = 0; cut = 0; features = 0;
        for (int k = 0; k < parts.size(); k++) {
            Generator.Box b = make(k);
            H = Math.max(H, b.H);
            for (Osm.Feature f : b.built) built.put(f, Boolean.TRUE);
            for (Osm.Feature f : b.streets) streets.put(f, Boolean.TRUE);
            for (long t : b.treeAt) treeAt.add(t);
            places.addAll(b.places);
            credits.addAll(b.credits);
            // The cut is the largest of any piece, while features are summed over all pieces.
            cut = Math.max(cut, b.cut);
            features += b.features;
        }
        buildings = built.size();
        roads = streets.size();
        trees = treeAt.size();
    }

    /** Where a piece will be once the whole town is turned: the corner it is set down at. */
    int[] at(int k) {
        int[] p = parts.get(k);
        int[] r = Generator.turnRect(p[0], p[1], p[2], p[3], W, L, turn);
        return new int[]{r[0], r[1]};
    }

    List<int[]> parts() { return Collections.unmodifiableList(parts); }
}
