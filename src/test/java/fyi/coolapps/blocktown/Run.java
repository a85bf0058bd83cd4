/*
 * Sets up each server for the tests. It writes a config.yml in the test's folder that points the
 * map data at a local Overpass server serving stubs/data/town.json. It starts the server with that
 * folder, then reads back the plugin, the player's messages and the world's blocks. The Overpass
 * server is started once and shared by every test in the run. pro swaps the licence's HTTP call
 * for a fixed answer, and must come after the server has started.
 */
package fyi.coolapps.blocktown;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import standin.Overpass;
import standin.Server;

/** The stand-in server with the plugin, in a folder of a test's own, and the Overpass stand-in
 *  with the sample town beside it. */
final class Run {
    /**
     * Null until the first call to overpass(); after that it holds the address every config points
     * at.
     */
    private static String overpass;

    private Run() {}

    /** The Overpass stand-in's address, started once for all tests. */
    static synchronized String overpass() throws IOException {
        // synchronized plus the null check start the server only once, even when tests run in
        // parallel. Port 0 asks for any free port, and the address read back gives the port that
        // was taken.
        if (overpass == null)
            overpass = "http://127.0.0.1:" + Overpass.start(0, new File("stubs/data/town.json")).getAddress().getPort() + "/";
        return overpass;
    }

    /** Writes config.yml: the map data from the Overpass stand-in, then the given lines. */
    static void config(Path dir, String... lines) throws IOException {
        Path c = dir.resolve("plugins/Blocktown/config.yml");
        Files.createDirectories(c.getParent());
        // The given lines follow the map-data block one per line, so a test's settings sit beside
        // it at the top level.
        Files.write(c, ("map-data:\n  file: \"\"\n  servers: [\"" + overpass() + "\"]\n"
                + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the server in the folder; the plugin reads whatever config.yml is there. */
    static Server start(Path dir) throws ReflectiveOperationException {
        return Server.start(dir.toFile(), Run.class.getClassLoader());
    }

    static Blocktown plugin(Server s) { return (Blocktown) s.plugin(); }

    /** The player's last message. */
    static String said(Server s) {
        var m = s.player().messages();
        // An empty list gives "", so tests compare against text instead of failing on an index.
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    /** Ticks until the player is told something containing the text. */
    static void until(Server s, String text, int ticks) {
        // Matches any message received so far, not only new ones; tests that repeat a message
        // count them instead.
        s.runUntil(() -> s.player().messages().stream().anyMatch(m -> m.contains(text)), ticks);
    }

    /** Makes the licence Pro through the test's own answer to a check of a dummy key, once the
     *  start's own check has run. */
    static void pro(Server s) {
        License l = plugin(s).license;
        // Waits up to 100 ticks for the start's own licence check, so that it cannot finish later
        // and overwrite the answer set below.
        s.runUntil(() -> l.lastCheck() != 0, 100);
        l.orgId = "test-org";
        // From here on every licence request gets a 200 with status granted, so the check below
        // makes the licence Pro.
        l.http = (url, json, t) -> new License.Answer(200, "{\"id\":\"a1\",\"license_key\":{\"status\":\"granted\"}}");
        l.check("BTPRO-00000000-0000-0000-0000-000000000000", "test", 5);
    }

    /** The block at a spot of the player's world, as its state text. */
    static String block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getBlockData().getAsString();
    }
}
