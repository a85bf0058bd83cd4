/*
 * Checks what the plugin does when it starts. It writes the bundled config.yml into an empty
 * folder. It rewrites an old worlds list in place and reads both the inline and the line-per-item
 * forms. It puts players in adventure mode inside a zone and its margin, and gives their old mode
 * back even after a crash. It cancels natural spawns in a zone and its border. Zones come from a
 * zones.txt written before start, and each test restarts the server to read a changed config.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.CreatureSpawnEvent.SpawnReason;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Alex;
import standin.Server;

class StartTest {
    /**
     * JUnit gives every test method a fresh folder, so configs and zone files never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    private Path file(String name) { return dir.resolve("plugins/Blocktown/" + name); }

    @Test
    void enablingWritesTheConfigAndMigratesAnOldWorldsListInPlace() throws Exception {
        // The "fresh" subfolder has no config.yml, so the plugin must write its own.
        Server s = Run.start(dir.resolve("fresh"));
        s.line("/blocktown");
        s.stop();
        assertTrue(Run.said(s).startsWith("[Blocktown] Usage: /blocktown build"));
        // The written file must match the bundled resource byte for byte, comments included.
        try (InputStream in = Blocktown.class.getResourceAsStream("/config.yml")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(dir.resolve("fresh/plugins/Blocktown/config.yml")));
        }

        Run.config(dir, "# where I build", "worlds: [world, \"labor*\"]", "border: 2");
        // Saved before start, so the check below can show that only the worlds line changed and
        // every other line kept its place.
        String old = Files.readString(file("config.yml"));
        s = Run.start(dir);
        Settings set = Run.plugin(s).settings;
        s.stop();
        // The inline list becomes the plugin's comment block followed by a mode/list mapping with
        // quoted items, and nothing else in the file moves.
        assertEquals(old.replace("worlds: [world, \"labor*\"]", String.join("\n", Blocktown.WORLDS_COMMENT)
                + "\nworlds:\n  mode: only\n  list: [\"world\", \"labor*\"]"), Files.readString(file("config.yml")));
        // The pattern "labor*" matches "LABOR-7", so case is ignored, while "world" has no
        // wildcard and so does not take in world_nether.
        assertTrue(set.worldAllowed("LABOR-7"));
        assertFalse(set.worldAllowed("world_nether"));
        assertEquals(2, set.border);

        // A list written a line an item, with a comment between its items.
        Run.config(dir, "worlds:", "  - world", "  # the lab", "  - \"labor*\"", "border: 2");
        // The first start migrates this form and the second reads the migrated file, so the checks
        // cover the rewritten text, not just the original.
        Run.start(dir).stop();
        s = Run.start(dir);
        set = Run.plugin(s).settings;
        s.stop();
        assertEquals(2, set.border);
        assertTrue(set.worldAllowed("labor-7") && !set.worldAllowed("world_nether"));
    }

    @Test
    void zonesPutPlayersInAdventureAndGiveTheirModeBackOverARestart() throws Exception {
        Run.config(dir, "adventure-zones:", "  margin: 2");
        // A 16 by 16 zone from 100 to 115 on both axes.
        Files.writeString(file("zones.txt"), "world 100 100 115 115\n");
        Server s = Run.start(dir);
        Alex a = s.player();
        a.setGameMode(GameMode.CREATIVE);
        // x 117 is 115 plus the margin of 2, the last column that still counts as in the zone.
        s.line("tp 117 -60 100");
        Run.until(s, "adventure mode until you leave", 40);
        assertEquals(GameMode.ADVENTURE, a.getGameMode());
        // What a crash leaves: the player's real mode on disk, and no onDisable to give it back.
        byte[] modes = Files.readAllBytes(file("modes.properties"));
        s.stop();
        assertEquals(GameMode.CREATIVE, a.getGameMode());
        // Putting the copy back after stop makes the next start find what a crash would have left.
        Files.write(file("modes.properties"), modes);

        s = Run.start(dir);
        a = s.player();
        a.setGameMode(GameMode.ADVENTURE);
        s.line("tp 110 -60 110");
        for (int i = 0; i < 25; i++) s.tick();
        // Entering with adventure already set sends no message.
        assertTrue(a.messages().isEmpty());
        // x 118 is one past the margin, so the mode saved before the restart comes back.
        s.line("tp 118 -60 110");
        Run.until(s, "back to creative mode", 40);
        assertEquals(GameMode.CREATIVE, a.getGameMode());
        s.line("tp 110 -60 110");
        Run.until(s, "adventure mode until you leave", 40);
        s.line("perm blocktown.zone.bypass on");
        Run.until(s, "You may build in towns: back to creative mode", 40);
        // Cleared so the next 25 ticks can show that the bypass message is not sent again.
        a.messages().clear();
        for (int i = 0; i < 25; i++) s.tick();
        s.stop();
        // Stop gives creative back, since the bypass already set it.
        assertEquals(GameMode.CREATIVE, a.getGameMode());
        assertTrue(a.messages().isEmpty());
    }

    @Test
    void mobsSpawningByThemselvesAreCancelledInTownsAndTheirBorderUnlessAllowed() throws Exception {
        Run.config(dir, "border: 4");
        Files.writeString(file("zones.txt"), "world 100 100 115 115\n");
        Server s = Run.start(dir);
        // With border 4 the zone 100 to 115 reaches 96 to 119 on each axis, so (119, 96) is its
        // farthest corner and is cancelled.
        assertTrue(spawn(s, "world", 119, 96, SpawnReason.NATURAL));
        // x 120 is one past the border, so the spawn goes ahead.
        assertFalse(spawn(s, "world", 120, 110, SpawnReason.NATURAL));
        // A spawner egg is not a spawn by itself, so it goes ahead even in the middle of the zone.
        assertFalse(spawn(s, "world", 110, 110, SpawnReason.SPAWNER_EGG));
        // The zone line names world "world", so the same spot in "other" is not covered.
        assertFalse(spawn(s, "other", 110, 110, SpawnReason.NATURAL));
        s.stop();
        // Run.config rewrites the whole file, so this start has mob-spawns set and no border.
        Run.config(dir, "mob-spawns: true");
        s = Run.start(dir);
        assertFalse(spawn(s, "world", 110, 110, SpawnReason.NATURAL));
        s.stop();
    }

    /** Whether a creature spawning there was cancelled. */
    private static boolean spawn(Server s, String world, int x, int z, SpawnReason why) {
        CreatureSpawnEvent e = new CreatureSpawnEvent(new Location(Bukkit.getWorld(world), x, -60, z), why);
        // Runs the plugin's listeners on the event; the result is whatever cancel flag they left
        // on it.
        s.callEvent(e);
        return e.isCancelled();
    }
}
