/*
 * Drives the build preview through its three endings: stopping the server unanswered, answering
 * with confirm or cancel, and letting the wait run out. Each test writes a config, starts a server
 * in its own temporary folder and sends the build command. It waits for the preview message and
 * ticks so the shown blocks go out. After stop, it compares two saved files: worlds/world.txt
 * holds what was really placed, and shown-world.txt holds what only the player was sent.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Server;

class PreviewTest {
    /**
     * The one build every test starts from; the round variants append " round" to it.
     */
    private static final String BUILD = "/blocktown build 45.0002,10.0008 48";

    /** Builds with the preview on and ticks until its blocks have gone out. */
    private static Server previewed(Path dir, String... config) throws Exception {
        Run.config(dir, config);
        Server s = Run.start(dir);
        s.line(BUILD);
        // Waits up to 3000 ticks; Run.until also matches messages from earlier in the run.
        Run.until(s, "This is a preview", 3000);
        // Twenty further ticks let the preview blocks reach the player before a test looks at
        // them.
        for (int i = 0; i < 20; i++) s.tick();
        return s;
    }

    /** The lines of the saved world, or of what the player was shown. */
    private static List<String> saved(Path dir, String file) throws Exception {
        return Files.readAllLines(dir.resolve(file));
    }

    @Test
    void showsToThePlayerOnlyUntilStopped(@TempDir Path dir) throws Exception {
        Server s = previewed(dir);
        assertEquals("[Blocktown] This is a preview, shown to you only. Type /blocktown confirm within 300 "
                + "seconds to build it, or /blocktown cancel.", Run.said(s));
        // Both files are read only after stop, so they show what the server held at shutdown with
        // the preview still open.
        s.stop();
        assertTrue(saved(dir, "worlds/world.txt").isEmpty());
        assertTrue(saved(dir, "shown-world.txt").contains("0 -61 20 minecraft:gray_concrete"));
    }

    @Test
    void confirmBuildsWhatWasShownAndSpendsAFreeBuildThen(@TempDir Path dir) throws Exception {
        Server s = previewed(dir);
        Blocktown p = Run.plugin(s);
        // The preview itself spends nothing: three free builds are left before the answer, and two
        // after the confirm.
        assertEquals(3, p.usage.left());
        s.line("/blocktown confirm");
        Run.until(s, "Done:", 3000);
        assertEquals(2, p.usage.left());
        s.line("/blocktown confirm");
        assertEquals("[Blocktown] No build is waiting.", Run.said(s));
        s.stop();
        assertTrue(saved(dir, "worlds/world.txt").contains("0 -61 20 minecraft:gray_concrete"));
        // Once confirmed, the previewed blocks are real, so nothing is left that only the player
        // sees.
        assertTrue(saved(dir, "shown-world.txt").isEmpty());
    }

    @Test
    void cancelAfterAnotherBuildLeavesNothingShown(@TempDir Path dir) throws Exception {
        Server s = previewed(dir);
        // The second build stands elsewhere: the first preview is taken back.
        s.line("tp 100 -60 0");
        s.line(BUILD + " round");
        // Counts the preview messages instead of calling Run.until, which would return at once on
        // the first preview's message.
        s.runUntil(() -> s.player().messages().stream().filter(m -> m.contains("This is a preview")).count() == 2, 3000);
        s.line("/blocktown cancel");
        assertEquals("[Blocktown] Build cancelled.", Run.said(s));
        // A second cancel checks that the first cleared the waiting build instead of leaving it
        // queued.
        s.line("/blocktown cancel");
        assertEquals("[Blocktown] No build is waiting.", Run.said(s));
        // Twenty ticks let the taking back of both previews reach the player before stop.
        for (int i = 0; i < 20; i++) s.tick();
        s.stop();
        assertTrue(saved(dir, "worlds/world.txt").isEmpty());
        assertTrue(saved(dir, "shown-world.txt").isEmpty());
        // Cancelling spends no free build, so three remain as before.
        assertEquals(3, Run.plugin(s).usage.left());
    }

    @Test
    void answeringStraightAfterASmallerPreviewInThePlaceLeavesNothingShown(@TempDir Path dir) throws Exception {
        // Each answer gets its own subfolder, so the two servers never read each other's saved
        // files.
        for (String answer : List.of("cancel", "confirm")) {
            Server s = previewed(dir.resolve(answer));
            // The round town stands in the same square, so the same preview shows it; the
            // square's corners wait to be taken back when the answer comes.
            s.line(BUILD + " round");
            s.runUntil(() -> s.player().messages().stream().filter(m -> m.contains("This is a preview")).count() == 2, 3000);
            s.line("/blocktown " + answer);
            // Ticks so the corners left over from the square preview are taken back before stop.
            for (int i = 0; i < 20; i++) s.tick();
            s.stop();
            // The answer is passed as the failure message, so a failing run names which answer
            // left blocks shown.
            assertTrue(saved(dir.resolve(answer), "shown-world.txt").isEmpty(), answer);
        }
    }

    @Test
    void aPreviewLeftAloneRunsOut(@TempDir Path dir) throws Exception {
        // Shortens the wait from the default 300 seconds, which the first test's message names, to
        // 5.
        Server s = previewed(dir, "confirm-seconds: 5");
        Run.until(s, "waited too long", 120);
        s.line("/blocktown confirm");
        // After the timeout the preview is gone, so confirm finds nothing, and neither file holds
        // any blocks.
        assertEquals("[Blocktown] No build is waiting.", Run.said(s));
        for (int i = 0; i < 20; i++) s.tick();
        s.stop();
        assertTrue(saved(dir, "worlds/world.txt").isEmpty());
        assertTrue(saved(dir, "shown-world.txt").isEmpty());
    }
}
