package fyi.coolapps.blocktown;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Reads one PMTiles map file of vector tiles in parts: the header, the directories, and then only
 * the zoom-14 tiles a square needs. The bytes come from a {@link Source}: a URL that answers HTTP
 * range requests, or a file on disk.
 *
 * <p>The elements this produces come in the shape of an Overpass response: nodes, ways with tags
 * and a geometry, relations with their rings as inner and outer members.
 */
final class MapFile {

    /** The only zoom Blocktown reads. */
    static final int ZOOM = 14;

    /** The first read: the 127-byte header and, when it fits, the root directory. */
    private static final int FIRST_PART = 16 * 1024;
    /** The largest part of the file one read will take, so a wrong header cannot buy gigabytes. */
    private static final int MAX_PART = 32 * 1024 * 1024;
    /** The most tiles one square may span. */
    private static final int MAX_TILES = 16;

    /** Where the bytes come from. Only the byte ranges ever move. */
    interface Source {
        /** Up to {@code length} bytes starting at {@code offset}; short, or empty, past the end. */
        byte[] read(long offset, int length) throws IOException;

        /** A short name, for error messages. */
        String name();
    }

    /**
     * A URL that answers {@code Range} requests. A server that answers with the whole file, or
     * with anything but a part, is reported as such instead of read.
     */
    static final class Http implements Source {
        private final URL url;
        private final String agent;
        private final int timeoutMs;

        Http(String url, String version, int timeoutSeconds) throws IOException {
            this.url = new URL(url);
            // Map hosts see the plugin's name.
            this.agent = "Blocktown/" + version
                    + " (Minecraft plugin; +https://plugins.example/blocktown; support@plugins.example)";
            // The timeout is in seconds here and in milliseconds on the connection.
            this.timeoutMs = timeoutSeconds * 1000;
        }

        @Override
        public String name() {
            return url.getHost();
        }

