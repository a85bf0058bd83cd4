/*
 * Tests how a license key is kept in the config and in a copy in the licence folder, how a
 * server's refusal keeps Free, how deactivation sends the activation id and clears both copies,
 * and how a saved Pro verdict lasts a restart only within License.GRACE. The pro helper swaps
 * License.http for a function that always grants, so check gives Pro without a network.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Polar;
import standin.Server;

class LicenseTest {
    /** Well formed, and no key of anyone's: only a test's own answer makes it Pro. */
    private static final String KEY = "BTPRO-0000ABCD-0000-0000-0000-000000000000";

    @TempDir
    Path dir;

    private Path file(String name) { return dir.resolve(name); }

    private String config() throws IOException { return Files.readString(file("plugins/Blocktown/config.yml")); }

    /** Runs a console line and ticks until the console is told something holding the text. */
    private static String console(Server s, String line, String text) {
        // The list is cleared first so the wait and the returned text see only this command's
        // replies.
        List<String> m = s.getConsoleSender().messages();
        m.clear();
        s.line(line);
        s.runUntil(() -> m.stream().anyMatch(x -> x.contains(text)), 200);
        return String.join("\n", m);
    }

    /** Pro through the test's own answer to the check the test makes itself. */
    private static List<String> pro(License l) {
        List<String> asked = new ArrayList<>();
        l.orgId = "test-organization";
        l.http = (url, json, timeout) -> {
            // Records the last path segment of each request with its body. The fixed "act-1"
            // answer is the activation id that deactivation must send later.
            asked.add(url.substring(url.lastIndexOf('/')) + " " + json);
            return new License.Answer(200, "{\"id\":\"act-1\",\"license_key\":{\"status\":\"granted\"}}");
        };
        assertEquals("License checked: Pro.", l.check(KEY, "a test", 5));
        return asked;
    }

    @Test
    void aKeyIsKeptInConfigAndCopyAndTheRefusalKeepsFree() throws Exception {
        HttpServer polar = Polar.start(0);
        // A local server on a free port stands in for the license server; the properties point
        // License at it and are cleared in finally so they do not reach other tests.
        System.setProperty("blocktown.polarBase", "http://127.0.0.1:" + polar.getAddress().getPort() + "/v1");
        System.setProperty("blocktown.polarOrg", "stand-in-organization");
        try {
            Run.config(dir);
            Server s = Run.start(dir);
            License l = Run.plugin(s).license;
            // Waits for the check made at start before typing commands.
            s.runUntil(() -> l.lastCheck() > 0, 200);
            s.line("/blocktown license " + KEY);
            // The player lacks the permission; the same command works from the console.
            assertEquals("[Blocktown] You may not do that.", Run.said(s));
            console(s, "blocktown license", "License: Free. No license key: Free. Key: none.");
            console(s, "blocktown license BTPRO-nonsense", "That is not a license key");
            // The lower-case key passes the format check and reaches the server under the bt
            // alias; the server's refusal leaves Free.
            console(s, "bt license " + KEY.toLowerCase(), "The license server refused the key: License key not found");
            assertFalse(l.pro());
            // Only the key's last four characters are shown.
            assertTrue(console(s, "blocktown license", "License: Free.").contains("Key: BTPRO-…0000."));
            s.stop();
            assertTrue(config().contains(KEY));
            assertEquals(KEY, LicenseFolder.savedKey(file(".coolapps/Blocktown").toFile()));

            // The plugin's folder is reset: the key comes back from the licence folder.
            Files.delete(file("plugins/Blocktown/config.yml"));
            s = Run.start(dir);
            assertEquals(KEY, Run.plugin(s).settings.licenseKey);
            s.stop();
            assertTrue(config().contains(KEY));
        } finally {
            System.clearProperty("blocktown.polarBase");
            System.clearProperty("blocktown.polarOrg");
            polar.stop(0);
        }
    }

    @Test
    void deactivationFreesTheActivationAndEmptiesConfigAndCopy() throws Exception {
        Run.config(dir, "license:", "  key: " + KEY);
        Server s = Run.start(dir);
        License l = Run.plugin(s).license;
        s.runUntil(() -> l.lastCheck() > 0, 200);
        List<String> asked = pro(l);
        LicenseFolder.saveKey(file(".coolapps/Blocktown").toFile(), KEY, "config.yml");
        String told = console(s, "blocktown license deactivate", "[Blocktown]");
        s.stop();
        // Two requests: the check in pro, then the deactivation.
        assertEquals(2, asked.size());
        assertTrue(asked.get(1).startsWith("/deactivate ") && asked.get(1).contains("\"activation_id\":\"act-1\""));
        assertEquals("[Blocktown] No license key: Free.", told);
        assertFalse(l.pro());
        assertTrue(config().contains("key: ''"));
        assertEquals("", LicenseFolder.savedKey(file(".coolapps/Blocktown").toFile()));
        assertFalse(Files.exists(file(".coolapps/Blocktown/license.properties")));
    }

    @Test
    void aSavedProVerdictInItsGracePeriodSurvivesARestart() throws Exception {
        Run.config(dir, "license:", "  key: " + KEY);
        Server s = Run.start(dir);
        pro(Run.plugin(s).license);
        s.stop();

        s = Run.start(dir);
        License l = Run.plugin(s).license;
        assertTrue(l.pro());
        // The check at start cannot reach the licence server: Pro stays inside its grace period.
        l.orgId = "test-organization";
        // Every request now throws, standing in for a server that cannot be reached.
        l.http = (url, json, timeout) -> { throw new IOException("offline"); };
        s.runUntil(() -> l.why().contains("Pro stays until"), 200);
        console(s, "blocktown license", "License: Pro. Could not reach the license server: offline Pro stays until");
        s.stop();
        assertTrue(l.pro());

        // Seven days after the last valid answer, the saved verdict counts no more.
        Path saved = file(".coolapps/Blocktown/license.properties");
        // Moves the last valid answer exactly GRACE into the past, so on the next start the saved
        // verdict has run out.
        Files.writeString(saved, Files.readString(saved).replaceAll("last-valid=\\d+",
                "last-valid=" + (System.currentTimeMillis() - License.GRACE)));
        s = Run.start(dir);
        assertFalse(Run.plugin(s).license.pro());
        s.stop();
    }
}
