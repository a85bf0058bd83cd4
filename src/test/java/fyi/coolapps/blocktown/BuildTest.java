package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

class BuildTest {
    /** A point of the sample town: the civic building over it, the main road 22 m south. */
    private static final String LINK = "https://www.google.com/maps/place/Civic/@45.0001,10.0007,17z/"
            + "data=!3m1!4b1!4m6!3m5!1s0x0:0x0!8m2!3d45.0002!4d10.0008";

    /**
     * Compares the block's id as Blocks.base reduces it, so the tests can name plain ids such as
     * "stone".
     */
    private static String block(Server s, int x, int y, int z) {
        return Blocks.base(s.player().getWorld().getBlockAt(x, y, z).getBlockData().getAsString());
    }

    @Test
    void buildsThePlaceOfALinkOnTheBlockUnderThePlayer(@TempDir Path dir) throws Exception {
        // With previews off the town is placed at once; the Pro test, which keeps previews, stops
        // at "This is a preview".
        Run.config(dir, "preview: false");
        Server s = Run.start(dir);
        s.line("/blocktown build " + LINK + " 48");
        Run.until(s, "Done:", 3000);
        // The summary, the banner and the credit, in that order.
        var m = s.player().messages();
        assertEquals(List.of("[Blocktown] Done: 2 buildings, 1 roads, 1 trees, 0 water areas, 1 landmarks; "
                + "0 buildings cut to fit.", "Town Needle / ", "[Blocktown] Landmark: Town Needle: Blocktown"),
                m.subList(m.size() - 3, m.size()));
        // The street row is the grass the player stood on: the building's floor over the player,
        // the main road 22 blocks south, the tree of 45.00042,10.00056 north-west.
        assertEquals("polished_andesite", block(s, 0, -61, 0));
        assertEquals("gray_concrete", block(s, 0, -61, 20));
        assertTrue(block(s, -19, -60, -25).endsWith("_log"));
        // One of the three daily Free builds is used.
        assertEquals(2, Run.plugin(s).usage.left());
        Run.until(s, "You are in a built town", 40);
        s.stop();
    }

    @Test
    void gradesARaisedTownIntoTheLandUnlessFlat(@TempDir Path dir) throws Exception {
        Run.config(dir, "preview: false");
        Server s = Run.start(dir);
        // The player stands 10 blocks over the flat land, once here and once 200 blocks east.
        s.line("tp 0 -50 0");
        s.line("/blocktown build 45.0002,10.0008 48");
        Run.until(s, "Done:", 3000);
        s.line("tp 200 -50 0");
        s.line("/blocktown build 45.0002,10.0008 48 flat");
        // The first town's "Done:" is still in the list, so the wait is for a second one.
        s.runUntil(() -> s.player().messages().stream().filter(m -> m.contains("Done:")).count() == 2, 3000);
        // The summaries tell how each town was set into the land: the flat one says nothing of it.
        List<String> done = s.player().messages().stream().filter(m -> m.contains("Done:")).toList();
        assertTrue(done.get(0).endsWith("cut to fit. blended into the land around"), done.get(0));
        assertTrue(done.get(1).endsWith("cut to fit."), done.get(1));
        // Blended: the road on the street row, filled under, the land sloping up to its edge.
        assertEquals("gray_concrete", block(s, 0, -51, 20));
        assertEquals("stone", block(s, 0, -57, 20));
        assertEquals("grass_block", block(s, -31, -56, 20));
        // Flat: the same road over air, nothing beside it.
        assertEquals("gray_concrete", block(s, 200, -51, 20));
        assertEquals("air", block(s, 200, -57, 20));
        assertEquals("air", block(s, 169, -56, 20));
        // An island over the flat land: its plants hang in the air, never in the ground under it.
        s.line("tp 400 -50 0");
        s.line("/blocktown build 45.0002,10.0008 48 island");
        s.runUntil(() -> s.player().messages().stream().filter(m -> m.contains("Done:")).count() == 3, 3000);
        assertTrue(s.player().messages().stream().anyMatch(m -> m.endsWith("raised as an island")));
        // y -63 to -61 are the flat land's own layers, under the island, and no plant may be
        // there.
        for (int x = 350; x <= 450; x++) for (int z = -50; z <= 50; z++) for (int y = -63; y <= -61; y++)
            assertTrue(!block(s, x, y, z).matches(".*(vine|lichen|roots|dripstone|blossom|fern|azalea|short_grass).*"), x + " " + y + " " + z);
        s.stop();
    }