        @Override
        public byte[] read(long offset, int length) throws IOException {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            try {
                c.setConnectTimeout(15_000);
                c.setReadTimeout(timeoutMs);
                c.setRequestProperty("User-Agent", agent);
                // HTTP ranges include their last byte: offset 0 and length 16384 ask for
                // bytes=0-16383.
                c.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + length - 1));
                int code = c.getResponseCode();
                // 416 means the range starts past the end. The empty array then fails in part() as
                // "sent 0 of n bytes".
                if (code == 416) return new byte[0];                       // past the end
                if (code != 206) {
                    throw new IOException(name() + " answered " + code
                            + (code == 200 ? " with the whole file instead of a part" : ""));
                }
                try (InputStream in = c.getInputStream()) {
                    // The result is capped at length even if the server sends more.
                    return readUpTo(in, length);
                }
            } finally {
                c.disconnect();
            }
        }
    }

    /** A map file that is a file, already on this machine. */
    static final class Disk implements Source {
        private final File file;

        Disk(File file) {
            this.file = file;
        }

        @Override
        public String name() {
            return file.getName();
        }

        @Override
        public byte[] read(long offset, int length) throws IOException {
            try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
                if (offset >= f.length()) return new byte[0];
                byte[] b = new byte[(int) Math.min(length, f.length() - offset)];
                f.seek(offset);
                f.readFully(b);
                return b;
            }
        }
    }

    /** One entry of a directory: the tile it holds and where those bytes are in the file. */
    static final class DirEntry {
        long tileId;
        long offset;      // relative to the data section, or to the leaf section
        long runLength;   // tiles in the run starting here, or 0: the entry points to a leaf
        int length;
    }

    private final Source source;

    // All four set once, from the header, the first time the file is asked for anything.
    private long leafOffset;
    private long dataOffset;
    private int internalCompression;
    private int tileCompression;

    /** The root directory, decompressed and decoded. */
    private List<DirEntry> root;

    /** Leaf directories read so far, the 64 most recently used. */
    private final Map<Long, List<DirEntry>> leaves = new LinkedHashMap<Long, List<DirEntry>>(16, 0.75f, true) {
        // This is needed because the anonymous subclass inherits Serializable from LinkedHashMap.
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, List<DirEntry>> e) {
            return size() > 64;
        }
    };

    MapFile(Source source) {
        this.source = source;
    }

    String name() {
        return source.name();
    }

    // ---- opening ----

    private void open() throws IOException {
        // A non-null root marks the file as opened; a failed open leaves it null, so the next call
        // tries again.
        if (root != null) return;
        byte[] h = source.read(0, FIRST_PART);
        // The 127-byte minimum makes every header offset read below (up to 101) fall inside h.
        // Byte 7 is the spec version, and only 3 is read.
        if (h.length < 127 || !new String(h, 0, 7, StandardCharsets.US_ASCII).equals("PMTiles") || h[7] != 3) {
            throw new IOException(source.name() + " is not a map file Blocktown can read");
        }
        long rootOffset = le64(h, 8);
        long rootLength = le64(h, 16);
        leafOffset = le64(h, 40);
        dataOffset = le64(h, 56);
        // These are signed bytes; the checks below compare them as ints.
        internalCompression = h[97];
        tileCompression = h[98];
        int tileType = h[99];
        int minZoom = h[100];
        int maxZoom = h[101];
        if (tileType != 1) {
            throw new IOException(source.name() + " holds no vector tiles");
        }
        if (ZOOM < minZoom || ZOOM > maxZoom) {
            throw new IOException(source.name() + " has no zoom " + ZOOM + " tiles");
        }
        // The root length is checked here because the copy path below skips part()'s own check.
        if (rootLength <= 0 || rootLength > MAX_PART) {
            throw new IOException(source.name() + " has a bad root directory");
        }
        // The root often lies inside the first 16 KiB, which saves a second request. The int casts
        // hold because the range ends within h.
        byte[] r = rootOffset + rootLength <= h.length
                ? Arrays.copyOfRange(h, (int) rootOffset, (int) (rootOffset + rootLength))
                : part(rootOffset, rootLength);
        this.root = directory(decompress(r, internalCompression));
    }

    /** {@code length} bytes at {@code offset}, or an error when the part is too big or comes short. */
    private byte[] part(long offset, long length) throws IOException {
        if (length <= 0 || length > MAX_PART) {
            throw new IOException(source.name() + ": a part of " + length + " bytes");
        }
        byte[] b = source.read(offset, (int) length);
        // Every part must come back whole; a short read past the end is an error here, not a
        // smaller result.
        if (b.length != length) {
            throw new IOException(source.name() + " sent " + b.length + " of " + length + " bytes");
        }
        return b;
    }

    // ---- the trie ----

    /** The tile's protobuf bytes, or {@code null} when the file has nothing there. */
    synchronized byte[] tile(long x, long y) throws IOException {
        open();
        long id = tileId(ZOOM, x, y);
        List<DirEntry> dir = root;
        // At most four directories deep.
        for (int depth = 0; depth < 4; depth++) {
            DirEntry e = find(dir, id);
            if (e == null) return null;
            if (e.runLength > 0) {
                // Every tile of a run shares the one entry's bytes.
                return decompress(part(dataOffset + e.offset, e.length), tileCompression);
            }
            long at = leafOffset + e.offset;
            // Leaves are keyed by their absolute file offset. The map is in access order, so this
            // get counts as a use, and the 64-entry limit drops the least recently used leaf.
            List<DirEntry> leaf = leaves.get(at);
            if (leaf == null) {
                leaf = directory(decompress(part(at, e.length), internalCompression));
                leaves.put(at, leaf);
            }
            dir = leaf;
        }
        throw new IOException(source.name() + ": directories too deep");
    }

    /** A directory's entries, decoded from their varint columns, ids as deltas. */
    static List<DirEntry> directory(byte[] b) throws IOException {
        int[] p = {0};
        long n = varint(b, p);
        // This caps the list allocated next, whatever number the directory claims.
        if (n < 0 || n > 50_000_000) {
            throw new IOException("a map directory with " + n + " entries");
        }
        List<DirEntry> es = new ArrayList<>((int) n);
        long id = 0;
        for (int i = 0; i < n; i++) {
            DirEntry e = new DirEntry();
            // Ids are stored as gaps from the previous id, so the deltas 5, 1, 3 give the ids 5, 6
            // and 9. The sum carries across all entries.
            id += varint(b, p);
            e.tileId = id;
            es.add(e);
        }
        // The columns come in this order: ids, run lengths, lengths, offsets. Each column must be
        // read whole before the next one starts.
        for (DirEntry e : es) e.runLength = varint(b, p);
        for (DirEntry e : es) e.length = (int) varint(b, p);
        for (int i = 0; i < n; i++) {
            long v = varint(b, p);
            DirEntry e = es.get(i);
            // A zero after the first entry means these bytes follow straight after the previous
            // entry's; any other value is the offset plus one. For example, the column 1, 0, 0
            // with lengths 100 and 50 gives offsets 0, 100 and 150.
            if (v == 0 && i > 0) {
                DirEntry prev = es.get(i - 1);
                e.offset = prev.offset + prev.length;
            } else {
                e.offset = v - 1;
            }
        }
        return es;
    }

    /**
     * The entry that holds {@code tileId}: exact, the run it is part of, or {@code null} when it
     * is not in the file at all.
     */
    static DirEntry find(List<DirEntry> es, long tileId) {
        int lo = 0, hi = es.size() - 1;
        while (lo <= hi) {
            int m = (lo + hi) >>> 1;
            long c = es.get(m).tileId;
            if (c < tileId) lo = m + 1;
            else if (c > tileId) hi = m - 1;
            else return es.get(m);
        }
        // After the search, hi is the last entry whose id is below tileId. When it is -1, the tile
        // comes before every entry.
        if (hi < 0) return null;
        DirEntry e = es.get(hi);
        // A leaf pointer covers every id up to the next entry's id, so it is returned however far
        // tileId lies past it.
        if (e.runLength == 0) return e;                       // a pointer to a leaf
        // An entry with id 10 and run length 3 holds tiles 10, 11 and 12. Tile 13 falls in the gap
        // and is not in the file.
        return tileId - e.tileId < e.runLength ? e : null;    // one tile of the run it starts
    }

    /** The position of a tile along the zoom's Hilbert curve — how a PMTiles file is ordered. */
    static long tileId(int z, long x, long y) {
        long acc = 0;
        // acc counts the tiles of every lower zoom. At zoom 14 that is (4^14 − 1) / 3 =
        // 89,478,485, and every zoom-14 id starts there.
        for (int t = 0; t < z; t++) acc += 1L << (2 * t);
        long n = 1L << z;
        long d = 0;
        // Each step takes one bit of x and y from the top, adds that quadrant's place on the
        // curve, then turns or mirrors the square. At zoom 1, (0,0) becomes id 1 and (1,0) becomes
        // id 4.
        for (long s = n / 2; s > 0; s /= 2) {
            long rx = (x & s) > 0 ? 1 : 0;
            long ry = (y & s) > 0 ? 1 : 0;
            d += s * s * ((3 * rx) ^ ry);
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
        return acc + d;
    }

    static byte[] decompress(byte[] b, int kind) throws IOException {
        // Kind 1 returns the bytes as they are, and kind 2 always inflates. Kind 0 inflates only
        // when the first two bytes are the gzip magic 1f 8b.
        boolean gzip = b.length > 1 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b;
        // An unknown compression is read as gzip when the bytes start like gzip.
        if (kind == 1 || kind == 0 && !gzip) return b;
        if (kind == 2 || kind == 0) {
            // Bounded, so a bad file cannot inflate without end.
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
                // The output stops at 128 MiB; any bytes past that are not read.
                return readUpTo(in, 128 * 1024 * 1024);
            }
        }
        throw new IOException("the map file uses a compression Blocktown cannot read (" + kind + ")");
    }

    private static byte[] readUpTo(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(max, 64 * 1024));
        byte[] buf = new byte[64 * 1024];
        int n;
        while (out.size() < max && (n = in.read(buf, 0, Math.min(buf.length, max - out.size()))) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static long le64(byte[] b, int i) {
        long v = 0;
        // Little-endian: the loop starts from the highest byte so the byte at i lands lowest.
        for (int k = 7; k >= 0; k--) v = (v << 8) | (b[i + k] & 0xffL);
        return v;
    }

    private static long varint(byte[] b, int[] p) throws IOException {
        long v = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (p[0] >= b.length) throw new IOException("a map directory is cut short");
            int c = b[p[0]++] & 0xff;
            // Seven bits per byte, lowest group first, and a clear top bit ends the number. The
            // bytes AC 02 give 44 + 2·128 = 300.
            v |= (long) (c & 0x7f) << shift;
            if ((c & 0x80) == 0) return v;
        }
        throw new IOException("a bad number in a map directory");
    }

    // ---- geometry ----

    /** The elements inside the square, in the shape of an Overpass response. */
    Map<String, Object> elements(double lat, double lon, double half) throws IOException {
        double dLat = half / 110_574.0;
        // Metres become degrees. Latitude uses about 110.6 km per degree, and longitude shrinks
        // with cos(lat). A half of 500 m gives dLat ≈ 0.00452°.
        double dLon = half / (111_320.0 * StrictMath.cos(lat * Math.PI / 180.0));
        long n = 1L << ZOOM;
        long x0 = tileX(lon - dLon, n), x1 = tileX(lon + dLon, n);
        // Tile rows grow southwards, so the north edge (lat + dLat) gives the smaller y.
        long y0 = tileY(lat + dLat, n), y1 = tileY(lat - dLat, n);
        // At most 16 tiles, for example 4 by 4. This check runs before any tile is fetched.
        if ((x1 - x0 + 1) * (y1 - y0 + 1) > MAX_TILES) {
            throw new IOException("the square is too big for the map file");
        }
        // The areas are shared by every tile of the square, so an area cut at tile edges gathers
        // all its rings. They are added only after the last tile.
        Map<String, Area> areas = new LinkedHashMap<>();
        List<Object> els = new ArrayList<>();
        for (long ty = y0; ty <= y1; ty++) {
            for (long tx = x0; tx <= x1; tx++) {
                byte[] t = tile(tx, ty);
                if (t != null) Tile.read(t, tx, ty, n, areas, els);
            }
        }
        for (Area a : areas.values()) els.add(a.element());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("elements", els);
        return out;
    }

    static long tileX(double lon, long n) {
        // The result is clamped to 0..n−1, so longitude 180 lands in the last column instead of n.
        return Math.max(0, Math.min(n - 1, (long) Math.floor((lon + 180.0) / 360.0 * n)));
    }

    static long tileY(double lat, long n) {
        // The latitude is clamped to the Web Mercator limit so tan and cos stay finite.
        double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
        return Math.max(0, Math.min(n - 1, (long) Math.floor(
                (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * n)));
    }

    // ---- tiles ----

    /** An area being put back together: one ring, or several, with their roles. */
    static final class Area {
        final Map<String, Object> tags;
        final List<List<double[]>> rings = new ArrayList<>();   // closed, lat/lon
        final List<String> roles = new ArrayList<>();
        final String osm;       // "w138935052", or null for a feature that never had an id

        Area(Map<String, Object> tags, String osm) {
            this.tags = tags;
            this.osm = osm;
        }

        Map<String, Object> element() {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("tags", tags);
            if (osm != null) e.put("osm", osm);
            // A single ring becomes a way. Several rings, or none, become a relation with one
            // member per ring.
            if (rings.size() == 1) {
                e.put("type", "way");
                e.put("geometry", geometry(rings.get(0)));
            } else {
                e.put("type", "relation");
                List<Object> members = new ArrayList<>();
                for (int i = 0; i < rings.size(); i++) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("type", "way");
                    m.put("role", roles.get(i));
                    m.put("geometry", geometry(rings.get(i)));
                    members.add(m);
                }
                e.put("members", members);
            }
            return e;
        }
    }

    static List<Object> geometry(List<double[]> pts) {
        List<Object> g = new ArrayList<>(pts.size());
        for (double[] p : pts) {
            Map<String, Object> m = new HashMap<>(4);
            m.put("lat", p[0]);
            m.put("lon", p[1]);
            g.add(m);
        }
        return g;
    }

    /** One tile's MVT, turned into elements. Areas are shared so one across tile edges joins. */
    static final class Tile {
        private Tile() {
        }

        static void read(byte[] b, long tx, long ty, long n, Map<String, Area> areas, List<Object> els)
                throws IOException {
            Pb t = new Pb(b, 0, b.length);
            while (t.more()) {
                int f = t.field();
                // Field 3 of a tile is a layer; everything else is skipped.
                if (f == 3) {
                    layer(t.message(), tx, ty, n, areas, els);
                } else {
                    t.skip();                       // anything but a layer
                }
            }
        }

        private static void layer(Pb l, long tx, long ty, long n, Map<String, Area> areas, List<Object> els)
                throws IOException {
            List<String> keys = new ArrayList<>();
            List<String> values = new ArrayList<>();
            List<Pb> features = new ArrayList<>();
            // The MVT default, for a layer that does not set its extent.
            int extent = 4096;
            while (l.more()) {
                int f = l.field();
                // Layer fields: 2 is a feature, 3 a key, 4 a value and 5 the extent. The rest,
                // such as the name, is skipped.
                if (f == 2) features.add(l.message());
                else if (f == 3) keys.add(l.string());
                else if (f == 4) values.add(value(l.message()));
                else if (f == 5) extent = (int) l.varint();
                else l.skip();
            }
            // Features are decoded only after the whole layer is read, because keys, values and
            // extent can follow the features in the message.
            for (Pb fe : features) feature(fe, keys, values, extent, tx, ty, n, areas, els);
        }

        private static String value(Pb v) throws IOException {
            String s = null;
            while (v.more()) {
                switch (v.field()) {
                    case 1 -> s = v.string();
                    case 2 -> s = Float.toString(Float.intBitsToFloat(v.fixed32()));
                    case 3 -> s = Double.toString(Double.longBitsToDouble(v.fixed64()));
                    case 4, 5 -> s = Long.toString(v.varint());
                    case 6 -> {
                        long z = v.varint();
                        // Zigzag decoding: 1 gives -1, 2 gives 1 and 3 gives -2.
                        s = Long.toString((z >>> 1) ^ -(z & 1));
                    }
                    case 7 -> s = v.varint() != 0 ? "yes" : "no";
                    default -> v.skip();
                }
            }
            // A value with no known field reads as an empty string.
            return s == null ? "" : s;
        }

        private static void feature(Pb fe, List<String> keys, List<String> values, int extent,
                long tx, long ty, long n, Map<String, Area> areas, List<Object> els) throws IOException {
            long id = 0;
            int type = 0;
            long[] tagIdx = new long[0];
            long[] geom = new long[0];
            while (fe.more()) {
                int f = fe.field();
                if (f == 1) id = fe.varint();
                else if (f == 2) tagIdx = fe.packed();
                else if (f == 3) type = (int) fe.varint();
                else if (f == 4) geom = fe.packed();
                else fe.skip();
            }
            Map<String, Object> tags = new LinkedHashMap<>();
            // Tags come as key/value index pairs. An odd last index, or an index past the tables,
            // is skipped.
            for (int i = 0; i + 1 < tagIdx.length; i += 2) {
                int k = (int) tagIdx[i], v = (int) tagIdx[i + 1];
                if (k < keys.size() && v < values.size()) tags.put(keys.get(k), values.get(v));
            }
            List<List<double[]>> parts = decode(geom, type);
            double e = extent;
            // The id's last digit tells node, way or relation; the rest is the OSM id.
            String osm = id <= 0 ? null
                    : ((id % 10 == 1 ? "n" : id % 10 == 2 ? "w" : id % 10 == 3 ? "r" : "x") + id / 10);

            if (type == 1) {
                for (List<double[]> part : parts) {
                    for (double[] p : part) {
                        // A point outside the extent belongs to a neighbouring tile.
                        if (p[0] < 0 || p[0] >= e || p[1] < 0 || p[1] >= e) continue;
                        double[] ll = latLon(p, tx, ty, n, e);
                        Map<String, Object> node = new LinkedHashMap<>();
                        node.put("type", "node");
                        node.put("lat", ll[0]);
                        node.put("lon", ll[1]);
                        node.put("tags", tags);
                        if (osm != null) node.put("osm", osm);
                        els.add(node);
                    }
                }
            } else if (type == 2) {
                for (List<double[]> part : parts) {
                    for (List<double[]> run : clipLine(part, e)) {
                        Map<String, Object> way = new LinkedHashMap<>();
                        way.put("type", "way");
                        way.put("tags", tags);
                        if (osm != null) way.put("osm", osm);
                        way.put("geometry", geometry(toLatLon(run, tx, ty, n, e)));
                        els.add(way);
                    }
                }
            } else if (type == 3) {
                // One area can come as several features, one per tile: gather their rings,
                // oriented and closed, under its id and build the element once.
                String key = id > 0 ? "a" + id : "x" + System.identityHashCode(fe);
                Area a = areas.get(key);
                for (List<double[]> ring : parts) {
                    List<double[]> c = clipRing(ring, e);
                    if (c.size() < 3) continue;
                    double area = signedArea(c);            // + outer, - inner
                    // A ring that clips to no area is dropped.
                    if (area == 0) continue;
                    // The Area is made only when a ring survives, so a feature clipped away
                    // entirely adds nothing.
                    if (a == null) {
                        a = new Area(tags, osm);
                        areas.put(key, a);
                    }
                    List<double[]> ll = toLatLon(c, tx, ty, n, e);
                    // The ring is closed by repeating its first point; clipRing and signedArea
                    // work on it open.
                    ll.add(ll.get(0));
                    a.rings.add(ll);
                    a.roles.add(area > 0 ? "outer" : "inner");
                }
            }
        }

        /** A geometry's commands, as the lists of points each one-pen run traces. */
        static List<List<double[]>> decode(long[] g, int type) {
            List<List<double[]>> out = new ArrayList<>();
            List<double[]> cur = null;
            long x = 0, y = 0;
            int i = 0;
            while (i < g.length) {
                // A command integer packs the id in its low 3 bits and the repeat count above
                // them. The value 9 is MoveTo with a count of 1.
                int cmd = (int) (g[i] & 7), count = (int) (g[i] >>> 3);
                i++;
                if (cmd == 1 || cmd == 2) {
                    // The i + 1 bound stops at a parameter list that is cut short.
                    for (int k = 0; k < count && i + 1 < g.length; k++) {
                        // The cursor is never reset, so every delta is relative to the last point,
                        // even across parts.
                        x += zigzag(g[i++]);
                        y += zigzag(g[i++]);
                        // For points, all MoveTo points go into one list.
                        if (cmd == 1 && type != 1) {      // a new MoveTo is a new part
                            cur = new ArrayList<>();
                            out.add(cur);
                        }
                        if (cur == null) {
                            cur = new ArrayList<>();
                            out.add(cur);
                        }
                        cur.add(new double[]{x, y});
                    }
                } else if (cmd == 7) {
                    // ClosePath; the ring is closed by the caller, and lines are not.
                } else {
                    // Decoding stops here; the parts already built are kept.
                    break;                // a command this reader was not written to understand
                }
            }
            return out;
        }

        private static long zigzag(long v) {
            return (v >>> 1) ^ -(v & 1);
        }

        private static double[] latLon(double[] p, long tx, long ty, long n, double e) {
            double lon = (tx + p[0] / e) / n * 360.0 - 180.0;
            double yy = (ty + p[1] / e) / n;
            // This is the inverse Web Mercator projection; yy runs from 0 at the north edge to 1
            // at the south.
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * yy))));
            return new double[]{lat, lon};
        }

        private static List<double[]> toLatLon(List<double[]> pts, long tx, long ty, long n, double e) {
            List<double[]> out = new ArrayList<>(pts.size() + 1);
            for (double[] p : pts) out.add(latLon(p, tx, ty, n, e));
            return out;
        }
    }

    // ---- clipping to the tile ----
    //
    // Features are clipped at the tile's edge before they are joined or drawn: the neighbouring
    // tile holds the rest, with the same id.

    /** A ring cut to the square. */
    static List<double[]> clipRing(List<double[]> ring, double e) {
        List<double[]> r = ring;
        // Clipping runs against the edges x ≥ 0, x ≤ e, y ≥ 0 and y ≤ e in turn. The ring is open,
        // so prev wraps from the first point to the last.
        for (int edge = 0; edge < 4 && !r.isEmpty(); edge++) {
            List<double[]> out = new ArrayList<>(r.size() + 4);
            for (int i = 0; i < r.size(); i++) {
                double[] cur = r.get(i), prev = r.get((i + r.size() - 1) % r.size());
                boolean ci = inside(cur, edge, e), pi = inside(prev, edge, e);
                if (ci) {
                    // cross is only called when prev and cur lie on opposite sides, so its divisor
                    // is never zero.
                    if (!pi) out.add(cross(prev, cur, edge, e));
                    out.add(cur);
                } else if (pi) {
                    out.add(cross(prev, cur, edge, e));
                }
            }
            r = out;
        }
        return r;
    }

    private static boolean inside(double[] p, int edge, double e) {
        switch (edge) {
            case 0 -> { return p[0] >= 0; }
            case 1 -> { return p[0] <= e; }
            case 2 -> { return p[1] >= 0; }
            default -> { return p[1] <= e; }
        }
    }

    private static double[] cross(double[] a, double[] b, int edge, double e) {
        if (edge < 2) {
            double k = edge == 0 ? 0 : e;
            double t = (k - a[0]) / (b[0] - a[0]);
            return new double[]{k, a[1] + t * (b[1] - a[1])};
        }
        double k = edge == 2 ? 0 : e;
        double t = (k - a[1]) / (b[1] - a[1]);
        return new double[]{a[0] + t * (b[0] - a[0]), k};
    }

    /** The ring's signed area in the tile's (y-down) plane: positive for outer rings. */
    static double signedArea(List<double[]> r) {
        double s = 0;
        for (int i = 0; i < r.size(); i++) {
            double[] a = r.get(i), b = r.get((i + 1) % r.size());
            // Shoelace sum. In this y-down plane it is positive for the rings the caller takes as
            // outer.
            s += a[0] * b[1] - b[0] * a[1];
        }
        return s / 2.0;
    }

    /** Liang–Barsky: the parts of a line that are inside the square. */
    static List<List<double[]>> clipLine(List<double[]> pts, double e) {
        List<List<double[]>> out = new ArrayList<>();
        List<double[]> cur = null;
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            double dx = b[0] - a[0], dy = b[1] - a[1];
            // Each k is one edge: p is the direction along it, and q is the distance to it from a.
            // t0 and t1 narrow the part of the segment that stays inside.
            double[] p = {-dx, dx, -dy, dy};
            double[] q = {a[0], e - a[0], a[1], e - a[1]};
            double t0 = 0, t1 = 1;
            boolean outside = false;
            for (int k = 0; k < 4 && !outside; k++) {
                if (p[k] == 0) {
                    if (q[k] < 0) outside = true;
                } else {
                    double r = q[k] / p[k];
                    if (p[k] < 0) {
                        if (r > t1) outside = true;
                        else if (r > t0) t0 = r;
                    } else {
                        if (r < t0) outside = true;
                        else if (r < t1) t1 = r;
                    }
                }
            }
            if (outside || t0 > t1) {
                cur = null;
                continue;
            }
            double[] s = t0 == 0 ? a : new double[]{a[0] + t0 * dx, a[1] + t0 * dy};
            double[] f = t1 == 1 ? b : new double[]{a[0] + t1 * dx, a[1] + t1 * dy};
            // A run continues only when the previous segment ended exactly at a (the same array)
            // and this one starts unclipped.
            if (cur == null || cur.get(cur.size() - 1) != a || t0 != 0) {
                cur = new ArrayList<>();
                cur.add(s);
                out.add(cur);
            }
            cur.add(f);
            // A clipped end leaves the square, so the next segment inside starts a new run.
            if (t1 != 1) cur = null;
        }
        List<List<double[]>> kept = new ArrayList<>();
        // Runs of fewer than two points are dropped.
        for (List<double[]> l : out) if (l.size() >= 2) kept.add(l);
        return kept;
    }

    // ---- protobuf ----

    /** The subset of protobuf a tile is, over one byte range. */
    static final class Pb {
        private final byte[] b;
        private int p;
        private final int end;
        private int wire;

        Pb(byte[] b, int start, int end) {
            this.b = b;
            this.p = start;
            this.end = end;
        }

        boolean more() {
            return p < end;
        }

        int field() throws IOException {
            long key = varint();
            // A key is the field number shifted left 3, with the wire type in the low bits. The
            // wire type is kept for skip and packed.
            wire = (int) (key & 7);
            return (int) (key >>> 3);
        }

        long varint() throws IOException {
            long v = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (p >= end) throw new IOException("a map tile is cut short");
                int c = b[p++] & 0xff;
                v |= (long) (c & 0x7f) << shift;
                if ((c & 0x80) == 0) return v;
            }
            throw new IOException("a bad number in a map tile");
        }

        private int length() throws IOException {
            long n = varint();
            // varint returns a long, so both a negative and an oversized length are rejected
            // before any cast or use.
            if (n < 0 || p + n > end) throw new IOException("a map tile is cut short");
            return (int) n;
        }

        Pb message() throws IOException {
            int n = length();
            Pb m = new Pb(b, p, p + n);
            p += n;
            return m;
        }

        String string() throws IOException {
            int n = length();
            String s = new String(b, p, n, StandardCharsets.UTF_8);
            p += n;
            return s;
        }

        long[] packed() throws IOException {
            // A field that is not length-delimited holds one value.
            if (wire != 2) return new long[]{varint()};        // MVT packs ints; be lenient with a loose one
            int n = length(), stop = p + n;
            // Each varint takes at least one byte, so n bytes hold at most n values.
            long[] out = new long[n];                           // varints cannot outnumber their bytes
            int k = 0;
            while (p < stop) {
                long v = 0;
                int shift = 0;
                while (true) {
                    if (p >= stop || shift >= 64) throw new IOException("a bad number in a map tile");
                    int c = b[p++] & 0xff;
                    v |= (long) (c & 0x7f) << shift;
                    if ((c & 0x80) == 0) break;
                    shift += 7;
                }
                out[k++] = v;
            }
            return Arrays.copyOf(out, k);
        }

        int fixed32() throws IOException {
            if (p + 4 > end) throw new IOException("a map tile is cut short");
            // Little-endian, as protobuf stores fixed32.
            int v = (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
            p += 4;
            return v;
        }

        long fixed64() throws IOException {
            if (p + 8 > end) throw new IOException("a map tile is cut short");
            long v = 0;
            for (int k = 7; k >= 0; k--) v = (v << 8) | (b[p + k] & 0xffL);
            p += 8;
            return v;
        }

        void skip() throws IOException {
            switch (wire) {
                case 0 -> varint();
                case 1 -> p += 8;
                case 2 -> {
                    int n = length();
                    p += n;
                }
                case 5 -> p += 4;
                default -> throw new IOException("a map tile uses an unknown field type " + wire);
            }
            // A skip that runs past the message's end is an error.
            if (p > end) throw new IOException("a map tile is cut short");
        }
    }
}
