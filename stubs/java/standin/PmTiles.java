// A tool of the stand-in map file host: writes the .pmtiles file the real host would serve, from an
// Overpass-shaped OSM extract (stubs/data/town.json): zoom-14 MVT tiles with OSM tags and ids as
// id * 10 + 1 (node), 2 (way) or 3 (relation), gzip, PMTiles v3.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public final class PmTiles {
    private static final int ZOOM = 14, EXTENT = 4096, BUFFER = 64;
    /** The world's width in tile units at zoom 14. */
    private static final double WORLD = (double) (1L << ZOOM) * EXTENT;

    private PmTiles() {
    }

    /** Arguments: the extract, the file to write, and optionally the entries per leaf directory. */
    public static void main(String[] args) throws IOException {
        write(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
    }

    /** Writes the extract's elements as tiles; {@code leafEvery > 0} puts that many entries in each leaf. */
    public static void write(File extract, File out, int leafEvery) throws IOException {
        JsonObject doc;
        try (Reader r = Files.newBufferedReader(extract.toPath(), StandardCharsets.UTF_8)) {
            doc = JsonParser.parseReader(r).getAsJsonObject();
        }
        Map<Long, Tile> tiles = new TreeMap<>();
        double[] box = {180, 90, -180, -90};   // west, south, east, north
        for (JsonElement je : doc.getAsJsonArray("elements")) {
            JsonObject el = je.getAsJsonObject();
            Map<String, String> tags = new LinkedHashMap<>();
            if (el.has("tags")) {
                for (Map.Entry<String, JsonElement> t : el.getAsJsonObject("tags").entrySet()) {
                    tags.put(t.getKey(), t.getValue().getAsString());
                }
            }
            long id = el.get("id").getAsLong() * 10;
            List<List<double[]>> parts = new ArrayList<>();
            int type;
            switch (el.get("type").getAsString()) {
                case "node" -> {
                    type = 1;
                    id += 1;
                    parts.add(List.of(point(el, box)));
                }
                case "way" -> {
                    List<double[]> g = line(el.getAsJsonArray("geometry"), box);
                    // A closed way is an area unless it is a kind of line that happens to close.
                    boolean area = closed(g) && ("yes".equals(tags.get("area"))
                            || !(tags.containsKey("highway") || tags.containsKey("barrier")
                                || tags.containsKey("railway") || tags.containsKey("waterway")));
                    type = area ? 3 : 2;
                    id += 2;
                    parts.add(area ? ring(g, true) : g);
                }
                default -> {
                    // Of the relations, only multipolygons are drawn: the rings their member ways make.
                    if (!"multipolygon".equals(tags.get("type"))) continue;
                    type = 3;
                    id += 3;
                    for (boolean outer : new boolean[]{true, false}) {
                        List<List<double[]>> ways = new ArrayList<>();
                        for (JsonElement m : el.getAsJsonArray("members")) {
                            JsonObject mo = m.getAsJsonObject();
                            if (mo.has("geometry") && outer != "inner".equals(mo.get("role").getAsString())) {
                                ways.add(line(mo.getAsJsonArray("geometry"), box));
                            }
                        }
                        for (List<double[]> g : join(ways)) parts.add(ring(g, outer));
                    }
                }
            }
            add(tiles, id, type, tags, parts);
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream(), leaves = new ByteArrayOutputStream();
        List<long[]> entries = new ArrayList<>();            // tile id, offset, length, run length
        for (Map.Entry<Long, Tile> t : tiles.entrySet()) {
            byte[] b = gzip(t.getValue().bytes());
            entries.add(new long[]{t.getKey(), data.size(), b.length, 1});
            data.write(b);
        }
        byte[] root;
        if (leafEvery <= 0) {
            // No size limit is kept here, while PMTiles v3 requires the header and root directory
            // together within the first 16,384 bytes, which leaf directories (leafEvery > 0) keep
            // small.
            root = directory(entries);
        } else {
            List<long[]> heads = new ArrayList<>();
            for (int i = 0; i < entries.size(); i += leafEvery) {
                byte[] leaf = directory(entries.subList(i, Math.min(entries.size(), i + leafEvery)));
                heads.add(new long[]{entries.get(i)[0], leaves.size(), leaf.length, 0});
                leaves.write(leaf);
            }
            root = directory(heads);
        }
        byte[] meta = gzip("{\"vector_layers\":[{\"id\":\"osm\",\"fields\":{}}]}".getBytes(StandardCharsets.UTF_8));

        // The header, then the root directory, the metadata, the leaves and the tiles.
        ByteBuffer h = ByteBuffer.allocate(127).order(ByteOrder.LITTLE_ENDIAN);
        h.put("PMTiles".getBytes(StandardCharsets.US_ASCII)).put((byte) 3);
        long at = 127;
        h.putLong(at).putLong(root.length);
        at += root.length;
        h.putLong(at).putLong(meta.length);
        at += meta.length;
        h.putLong(at).putLong(leaves.size());
        at += leaves.size();
        h.putLong(at).putLong(data.size());
        h.putLong(tiles.size()).putLong(tiles.size()).putLong(tiles.size());
        // Clustered; gzip directories and tiles; vector tiles; zooms 14 to 14.
        h.put((byte) 1).put((byte) 2).put((byte) 2).put((byte) 1).put((byte) ZOOM).put((byte) ZOOM);
        h.putInt(e7(box[0])).putInt(e7(box[1])).putInt(e7(box[2])).putInt(e7(box[3]));
        h.put((byte) ZOOM).putInt(e7((box[0] + box[2]) / 2)).putInt(e7((box[1] + box[3]) / 2));
        try (OutputStream o = new FileOutputStream(out)) {
            o.write(h.array());
            o.write(root);
            o.write(meta);
            leaves.writeTo(o);
            data.writeTo(o);
        }
    }

    /** One tile being written: its one layer's features, keys and values. */
    private static final class Tile {
        final ByteArrayOutputStream features = new ByteArrayOutputStream();
        final Map<String, Integer> keys = new LinkedHashMap<>(), values = new LinkedHashMap<>();

        byte[] bytes() {
            ByteArrayOutputStream l = new ByteArrayOutputStream();
            number(l, 15, 2);
            field(l, 1, "osm".getBytes(StandardCharsets.UTF_8));
            l.writeBytes(features.toByteArray());
            for (String k : keys.keySet()) field(l, 3, k.getBytes(StandardCharsets.UTF_8));
            for (String v : values.keySet()) {
                ByteArrayOutputStream vo = new ByteArrayOutputStream();
                field(vo, 1, v.getBytes(StandardCharsets.UTF_8));
                field(l, 4, vo.toByteArray());
            }
            number(l, 5, EXTENT);
            ByteArrayOutputStream t = new ByteArrayOutputStream();
            field(t, 3, l.toByteArray());
            return t.toByteArray();
        }
    }

    /** Puts the feature in every tile it reaches, clipped to that tile and its buffer. */
    private static void add(Map<Long, Tile> tiles, long id, int type, Map<String, String> tags,
            List<List<double[]>> parts) {
        double x0 = WORLD, y0 = WORLD, x1 = 0, y1 = 0;
        for (List<double[]> part : parts) {
            for (double[] p : part) {
                x0 = Math.min(x0, p[0]);
                y0 = Math.min(y0, p[1]);
                x1 = Math.max(x1, p[0]);
                y1 = Math.max(y1, p[1]);
            }
        }
        // A point goes to its own tile only; lines and areas also to the tiles whose buffer they reach.
        int b = type == 1 ? 0 : BUFFER;
        for (long ty = (long) Math.floor((y0 - b) / EXTENT); ty <= (long) Math.floor((y1 + b) / EXTENT); ty++) {
            for (long tx = (long) Math.floor((x0 - b) / EXTENT); tx <= (long) Math.floor((x1 + b) / EXTENT); tx++) {
                ByteArrayOutputStream g = new ByteArrayOutputStream();
                long[] cursor = {0, 0};
                for (List<double[]> part : parts) {
                    List<double[]> local = new ArrayList<>();
                    for (double[] p : part) local.add(new double[]{p[0] - tx * EXTENT, p[1] - ty * EXTENT});
                    for (List<double[]> c : type == 1 ? List.of(local) : clip(local, type == 3, -b, EXTENT + b)) {
                        geometry(g, c, type, cursor);
                    }
                }
                if (g.size() == 0) continue;
                Tile t = tiles.computeIfAbsent(tileId(tx, ty), k -> new Tile());
                ByteArrayOutputStream f = new ByteArrayOutputStream(), tagIdx = new ByteArrayOutputStream();
                for (Map.Entry<String, String> e : tags.entrySet()) {
                    varint(tagIdx, t.keys.computeIfAbsent(e.getKey(), k -> t.keys.size()));
                    varint(tagIdx, t.values.computeIfAbsent(e.getValue(), k -> t.values.size()));
                }
                number(f, 1, id);
                field(f, 2, tagIdx.toByteArray());
                number(f, 3, type);
                field(f, 4, g.toByteArray());
                field(t.features, 2, f.toByteArray());
            }
        }
    }

    /** The commands of one part: MoveTo, then LineTo for lines and rings, ClosePath for rings. */
    private static void geometry(ByteArrayOutputStream g, List<double[]> pts, int type, long[] cursor) {
        List<long[]> ps = new ArrayList<>();
        for (double[] p : pts) {
            long[] q = {Math.round(p[0]), Math.round(p[1])};
            // Rounding can make neighbours one point, and a ring's last point its first.
            if (type == 1 || ps.isEmpty() || !Arrays.equals(q, ps.get(ps.size() - 1))) ps.add(q);
        }
        if (type == 3 && ps.size() > 1 && Arrays.equals(ps.get(0), ps.get(ps.size() - 1))) ps.remove(ps.size() - 1);
        if (ps.size() < type) return;       // a point needs 1, a line 2, a ring 3
        for (int i = 0; i < ps.size(); i++) {
            if (i == 0) varint(g, 1 | 1 << 3);
            if (i == 1) varint(g, 2 | (ps.size() - 1) << 3);
            varint(g, zigzag(ps.get(i)[0] - cursor[0]));
            varint(g, zigzag(ps.get(i)[1] - cursor[1]));
            cursor[0] = ps.get(i)[0];
            cursor[1] = ps.get(i)[1];
        }
        if (type == 3) varint(g, 7 | 1 << 3);
    }

    /** The parts of a line, or the ring, inside the square lo..hi, cut edge by edge. */
    private static List<List<double[]>> clip(List<double[]> pts, boolean ring, double lo, double hi) {
        List<List<double[]>> parts = List.of(pts);
        for (int edge = 0; edge < 4; edge++) {
            List<List<double[]>> next = new ArrayList<>();
            for (List<double[]> r : parts) {
                List<double[]> cur = null;
                for (int i = 0; i < r.size(); i++) {
                    double[] p = r.get(i);
                    boolean in = inside(p, edge, lo, hi);
                    // A ring's first point follows its last.
                    int j = ring ? (i + r.size() - 1) % r.size() : i - 1;
                    if (j >= 0 && in != inside(r.get(j), edge, lo, hi)) {
                        if (cur == null) next.add(cur = new ArrayList<>());
                        cur.add(cross(r.get(j), p, edge, edge % 2 == 0 ? lo : hi));
                        if (!in && !ring) cur = null;
                    }
                    if (in) {
                        if (cur == null) next.add(cur = new ArrayList<>());
                        cur.add(p);
                    }
                }
            }
            parts = next;
        }
        return parts;
    }

    // Edges: 0 x >= lo, 1 x <= hi, 2 y >= lo, 3 y <= hi.
    private static boolean inside(double[] p, int edge, double lo, double hi) {
        double v = p[edge / 2];
        return edge % 2 == 0 ? v >= lo : v <= hi;
    }

    private static double[] cross(double[] a, double[] b, int edge, double k) {
        int i = edge / 2, o = 1 - i;
        double t = (k - a[i]) / (b[i] - a[i]);
        double[] c = new double[2];
        c[i] = k;
        c[o] = a[o] + t * (b[o] - a[o]);
        return c;
    }

    /** A closed way's points without the repeated last one, turned outer (positive area, y down) or inner. */
    private static List<double[]> ring(List<double[]> g, boolean outer) {
        List<double[]> r = new ArrayList<>(g.subList(0, g.size() - 1));
        double s = 0;
        for (int i = 0; i < r.size(); i++) {
            double[] a = r.get(i), b = r.get((i + 1) % r.size());
            s += a[0] * b[1] - b[0] * a[1];
        }
        if (s > 0 != outer) Collections.reverse(r);
        return r;
    }

    /** The closed rings the ways make, joined end to end, either way round. */
    private static List<List<double[]>> join(List<List<double[]>> ways) {
        List<List<double[]>> rings = new ArrayList<>();
        while (!ways.isEmpty()) {
            List<double[]> r = new ArrayList<>(ways.remove(0));
            for (boolean grew = true; grew && !closed(r); ) {
                grew = false;
                double[] end = r.get(r.size() - 1);
                for (List<double[]> w : ways) {
                    List<double[]> next = new ArrayList<>(w);
                    if (Arrays.equals(end, next.get(next.size() - 1))) Collections.reverse(next);
                    if (Arrays.equals(end, next.get(0))) {
                        r.addAll(next.subList(1, next.size()));
                        ways.remove(w);
                        grew = true;
                        break;
                    }
                }
            }
            if (closed(r)) rings.add(r);
        }
        return rings;
    }

    private static boolean closed(List<double[]> g) {
        return g.size() >= 4 && Arrays.equals(g.get(0), g.get(g.size() - 1));
    }

    private static List<double[]> line(JsonArray geometry, double[] box) {
        List<double[]> out = new ArrayList<>();
        for (JsonElement p : geometry) out.add(point(p.getAsJsonObject(), box));
        return out;
    }

    /** Web Mercator, in zoom-14 tile units: x east, y south. */
    private static double[] point(JsonObject o, double[] box) {
        double lat = o.get("lat").getAsDouble(), lon = o.get("lon").getAsDouble();
        box[0] = Math.min(box[0], lon);
        box[1] = Math.min(box[1], lat);
        box[2] = Math.max(box[2], lon);
        box[3] = Math.max(box[3], lat);
        double r = Math.toRadians(lat);
        return new double[]{(lon + 180.0) / 360.0 * WORLD,
                (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * WORLD};
    }

    /** The tile's place on the Hilbert curve, counting every tile of the lower zooms first. */
    private static long tileId(long x, long y) {
        long id = ((1L << 2 * ZOOM) - 1) / 3, n = 1L << ZOOM;
        for (long s = n / 2; s > 0; s /= 2) {
            long rx = (x & s) > 0 ? 1 : 0, ry = (y & s) > 0 ? 1 : 0;
            id += s * s * ((3 * rx) ^ ry);
            if (ry == 0) {
                if (rx == 1) {
                    x = n - 1 - x;
                    y = n - 1 - y;
                }
                long t = x;
                x = y;
                y = t;
            }
        }
        return id;
    }

    /** A directory: ids as gaps, then run lengths, lengths, and offsets plus one; gzipped. */
    private static byte[] directory(List<long[]> es) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        varint(o, es.size());
        long last = 0;
        for (long[] e : es) {
            varint(o, e[0] - last);
            last = e[0];
        }
        for (long[] e : es) varint(o, e[3]);
        for (long[] e : es) varint(o, e[2]);
        for (long[] e : es) varint(o, e[1] + 1);
        return gzip(o.toByteArray());
    }

    private static byte[] gzip(byte[] b) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(o)) {
            z.write(b);
        }
        return o.toByteArray();
    }

    private static int e7(double deg) {
        return (int) Math.round(deg * 1e7);
    }

    private static long zigzag(long v) {
        return (v << 1) ^ (v >> 63);
    }

    private static void varint(ByteArrayOutputStream o, long v) {
        while ((v & ~0x7fL) != 0) {
            o.write((int) (v & 0x7f) | 0x80);
            v >>>= 7;
        }
        o.write((int) v);
    }

    private static void number(ByteArrayOutputStream o, int field, long v) {
        varint(o, field << 3);
        varint(o, v);
    }

    private static void field(ByteArrayOutputStream o, int field, byte[] b) {
        varint(o, field << 3 | 2);
        varint(o, b.length);
        o.write(b, 0, b.length);
    }
}