    @Test
    void refusesEachCheckWithItsMessage(@TempDir Path dir) throws Exception {
        // "except" with nether leaves that one world out.
        Run.config(dir, "worlds:", "  mode: except", "  list: [nether]");
        Server s = Run.start(dir);
        // Each pair holds the arguments after the coordinates and the reply; "48 scale" without a
        // number gives the usage text.
        String[][] asked = {
            {"15", "The size must be from 16 to 64."},
            {"65", "Free builds go up to 64 blocks a side; Pro goes further."},
            {"48 scale 0", "The scale must be from 1 to 2."},
            {"48 scale 3", "Free builds go up to scale 2; Pro goes to 5."},
            {"48 scale", Messages.get("command.usage")},
        };
        for (String[] a : asked) {
            s.line("/blocktown build 45.0002,10.0008 " + a[0]);
            assertEquals("[Blocktown] " + a[1], Run.said(s), a[0]);
        }
        String[][] places = {
            {"nowhere", "\"nowhere\" is neither coordinates (lat,lon) nor a link."},
            {"95,10", "\"95,10\" is neither coordinates (lat,lon) nor a link."},
            {"https://www.openstreetmap.org/#map=17/45.0/10.0", "Only Google Maps links can be read."},
            {"https://www.google.com/maps/place/Somewhere", "That link names no place."},
        };
        for (String[] a : places) {
            s.line("/blocktown build " + a[0]);
            assertEquals("[Blocktown] " + a[1], Run.said(s), a[0]);
        }
        // A fourth Free build today, then a world the worlds rule leaves out: the world comes first.
        for (int i = 0; i < 3; i++) Run.plugin(s).usage.use();
        s.line("/blocktown build nowhere");
        assertEquals("[Blocktown] No Free builds left today (3 a day). Pro builds without a limit.", Run.said(s));
        s.line("tp 0 -60 0 nether");
        s.line("/blocktown build 65");
        assertEquals("[Blocktown] Blocktown does not build in the world nether.", Run.said(s));
        s.stop();
    }

    @Test
    void proGoesPastTheFreeLimits(@TempDir Path dir) throws Exception {
        Run.config(dir);
        Server s = Run.start(dir);
        // Pro raises the size to 1024 and the scale to 5, and the used Free builds no longer
        // block.
        Run.pro(s);
        for (int i = 0; i < 3; i++) Run.plugin(s).usage.use();
        s.line("/blocktown build 45.0002,10.0008 1025");
        assertEquals("[Blocktown] The size must be from 16 to 1024.", Run.said(s));
        s.line("/blocktown build 45.0002,10.0008 scale 6");
        assertEquals("[Blocktown] The scale must be from 1 to 5.", Run.said(s));
        s.line("/blocktown build 45.0002,10.0008 80 scale 3");
        Run.until(s, "This is a preview", 3000);
        s.stop();
    }

    @Test
    void scansTheWalkingSurfaceUnderPlantsAndTrees(@TempDir Path dir) throws Exception {
        Run.config(dir);
        Server s = Run.start(dir);
        // Columns x = 0..5 at z = 0: flat land, a tree, grass, snow on stone, water, and a hole.
        for (String b : new String[] {"1 -60 0 oak_log", "1 -59 0 oak_leaves[persistent=true]",
                "2 -60 0 short_grass", "3 -60 0 stone", "3 -59 0 snow[layers=1]", "4 -60 0 water",
                "5 -64 0 air", "5 -63 0 air", "5 -62 0 air", "5 -61 0 air"})
            s.line("setblock " + b);
        World w = s.player().getWorld();
        // Scans six columns by one from x = 0, z = 0, matching the columns set up above.
        Terrain.Ground g = Blocktown.scan(w, 0, 0, 6, 1);
        // Ground stays on the grass under the log and the short grass, and on the stone under the
        // snow. The water column counts its water, and a hole through to bedrock has no ground.
        assertArrayEquals(new int[] {-61, -61, -61, -60, -60, Integer.MIN_VALUE}, g.ground);
        // Top counts everything standing: the leaves at -59, the short grass at -60 and the snow
        // at -59.
        assertArrayEquals(new int[] {-61, -59, -60, -59, -60, Integer.MIN_VALUE}, g.top);
        assertArrayEquals(new String[] {"grass_block", "grass_block", "grass_block", "stone", "water", null}, g.cover);
        s.stop();
    }
}
