/*
 * Checks Plan, which splits a town into pieces, turns them and says where each one lands. One test
 * builds a round town of four pieces on the test server, compares every block against the pieces
 * and against the whole town made in one box, then undoes the build. The other tests check when a
 * split is needed, which pieces a round town leaves out, and where turned pieces are set down. at
 * reads a box cell as the block data string the server writes, cached in states by name.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

class PlanTest {
    @TempDir
    Path dir;

    private static Generator.Options options(int margin) {
        Generator.Options o = new Generator.Options();
        o.margin = margin;
        return o;
    }

    /** The block name a box holds at a cell, as the server writes it; air past its top. */
    private String at(Blocktown b, Generator.Box box, int x, int y, int z) {
        // A cell at or above box.H reads as air, since a piece's box can be lower than the whole
        // town. The cache keeps one Job.blockData call per block name.
        return states.computeIfAbsent(y < box.H ? box.at(x, y, z) : "air", n -> Job.blockData(b, n).getAsString());
    }

    private final Map<String, String> states = new HashMap<>();

    @Test
    @SuppressWarnings("unchecked")
    void aRoundTownOfFourPiecesIsBuiltAndUndone() throws Exception {
        Run.config(dir, "preview: false", "blocks-per-tick: 100000", "credit: sign");
        Server s = Run.start(dir);
        Blocktown b = Run.plugin(s);
        Run.pro(s);
        s.line("/blocktown build 45.0,10.0 300 round turn 1");
        s.line("tp 40 -50 40"); // while the survey runs: the town stays where it was asked
        Run.until(s, "The town: 4 pieces", 2000);
        s.line("/blocktown confirm");
        Run.until(s, "Done:", 5000);
        String told = String.join("\n", s.player().messages());
        for (int k = 1; k <= 4; k++) assertTrue(told.contains("piece " + k + " of 4"));

        // The same town, made here: each piece where at(k) says (from the town's north-west
        // corner, the street row on the block under the player who asked), and each the window
        // of the whole town made at once, so that the pieces meet without a seam.
        Generator.Options o = b.settings.options();
        // Detail on and maxTall at Generator.MAX_TALL, so the boxes made here can match what the
        // command built.
        o.detail = true;
        o.maxTall = Generator.MAX_TALL;
        List<Osm.Feature> feats = Osm.parse((Map<String, Object>) Json.parse(
                Files.readString(Path.of("stubs/data/town.json"))), 45.0, 10.0, 1, true);
        Plan p = new Plan(feats, o, 300, 300, true);
        p.turn = 1;
        // The whole town in one box over the plan's full extent, masked to a circle of radius 150
        // plus the margin round 0,0, and turned once like the pieces.
        Generator.Box whole = Generator.part(feats, p.x0, p.z0, p.W, p.L, new int[4], o);
        whole.mask = Generator.circle(p.x0, p.z0, p.W, p.L, 0, 0, 150 + o.margin);
        whole = Generator.turned(whole, 1);
        // These offsets put the turned town's centre at world 0,0, with tw by tl as its turned
        // size.
        int x0 = -p.tw() / 2, z0 = -p.tl() / 2;
        // The credit sign stands on the street row inside the circle, where it is nearest the
        // town's north-west corner; the pieces are compared around it.
        assertTrue(Run.block(-106, -60, -106).startsWith("minecraft:oak_sign"));
        for (int k = 0; k < 4; k++) {
            Generator.Box piece = p.make(k);
            int[] c = p.at(k);
            for (int x = 0; x < piece.W; x++) for (int z = 0; z < piece.L; z++) {
                if (!piece.in(x, z)) continue;
                for (int y = 0; y < whole.H; y++) {
                    // A box's row piece.ground lands at world y -61.
                    String w = Run.block(x0 + c[0] + x, -61 - piece.ground + y, z0 + c[1] + z);
                    if (w.startsWith("minecraft:oak_sign")) continue;
                    // Any difference from the piece or from the whole fails. The two strings
                    // passed to assertEquals never match, so the call serves to report the
                    // whole's, the piece's and the world's blocks together.
                    if (!w.equals(at(b, piece, x, y, z)) || !w.equals(at(b, whole, c[0] + x, y, c[1] + z)))
                        assertEquals(at(b, whole, c[0] + x, y, c[1] + z) + " in piece " + k + " as " + at(b, piece, x, y, z),
                                w + " at " + (x0 + c[0] + x) + " " + (z0 + c[1] + z));
                }
            }
        }
        // One zone: the town's own square.
        List<Zones.Zone> zones = b.zones().all();
        assertEquals(1, zones.size());
        // The zone spans -150 to 149 both ways, the 300 blocks of the town without its margin.
        assertArrayEquals(new int[]{-150, -150, 149, 149},
                new int[]{zones.get(0).x0, zones.get(0).z0, zones.get(0).x1, zones.get(0).z1});

        s.line("/blocktown undo");
        Run.until(s, Messages.get("undo.done"), 2000);
        assertTrue(b.zones().all().isEmpty());
        s.stop();
        // After undo and stop, worlds/world.txt must hold no lines.
        assertEquals(List.of(), Files.readAllLines(dir.resolve("worlds/world.txt")));
    }

    @Test
    void aTownIsSplitJustWhenItsPlanHasSeveralPieces() {
        // sizeX, sizeZ, margin, scale, split: the area with its margin against a piece's side,
        // 256 blocks or 192 from scale 3.
        for (int[] c : new int[][]{{248, 248, 4, 1, 0}, {250, 250, 10, 1, 1}, {16, 257, 0, 1, 1},
                                   {192, 192, 0, 3, 0}, {200, 16, 0, 3, 1}}) {
            Generator.Options o = options(c[2]);
            o.scale = c[3];
            boolean split = Plan.needed(c[0], c[1], c[2], c[3]);
            assertEquals(c[4] == 1, split, Arrays.toString(c));
            // parts() must agree with needed, giving more than one piece exactly when a split is
            // needed.
            assertEquals(split, new Plan(List.of(), o, c[0], c[1], false).parts().size() > 1, Arrays.toString(c));
        }
    }

    @Test
    void aRoundTownLeavesOutThePiecesOutsideItsCircle() {
        // 528 blocks with the margin: columns and rows of 256, 256 and 16, from -264; of the
        // nine pieces only the south-east one (248..263 both ways) lies wholly outside the
        // circle of radius 264.
        List<String> square = new ArrayList<>(), round = new ArrayList<>();
        for (int[] q : new Plan(List.of(), options(4), 520, 520, false).parts()) square.add(q[0] + "," + q[1]);
        for (int[] q : new Plan(List.of(), options(4), 520, 520, true).parts()) round.add(q[0] + "," + q[1]);
        assertEquals(9, square.size());
        // The parts' first two numbers are offsets from the town's corner, so "512,512" is the
        // south-east piece, two 256 steps in.
        square.remove("512,512");
        assertEquals(square, round);
    }

    @Test
    void atSetsEachPieceDownWhereTheTurnedTownHasIt() {
        // 308 by 528: two columns, three rows of unequal pieces.
        Plan p = new Plan(List.of(), options(4), 300, 520, false);
        assertEquals(6, p.parts().size());
        // Piece 0, the north-west one, lands at a different corner of the turned 308 by 528 town
        // on each turn. Turn 1 puts it 528 - 256 across, turn 2 at 308 - 256 and 528 - 256, and
        // turn 3 at 308 - 256 down.
        int[][] firstAt = {{0, 0}, {528 - 256, 0}, {308 - 256, 528 - 256}, {0, 308 - 256}};
        for (int turn = 0; turn < 4; turn++) {
            p.turn = turn;
            assertArrayEquals(firstAt[turn], p.at(0), "turn " + turn);
            // Marks each cell of the turned town, so no two pieces may claim the same cell.
            // Whether every cell gets covered is not checked.
            boolean[] covered = new boolean[p.tw() * p.tl()];
            for (int k = 0; k < p.parts().size(); k++) {
                int[] q = p.parts().get(k), a = p.at(k);
                Generator.Box box = p.make(k);
                // Each cell of the turned piece is the cell of the turned town it stands for.
                for (int z = 0; z < q[3]; z++) for (int x = 0; x < q[2]; x++) {
                    // A cell turned within its piece, plus the piece's at, must equal the same
                    // cell turned within the whole W by L town.
                    int[] in = Generator.turnCell(x, z, q[2], q[3], turn);
                    int[] town = Generator.turnCell(q[0] + x, q[1] + z, p.W, p.L, turn);
                    assertTrue(in[0] < box.W && in[1] < box.L);
                    assertArrayEquals(town, new int[]{a[0] + in[0], a[1] + in[1]}, "turn " + turn + " piece " + k);
                    assertFalse(covered[town[0] + town[1] * p.tw()]);
                    covered[town[0] + town[1] * p.tw()] = true;
                }
            }
        }
    }
}
