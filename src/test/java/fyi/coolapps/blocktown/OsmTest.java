/*
 * Builds a small test town either as Overpass JSON or in the MapFile shape, parses it with
 * Osm.parse around lat 45, lon 10, and checks the features and the blocks Generator.generate makes
 * from them. town turns the compact TOWN lines into element maps; points turns offsets into
 * lat/lon maps and ring turns them into expected block coordinates. get and summary pick features
 * by id and print them as id, k and t. Tests that change Landmarks.library reset it to an empty
 * map in finally, because every later parse reads that library.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class OsmTest {
    /** Metres per 1e-5 degree at lat 45, east and north. */
    private static final double X = 0.78715127, Z = 1.10574;

    // id tags | lat lon pairs in 1e-5 degrees from 45, 10 | "i" marks an inner ring
    private static final String[] TOWN = {
        "n1 natural=tree | 15 -20",
        "n2 natural=tree | 15 -10",
        "w3 natural=tree_row | 22 -22 22 -8",
        "r4 leisure=park | 25 -25 25 -15 5 -15 5 -25 25 -25 | 25 -15 25 -5 5 -5 5 -15 25 -15",
        "w5 highway=residential sidewalk=both | 0 -45 0 0 0 45",
        "w6 highway=footway | 25 -30 3 -30",
        "w7 railway=rail | -22 -45 -22 45",
        "w8 waterway=river | -15 -45 -15 0 -15 45",
        "w9 natural=water | -6 20 -6 30 -9 30 -9 20 -6 20",
        "w10 leisure=pitch | -5 -35 -5 -10 -9 -10 -9 -35 -5 -35",
        "w11 building=house building:levels=2 | 22 10 22 20 14 20 14 10 22 10",
        "w12 building=yes | 22 25 22 38 14 38 14 25 22 25",
        "w13 building:part=yes height=15 roof:shape=gabled roof:height=4 | 22 25 22 31 14 31 14 25 22 25",
        "r14 building=apartments height=12 | 12 8 12 38 6 38 6 8 12 8 | i 10 18 10 28 8 28 8 18 10 18",
    };

    /**
     * The place as Overpass gives it (numeric ids, outer rings in two member ways, inner ring
     * first) or as MapFile does ("osm" ids, closed rings, lines cut at a point, numbers as "2.0").
     */
    private static Map<String, Object> town(boolean overpass, String... lines) {
        List<Object> els = new ArrayList<>();
        for (String line : lines) {
            String[] g = line.split(" \\| "), head = g[0].split(" ");
            Map<String, Object> tags = new HashMap<>(), e = new HashMap<>();
            for (int i = 1; i < head.length; i++) {
                String[] kv = head[i].split("=");
                // In the MapFile shape a whole-number value gains ".0", so building:levels=2
                // arrives as "2.0"; parse must read both forms alike.
                tags.put(kv[0], overpass || !kv[1].matches("\\d+") ? kv[1] : kv[1] + ".0");
            }
            char k = head[0].charAt(0);
            e.put("type", k == 'n' ? "node" : k == 'w' ? "way" : "relation");
            e.put("tags", tags);
            // Overpass gives a numeric id and MapFile an "osm" string such as "w5"; parse must
            // make the same f.id from either.
            if (overpass) e.put("id", Long.parseLong(head[0].substring(1))); else e.put("osm", head[0]);
            List<Map<String, Object>> p = points(g[1]);
            // A node's single point becomes the node's own lat and lon fields.
            if (k == 'n') e.putAll(p.get(0));
            else if (k == 'w' && (overpass || p.size() < 3 || p.get(0).equals(p.get(p.size() - 1)))) e.put("geometry", p);
            else if (k == 'w') {
                // The copy is taken before geometry is set, so both halves keep the same id, type
                // and tags map.
                Map<String, Object> half = new HashMap<>(e);
                half.put("geometry", p.subList(0, 2));
                els.add(half);
                e.put("geometry", p.subList(1, 3));
            } else {
                // Overpass inner rings are inserted at index 0, ahead of the outers, while the
                // MapFile shape appends every ring in order.
                List<Object> members = new ArrayList<>();
                for (int i = 1; i < g.length; i++) {
                    boolean inner = g[i].startsWith("i ");
                    List<Map<String, Object>> r = points(g[i].replace("i ", ""));
                    // An Overpass outer ring is split at its middle point h into two member ways,
                    // the second one reversed. parse must therefore join ways whose ends meet and
                    // turn one of them round. For r14's five points h = 2, giving points 0 to 2
                    // and points 4 to 2.
                    if (overpass && !inner) {
                        int h = r.size() / 2;
                        List<Map<String, Object>> back = new ArrayList<>(r.subList(h, r.size()));
                        Collections.reverse(back);
                        members.add(Map.of("type", "way", "ref", 100 + i, "role", "outer", "geometry", r.subList(0, h + 1)));
                        members.add(Map.of("type", "way", "ref", 200 + i, "role", "outer", "geometry", back));
                    } else members.add(overpass ? 0 : members.size(), Map.of("type", "way", "role", inner ? "inner" : "outer", "geometry", r));
                }
                e.put("members", members);
            }
            els.add(e);
        }
        return Map.of("elements", els);
    }

    private static List<Map<String, Object>> points(String s) {
        String[] v = s.split(" ");
        List<Map<String, Object>> r = new ArrayList<>();
        // Offsets count 1e-5 degrees, so "15 -20" is lat 45.00015, lon 9.9998.
        for (int i = 0; i < v.length; i += 2)
            r.add(Map.of("lat", 45 + Integer.parseInt(v[i]) * 1e-5, "lon", 10 + Integer.parseInt(v[i + 1]) * 1e-5));
        return r;
    }

    /** The Overpass text, read as the plugin reads it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> overpass() {
        // The map is written to JSON text with Gson and read back through Json.parse, so parse
        // sees numbers as Json.parse makes them, not as the Long and Double values built in town.
        return (Map<String, Object>) Json.parse(new Gson().toJson(town(true, TOWN)));
    }

    /** Expected block coordinates of lat lon offsets. */
    private static double[] ring(int s, String pts) {
        // Each pair is swapped into x and z: the lon offset times X gives x east, and the lat
        // offset times Z, negated, gives z, with north at -z. Both are scaled by s. For "22 -22"
        // at s = 1 that gives x ≈ -17.32 and z ≈ -24.33.
        String[] v = pts.split(" ");
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i += 2) {
            r[i] = Integer.parseInt(v[i + 1]) * X * s;
            r[i + 1] = -Integer.parseInt(v[i]) * Z * s;
        }
        return r;
    }

    private static Osm.Feature get(List<Osm.Feature> fs, String id) {
        // orElseThrow fails the test when no feature has the id.
        return fs.stream().filter(f -> id.equals(f.id)).findFirst().orElseThrow();
    }

    private static String summary(List<Osm.Feature> fs) {
        // Each feature prints as id, k and t run together, such as "w5Lroad", and features are
        // separated by spaces.
        return fs.stream().map(f -> f.id + f.k + f.t).collect(Collectors.joining(" "));
    }

    private static Generator.Box generate(List<Osm.Feature> fs, boolean detail) {
        Generator.Options o = new Generator.Options();
        o.detail = detail;
        return Generator.generate(fs, 0, 0, 64, o);
    }

    @Test
    void overpassFeaturesLandInBlocksAtEachScale() {
        for (int s = 1; s <= 2; s++) {
            List<Osm.Feature> fs = Osm.parse(overpass(), 45, 10, s, false);
            // The order follows TOWN. w13 keeps type yes although it is a building:part, and r14
            // is one feature although its outer ring came as two ways.
            assertEquals("n1T n2T w3R r4Agreen w5Lroad w6Lfoot w7Lrail w8Lwater w9Awater w10Apitch"
                + " w11Bhouse w12Byes w13Byes r14Bapartments", summary(fs));
            assertArrayEquals(ring(s, "15 -20"), get(fs, "n1").p, 1e-3);
            assertArrayEquals(ring(s, "22 -22 22 -8"), get(fs, "w3").line, 1e-3);
            // r4's second square stays a ring of its own, at index 1.
            assertArrayEquals(ring(s, "25 -15 25 -5 5 -5 5 -15 25 -15"), get(fs, "r4").rings.get(1), 1e-3);
            // joined from two member ways, the outer ring ahead of the inner one listed first
            List<double[]> r14 = get(fs, "r14").rings;
            assertArrayEquals(ring(s, "12 8 12 38 6 38 6 8 12 8"), r14.get(0), 1e-3);
            assertArrayEquals(ring(s, "10 18 10 28 8 28 8 18 10 18"), r14.get(1), 1e-3);
            Osm.Feature street = get(fs, "w5"), path = get(fs, "w6"), part = get(fs, "w13");
            assertArrayEquals(ring(s, "0 -45 0 0 0 45"), street.line, 1e-3);
            // The values 6, 2 and 10 grow with s, and so do part's 15 and 4 from height=15 and
            // roof:height=4. w11 keeps 2 from building:levels=2 and has 0 with no height tag.
            assertEquals(List.of(6 * s, true, 2 * s, false, 10 * s), List.of(street.w, street.sidewalk, path.w, path.sidewalk, get(fs, "w8").w));
            assertEquals(List.of(true, 15L * s, "gabled", 4.0 * s, false, 2L, 0L), List.of(part.part, part.h, part.roof, part.roofH,
                get(fs, "w11").part, get(fs, "w11").lv, get(fs, "w11").h));
        }
    }

    @Test
    void mapFileShapeGivesTheSameTown() {
        List<Osm.Feature> a = Osm.parse(overpass(), 45, 10, 1, false), b = Osm.parse(town(false, TOWN), 45, 10, 1, false);
        // The summaries are compared as sets, which also folds the two halves of w5 and w8 into
        // one entry each. The palette and block arrays must then match exactly, so the cut halves
        // must build the same blocks as the whole lines.
        assertEquals(new TreeSet<>(List.of(summary(a).split(" "))), new TreeSet<>(List.of(summary(b).split(" "))));
        Generator.Box x = generate(a, false), y = generate(b, false);
        assertArrayEquals(x.palette, y.palette);
        assertArrayEquals(x.blocks, y.blocks);
    }

    @Test
    void generatedTownMatchesItsFeatures() {
        List<Osm.Feature> fs = Osm.parse(overpass(), 45, 10, 1, false);
        for (boolean detail : new boolean[] { false, true }) {
            Generator.Box b = generate(fs, detail);
            assertEquals(List.of(3, 1, 1), List.of(b.buildings, b.roads, b.water));
            List<Long> trees = new ArrayList<>();
            // treeAt holds cells packed by Generator.pack. For w3 only the line's first point, its
            // first two numbers, is checked.
            for (long t : b.treeAt) trees.add(t);
            for (double[] p : List.of(get(fs, "n1").p, get(fs, "n2").p, get(fs, "w3").line))
                assertTrue(trees.contains(Generator.pack((int) Math.floor(p[0]), (int) Math.floor(p[1]))));
            // The street w5 runs along lat 45, so x from -30 to 30 and z from -2 to 1 must be
            // gray_concrete at y 3. b.at takes cells relative to the box, hence the subtraction of
            // x0 and z0.
            for (int x = -30; x <= 30; x++)
                for (int z = -2; z < 2; z++) assertEquals("gray_concrete", b.at(x - b.x0, 3, z - b.z0));
            // r14's west wall, 12 tall
            for (int y = 4; y <= 15; y++) assertNotEquals("air", b.at(6 - b.x0, y, -10 - b.z0));
            // Checked only without detail: with r14's wall 12 tall and ending at y 15, nothing may
            // stand at y 17.
            if (!detail) assertEquals("air", b.at(6 - b.x0, 17, -10 - b.z0));
        }
    }

    @Test
    void aFrontDoorOpensOntoFloorNotOntoStairsOrAltar() {
        // Two places: a house south of a street, and a chapel with the street just north of it.
        // Each must have exactly one lower door half at y 4 that faces out of w2's ring.
        for (String[] place : new String[][] {
                {"w1 highway=residential sidewalk=both | -16 -40 -16 40", "w2 building=house building:levels=2 | -5 0 -5 13 -13 13 -13 0 -5 0"},
                {"w1 highway=residential sidewalk=both | 1 -40 1 40", "w2 building=chapel | -3 -6 -3 6 -12 6 -12 -6 -3 -6"}}) {
            List<Osm.Feature> fs = Osm.parse(town(true, place), 45, 10, 1, false);
            Generator.Box b = generate(fs, true);
            int doors = 0;
            for (int x = 0; x < b.W; x++) for (int z = 0; z < b.L; z++) {
                String s = b.at(x, 4, z);
                if (!s.contains("_door[") || !s.contains("half=lower")) continue;
                // The facing value is pulled from the block state; dx and dz then step one cell
                // the way the door faces, east +x and south +z.
                String f = s.replaceAll(".*facing=([a-z]+).*", "$1");
                int dx = f.equals("east") ? 1 : f.equals("west") ? -1 : 0, dz = f.equals("south") ? 1 : f.equals("north") ? -1 : 0;
                // A door whose facing cell is inside the ring is an inner door and is skipped.
                // Adding 0.5 tests the cell's centre.
                if (Generator.inside(get(fs, "w2").rings.get(0), b.x0 + x + dx + 0.5, b.z0 + z + dz + 0.5)) continue;
                doors++;
                // The cell straight in from the front door is free, and no flight starts behind it.
                for (int y = 4; y <= 5; y++) {
                    assertEquals("air", b.at(x - dx, y, z - dz), place[1]);
                    assertFalse(b.at(x - 2 * dx, y, z - 2 * dz).matches(".*(stairs|planks).*"), place[1]);
                }
            }
            assertEquals(1, doors, place[1]);
        }
    }

    @Test
    void landmarkPiecesOnlyWithMonuments() {
        Landmarks.Model m = Landmarks.of("@town-needle");
        // Without the last flag parse gives no 'M' feature at all.
        assertTrue(Osm.parse(overpass(), 45, 10, 1, false).stream().noneMatch(f -> f.k == 'M'));
        List<Osm.Feature> fs = Osm.parse(overpass(), 45, 10, 2, true);
        for (int i = 0; i < m.parts.size(); i++) {
            Osm.Feature f = get(fs, "@town-needle#" + i);
            assertEquals('M', f.k);
            assertSame(m.parts.get(i), f.spec);
            assertEquals(m.parts.get(i).get("shape"), f.t);
            // At scale 2 each piece's centre is the model's at point in blocks: (lon - 10) * 1e5 *
            // X * 2 east and (45 - lat) * 1e5 * Z * 2 south.
            assertArrayEquals(new double[] { (m.at[1] - 10) * 1e5 * X * 2, (45 - m.at[0]) * 1e5 * Z * 2 }, f.centre, 1e-3);
            // the outline covers the part where it stands
            Map<String, Object> p = f.spec;
            // The part's dx and dz offsets are doubled for scale 2 and added to the centre; that
            // point must fall inside the outline.
            assertTrue(Generator.inside(f.outline.get(0), f.centre[0] + 2 * ((Number) p.getOrDefault("dx", 0)).doubleValue(),
                f.centre[1] + 2 * ((Number) p.getOrDefault("dz", 0)).doubleValue()));
        }
        Generator.Box b = generate(Osm.parse(overpass(), 45, 10, 1, true), false);
        // At scale 1 every part counts as one landmark, and the model's name and credit are each
        // recorded once.
        assertEquals(m.parts.size(), b.landmarks);
        assertEquals(Set.of(m.name), b.places);
        assertEquals(Set.of(m.name + ": " + m.credit), b.credits);
    }

    @Test
    void elementLandmarkStandsOnItsElementAndHidesIt() {
        // The library maps element w11 to a landmark that replaces it, sets height 20, adds a red
        // pedestal and places one voxel part.
        Landmarks.library(Map.of("w11", Map.of("name", "House", "replace", true, "tags", Map.of("height", "20"), "pedestal", Map.of("colour", "red"),
            "parts", List.of(Map.of("shape", "voxels", "file", "town-fountain.json")))));
        try {
            List<Osm.Feature> fs = Osm.parse(overpass(), 45, 10, 1, true);
            Osm.Feature house = get(fs, "w11"), piece = get(fs, "w11#0"), base = get(fs, "w11#pedestal");
            assertEquals(20, house.h);
            // The house's ring list itself, not a copy, serves as the piece's outline and hides
            // and as the pedestal's rings.
            assertSame(house.rings, piece.outline);
            assertSame(house.rings, piece.hides);
            assertSame(house.rings, base.rings);
            assertArrayEquals(Osm.centroid(house.rings), piece.centre);
            Generator.Box b = generate(fs, false);
            // With replace set the generator builds the pedestal and leaves the house out.
            assertTrue(b.built.contains(base));
            assertFalse(b.built.contains(house));
        } finally {
            Landmarks.library(Map.of());
        }
    }

    @Test
    void aStandsTierNamingNoBlockStillBuilds() {
        // Stands around the pitch w10, its tier naming neither a block nor a front.
        Landmarks.library(Map.of("@ground", Map.of("name", "Ground", "at", List.of(44.99993, 9.999775),
            "parts", List.of(Map.of("shape", "stands", "pitch", "w10", "side", 30, "tiers", List.of(Map.of("from", 0, "to", 4)))))));
        try {
            List<Osm.Feature> fs = Osm.parse(overpass(), 45, 10, 1, true);
            // In detail the front's colour is looked up by its block's name.
            assertEquals(4, generate(fs, true).landmarks);
            // Without detail, the palette must not hold the string "null" from a block name that
            // was never found.
            assertFalse(List.of(generate(fs, false).palette).contains("null"));
        } finally {
            Landmarks.library(Map.of());
        }
    }

    @Test
    void aStadiumHasTheSameSeatsInEveryWindow() {
        List<Osm.Feature> fs = Osm.parse(town(true, "w1 building=stadium | 20 -20 20 20 -20 20 -20 -20 20 -20"), 45, 10, 1, false);
        Generator.Options o = new Generator.Options();
        // The same stadium generated at 0,0 and at 5,3 must give equal blocks from y 4 up across
        // its square. Seat patterns therefore follow world cells and not where the box starts.
        Generator.Box a = Generator.generate(fs, 0, 0, 64, o), b = Generator.generate(fs, 5, 3, 64, o);
        for (int x = -20; x < 20; x++) for (int z = -20; z < 20; z++) for (int y = 4; y < a.H; y++)
            assertEquals(a.at(x - a.x0, y, z - a.z0), b.at(x - b.x0, y, z - b.z0), x + " " + y + " " + z);
    }

    @Test
    void tagRules() {
        List<Osm.Feature> fs = Osm.parse(town(true,
            "w1 highway=primary_link | 0 0 0 10",
            "w2 highway=service width=7.5 | 0 0 0 10",
            "w3 highway=residential sidewalk=no | 0 0 0 10",
            "w4 highway=pedestrian area=yes | 0 0 0 10 5 10 0 0",
            "w5 railway=subway tunnel=yes | 0 0 0 10",
            "r6 type=waterway waterway=river | 0 0 0 10",
            "w7 building=garage roof:direction=NE building:colour=red roof:colour=gray building:material=brick | 0 0 0 10 5 10 0 0",
            "w8 building=yes amenity=place_of_worship min_height=3 | 0 0 0 10 5 10 0 0",
            "n9 amenity=parking | 0 0"), 45, 10, 1, false);
        // The subway tunnel w5, the waterway relation r6 and the parking node n9 give no features,
        // and the pedestrian area w4 becomes an area.
        assertEquals("w1Lroad w2Lroad w3Lroad w4Apaved w7Bgarage w8Byes", summary(fs));
        // primary_link gives 10 with a sidewalk although none is tagged, width=7.5 gives 8, and
        // sidewalk=no gives false.
        assertEquals(List.of(10, true, 8, false, false), List.of(fs.get(0).w, fs.get(0).sidewalk, fs.get(1).w, fs.get(1).sidewalk, fs.get(2).sidewalk));
        Osm.Feature garage = fs.get(4);
        // roof:direction NE reads as 45. The colour and material tags come back as given,
        // place_of_worship sets church on w8, and min_height=3 gives 3.
        assertEquals(List.of(false, 45.0, "red", "gray", "brick", true, 3L),
            List.of(garage.windows, garage.roofDir, garage.c, garage.rc, garage.m, fs.get(5).church, fs.get(5).mh));
    }

    @Test
    void centroid() {
        // The 4 by 4 square has an extra point on its south edge, yet the centroid is 2,2; a plain
        // average of its points would not give that.
        assertArrayEquals(new double[] { 2, 2 }, Osm.centroid(List.of(new double[] { 0, 0, 3, 0, 4, 0, 4, 4, 0, 4, 0, 0 })), 1e-9);
        // A ring of one point gives that point.
        assertArrayEquals(new double[] { 5, 7 }, Osm.centroid(List.of(new double[] { 5, 7 })), 1e-9);
    }
}
