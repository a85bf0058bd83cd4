/*
 * Writes a small extract (a park, a building relation drawn in two outer ways with a hole, a
 * street and a cafe) to a pmtiles file with PmTiles.write. It then reads the file back through
 * MapFile and checks the element maps that elements(45.0, 10.0, 300) returns. Every test gets its
 * file from written, which puts the JSON and the output in the JUnit temporary directory. The
 * helpers with, points and at pick apart the returned lists of maps. The same read is compared
 * across leafEvery 0 and 1 and across a Disk and an Http source. The last test points the plugin's
 * config at a port where nothing listens, then checks the fallback notice and the build summary.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.MapHost;
import standin.PmTiles;
import standin.Server;

class MapFileTest {
    // The zoom-14 tile edge at lon 9.997559 runs through the park (w1) and the street (w3); the
    // building r2 has its outer ring in two ways.
    private static final String EXTRACT = """
            {"elements":[
             {"type":"way","id":1,"tags":{"leisure":"park"},"geometry":[{"lat":45.0005,"lon":9.9970},
              {"lat":45.0005,"lon":9.9981},{"lat":44.9995,"lon":9.9981},{"lat":44.9995,"lon":9.9970},
              {"lat":45.0005,"lon":9.9970}]},
             {"type":"relation","id":2,"tags":{"type":"multipolygon","building":"yes"},"members":[
              {"type":"way","ref":5,"role":"outer","geometry":[{"lat":45.0020,"lon":10.0010},
               {"lat":45.0020,"lon":10.0020},{"lat":45.0010,"lon":10.0020}]},
              {"type":"way","ref":7,"role":"outer","geometry":[{"lat":45.0020,"lon":10.0010},
               {"lat":45.0010,"lon":10.0010},{"lat":45.0010,"lon":10.0020}]},
              {"type":"way","ref":6,"role":"inner","geometry":[{"lat":45.0017,"lon":10.0013},
               {"lat":45.0017,"lon":10.0017},{"lat":45.0013,"lon":10.0017},{"lat":45.0013,"lon":10.0013},
               {"lat":45.0017,"lon":10.0013}]}]},
             {"type":"way","id":3,"tags":{"highway":"residential"},"geometry":[{"lat":45.0,"lon":9.9960},
              {"lat":45.0,"lon":10.0}]},
             {"type":"node","id":4,"lat":45.0002,"lon":10.0003,"tags":{"amenity":"cafe"}}]}
            """;

    @TempDir
    Path dir;

    /**
     * Both files live in the test's own temporary directory. town.json is rewritten with the same
     * text on each call, while the output name carries leafEvery, so the two files one test writes
     * do not overwrite each other.
     */
    private File written(int leafEvery) throws Exception {
        File json = dir.resolve("town.json").toFile(), out = dir.resolve("town" + leafEvery + ".pmtiles").toFile();
        Files.writeString(json.toPath(), EXTRACT);
        PmTiles.write(json, out, leafEvery);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> with(Map<String, Object> out, String osm) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object o : (List<Object>) out.get("elements")) {
            Map<String, Object> e = (Map<String, Object>) o;
            if (osm.equals(e.get("osm"))) found.add(e);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> points(Map<String, Object> e) {
        return (List<Map<String, Object>>) e.get("geometry");
    }

    /**
     * The cast is to Double, so a coordinate read back as any other Number type fails the test
     * with a ClassCastException.
     */
    private static double at(Map<String, Object> p, String k) {
        return (Double) p.get(k);
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsAreasLinesAndNodesBack() throws Exception {
        Map<String, Object> out = new MapFile(new MapFile.Disk(written(0))).elements(45.0, 10.0, 300);

        // The park comes back as one element whose two pieces fill the whole square.
        List<Map<String, Object>> park = with(out, "w1");
        assertEquals(1, park.size());
        assertEquals(Map.of("leisure", "park"), park.get(0).get("tags"));
        // Shoelace sum over every member ring, which halved gives the area in square degrees. The
        // park spans 0.0011 of longitude (9.9970 to 9.9981) and 0.0010 of latitude, so its pieces
        // must total 0.0011 * 0.0010 within 1%. The absolute value is taken only once at the end,
        // so the pieces' signed areas add up only if they wind the same way.
        double area = 0;
        for (Object m : (List<Object>) park.get(0).get("members")) {
            Map<String, Object> member = (Map<String, Object>) m;
            assertEquals("outer", member.get("role"));
            List<Map<String, Object>> r = points(member);
            for (int i = 0; i + 1 < r.size(); i++) {
                area += at(r.get(i), "lon") * at(r.get(i + 1), "lat") - at(r.get(i + 1), "lon") * at(r.get(i), "lat");
            }
        }
        assertEquals(0.0011 * 0.0010, Math.abs(area / 2), 0.0011 * 0.0010 * 0.01);

        // The outer ring is joined from two ways, and the hole keeps its role whatever way round
        // the extract drew it.
        List<Object> roles = new ArrayList<>();
        for (Object m : (List<Object>) with(out, "r2").get(0).get("members")) {
            roles.add(((Map<String, Object>) m).get("role"));
        }
        // Comparing against the whole list also asserts exactly two members, so ways 5 and 7 may
        // not come back as two separate outer rings.
        assertEquals(List.of("outer", "inner"), roles);

        // The street, cut at the edge: one way per tile, from its start to its end.
        List<Map<String, Object>> street = with(out, "w3");
        assertEquals(2, street.size());
        // Both bounds start past the far end of the longitude range, so the first point sets each.
        // Across both cut pieces they must still reach the street's own ends, 9.9960 and 10.0, so
        // the cut loses neither end.
        double west = 180, east = -180;
        for (Map<String, Object> w : street) {
            for (Map<String, Object> p : points(w)) {
                west = Math.min(west, at(p, "lon"));
                east = Math.max(east, at(p, "lon"));
            }
        }
        assertEquals(9.9960, west, 1e-5);
        assertEquals(10.0, east, 1e-5);

        // get(0) throws if no cafe came back, failing the test before the coordinate checks.
        Map<String, Object> cafe = with(out, "n4").get(0);
        assertEquals("node", cafe.get("type"));
        assertEquals(45.0002, at(cafe, "lat"), 1e-5);
        assertEquals(10.0003, at(cafe, "lon"), 1e-5);
    }

    @Test
    void leafDirectoriesReadTheSame() throws Exception {
        // The maps are compared with equals, so both files must give every element, tag and
        // coordinate alike and in the same list order.
        assertEquals(new MapFile(new MapFile.Disk(written(0))).elements(45.0, 10.0, 300),
                new MapFile(new MapFile.Disk(written(1))).elements(45.0, 10.0, 300));
    }

    @Test
    void readsOverHttpsRanges() throws Exception {
        File file = written(0);
        // Port 0 lets the system pick a free port, which is read back from getAddress. The finally
        // block stops the host even when the comparison fails.
        HttpsServer host = MapHost.start(0, file, dir.toFile());
        try {
            String url = "https://127.0.0.1:" + host.getAddress().getPort() + "/" + file.getName();
            assertEquals(new MapFile(new MapFile.Disk(file)).elements(45.0, 10.0, 300),
                    new MapFile(new MapFile.Http(url, "test", 10)).elements(45.0, 10.0, 300));
        } finally {
            host.stop(0);
        }
    }

    @Test
    void aMapFileHostThatDoesNotAnswerFallsBackToTheMapServers() throws Exception {
        Run.config(dir, "preview: false");
        Path c = dir.resolve("plugins/Blocktown/config.yml");
        int port;
        // A port that was free a moment ago: nothing answers there.
        try (var free = new java.net.ServerSocket(0)) { port = free.getLocalPort(); }
        // This rewrite assumes the generated config holds the line file: "", and swaps it for an
        // https address at the port that no longer answers.
        Files.writeString(c, Files.readString(c).replace("file: \"\"", "file: \"https://127.0.0.1:" + port + "/town.pmtiles\""));
        Server s = Run.start(dir);
        s.line("/blocktown build 45.0002,10.0008 48");
        Run.until(s, "Done:", 3000);
        List<String> told = s.player().messages();
        // The failure notice must be the player's second message, ahead of the build's outcome,
        // and the summary line must match word for word, counts included.
        assertTrue(told.get(1).startsWith("[Blocktown] The map file failed (")
                && told.get(1).endsWith("); asking the map servers instead."), told.get(1));
        assertTrue(told.contains("[Blocktown] Done: 2 buildings, 1 roads, 1 trees, 0 water areas, 1 landmarks; "
                + "0 buildings cut to fit."), told.toString());
        s.stop();
    }
}
