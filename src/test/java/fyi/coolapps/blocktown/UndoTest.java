/*
 * Checks undo and gradient against the saved world. Each test writes a config, starts a server,
 * builds and then undoes. It compares blocks either through Run.block while the server runs, or
 * through worlds/world.txt, which is read only after stop. Blocks that were there before a build,
 * and what a chest held, must come back exactly. A gradient repaint must place only the cells that
 * change, and must save no undo of its own. With undo turned off, nothing is saved to go back to.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

class UndoTest {
    /**
     * The state text Run.block returns for the chest set in the first test.
     */
    private static final String CHEST = "minecraft:chest[facing=north]";

    @TempDir
    Path dir;

    /**
     * Lines of the saved world; it must be called after s.stop().
     */
    private List<String> saved() throws Exception {
        return Files.readAllLines(dir.resolve("worlds/world.txt"));
    }

    @Test
    void undoPutsTheBuildBackExactly() throws Exception {
        // With the preview off, the build is placed without a confirm, and the high
        // blocks-per-tick lets it finish in few ticks.
        Run.config(dir, "preview: false", "blocks-per-tick: 100000", "credit: sign");
        Server s = Run.start(dir);
        // A chest holding 3 gold ingots where the build will stand, so undo must give back both
        // the block and its contents.
        s.line("setblock 5 -60 5 " + CHEST + " 3 gold_ingot");
        s.line("/blocktown build 45.0002,10.0008 48");
        Run.until(s, "Done:", 2000);
        assertNotEquals(CHEST, Run.block(5, -60, 5));
        // The build records one zone, and undo must remove it again.
        assertEquals(1, Run.plugin(s).zones().all().size());
        // The credit sign at the town's corner goes with the rest.
        Zones.Zone z = Run.plugin(s).zones().all().get(0);
        // For a square town the credit sign sits at the zone's first corner (x0, z0) at ground
        // height.
        assertTrue(Run.block(z.x0, -60, z.z0).startsWith("minecraft:oak_sign"));

        s.line("/blocktown undo");
        Run.until(s, Messages.get("undo.done"), 2000);
        assertTrue(Run.plugin(s).zones().all().isEmpty());
        // Only one build was saved, so a second undo has nothing left.
        s.line("/blocktown undo");
        assertTrue(Run.said(s).endsWith(Messages.get("undo.nothing")));

        // A round town's sign stands inside its circle, where the build stands, and goes with it.
        s.line("/blocktown build 45.0003,10.0004 32 round");
        // Waits for a second "Done:", since the first build's message is still in the list.
        s.runUntil(() -> s.player().messages().stream().filter(m -> m.contains("Done:")).count() == 2, 2000);
        z = Run.plugin(s).zones().all().get(0);
        // Half the zone's width: for x0 = 0 and x1 = 31 the width is 32, giving r = 16 and a
        // centre at x0 + 16.
        double r = (z.x1 - z.x0 + 1) / 2.0;
        int signs = 0;
        for (int x = z.x0; x <= z.x1; x++) for (int j = z.z0; j <= z.z1; j++)
            if (Run.block(x, -60, j).startsWith("minecraft:oak_sign")) {
                signs++;
                // Measures from the middle of each block (x + 0.5) to the circle's centre, so a
                // sign in the square's corners outside the circle fails.
                assertTrue(Math.hypot(x + 0.5 - z.x0 - r, j + 0.5 - z.z0 - r) <= r, x + " " + j);
            }
        assertEquals(1, signs);
        s.line("/blocktown undo");
        // Needs an exact match counted twice, because the first undo's message is already in the
        // list.
        s.runUntil(() -> s.player().messages().stream().filter(m -> m.equals("[Blocktown] " + Messages.get("undo.done"))).count() == 2, 2000);
        s.stop();
        // Flat land again, and the chest with what it held.
        assertEquals(List.of("5 -60 5 " + CHEST + " | 3 gold_ingot"), saved());
    }

    @Test
    void undoWhileABuildIsPlacedStopsItAndPutsAllBack() throws Exception {
        // 100 blocks a tick slows the build, so the undo lands while it is still being placed.
        Run.config(dir, "preview: false", "blocks-per-tick: 100");
        Server s = Run.start(dir);
        s.line("/blocktown build 45.0002,10.0008 48");
        Run.until(s, "Building: 75%", 20000);
        s.line("/blocktown undo");
        Run.until(s, Messages.get("undo.done"), 20000);
        // Lets the last of the undo's blocks go out before stop writes the world.
        for (int i = 0; i < 20; i++) s.tick();
        s.stop();
        assertTrue(saved().isEmpty());
    }

    @Test
    void undoWithNothingSavedSaysSo() throws Exception {
        // With undo off no build is saved, and gradient likewise has nothing to work from until a
        // build stands.
        Run.config(dir, "preview: false", "undo: false");
        Server s = Run.start(dir);
        s.line("/blocktown undo");
        assertTrue(Run.said(s).endsWith(Messages.get("undo.nothing")));
        s.line("/blocktown gradient");
        assertTrue(Run.said(s).endsWith(Messages.get("gradient.nothing")));

        s.line("/blocktown build 45.0,10.0 48");
        Run.until(s, "Done:", 2000);
        s.line("/blocktown undo");
        // The build finished, but with undo off nothing was saved for it.
        assertTrue(Run.said(s).endsWith(Messages.get("undo.nothing")));
        // Nothing saved, but the build stands: a Free build repaints to the same blocks.
        s.line("/blocktown gradient");
        Run.until(s, Messages.get("gradient.same"), 200);
        s.stop();
        // The build is still in the world, which undo would otherwise have emptied.
        assertFalse(saved().isEmpty());
    }

    /** The blocks around the spot, by place. */
    private static Map<String, String> around() {
        Map<String, String> m = new HashMap<>();
        // 129 by 129 columns with heights -64 to 15 give 129 × 129 × 80 = 1,331,280 block reads
        // around the origin.
        for (int x = -64; x <= 64; x++) for (int z = -64; z <= 64; z++) for (int y = -64; y < 16; y++)
            m.put(x + " " + y + " " + z, Run.block(x, y, z));
        return m;
    }

    @Test
    void gradientRepaintsOnlyTheCellsThatDiffer() throws Exception {
        Run.config(dir, "preview: false", "blocks-per-tick: 100000");
        Server s = Run.start(dir);
        // Gradient is tested under a Pro licence, where the repaint differs from the build; a Free
        // build repaints to the same blocks.
        Run.pro(s);
        s.line("/blocktown build 45.0,10.0 64");
        Run.until(s, "Done:", 2000);
        Map<String, String> was = around();

        s.line("/blocktown gradient");
        Run.until(s, "Repainted:", 2000);
        // Strips every non-digit from the last message, so the block count must be the only number
        // in it.
        long placed = Long.parseLong(Run.said(s).replaceAll("\\D", ""));
        Map<String, String> now = around();
        long changed = was.keySet().stream().filter(k -> !was.get(k).equals(now.get(k))).count();
        assertTrue(placed > 0);
        // Equality holds only if every repainted block falls inside the box read by around() and
        // each one changed what was there.
        assertEquals(changed, placed);

        // The repaint saved nothing: undo goes back to the land before the build.
        s.line("/blocktown undo");
        Run.until(s, Messages.get("undo.done"), 2000);
        s.stop();
        assertEquals(List.of(), saved());
    }
}
