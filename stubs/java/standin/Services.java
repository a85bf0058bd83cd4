// Stand-in for what a server owner would have around a real server: starts the stand-in map
// servers (Overpass), the map file host (PMTiles over HTTPS) and the licence server (Polar) on
// loopback ports, points the plugin's config.yml and the licence settings at them, then runs the
// stand-in Bukkit server.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

public final class Services {
    private Services() {}

    /** Arguments: the server folder, the plugin jar, and --no-map-host to leave the map file host off. */
    public static void main(String[] args) throws Exception {
        File run = new File(args[0]), extract = new File("stubs/data/town.json");
        boolean host = !Arrays.asList(args).contains("--no-map-host");
        int overpass = Overpass.start(0, extract).getAddress().getPort();
        int polar = Polar.start(0).getAddress().getPort();
        File pmtiles = new File(run, "town.pmtiles");
        run.mkdirs();
        PmTiles.write(extract, pmtiles, 0);
        int map;
        if (host) map = MapHost.start(0, pmtiles, run).getAddress().getPort();
        // A host that is off still has an address: a port that was free a moment ago.
        else try (ServerSocket free = new ServerSocket(0)) { map = free.getLocalPort(); }
        System.setProperty("blocktown.polarBase", "http://127.0.0.1:" + polar + "/v1/customer-portal/license-keys");
        System.setProperty("blocktown.polarOrg", "stand-in-organization");
        point(new File(run, "plugins/Blocktown/config.yml"), new File(args[1]),
                "http://127.0.0.1:" + overpass + "/api/interpreter",
                "https://127.0.0.1:" + map + "/" + pmtiles.getName());
        Server.main(new String[]{args[0], args[1]});
        // The stand-in hosts' threads would keep the JVM alive after stop.
        System.exit(0);
    }

    /** Writes the map servers and the map file into config.yml, made from the plugin's own when absent. */
    static void point(File config, File jar, String server, String file) throws IOException {
        String text;
        if (config.exists()) text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        else try (ZipFile z = new ZipFile(jar); InputStream in = z.getInputStream(z.getEntry("config.yml"))) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        text = text.replaceFirst("(?m)^  file: .*$", "  file: \"" + file + "\"")
                .replaceFirst("(?m)^  servers:\\R(?: *- .*\\R)+", "  servers:\n    - \"" + server + "\"\n");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
