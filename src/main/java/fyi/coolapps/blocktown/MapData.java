package fyi.coolapps.blocktown;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Downloads the map data around the village site from the configured map
 * servers, asking them in turn.
 */
final class MapData {

    /**
     * Largest response the module will download (64 MiB).
     */
    static final int MAX_BYTES = 64 * 1024 * 1024;

    /** Seconds to wait before retrying when every map server was busy. */
    static final int RETRY_SECONDS = Math.max(0,
            Math.min(120, Integer.getInteger("blocktown.mapRetrySeconds", 20)));

    private MapData() {
    }

    /**
     * No server gave a definite refusal: the failures were busy answers
     * (429, 502, 503, 504), unfinished queries or connection errors, so a
     * later attempt may succeed.
     */
    private static final class Busy extends IOException {
        private static final long serialVersionUID = 1;

        Busy(String message) {
            super(message);
        }
    }

    /** Tells the caller when the map servers are being given a pause before a retry. */
    interface Retry {
        /** Called before the single second attempt with the seconds to wait. */
        void retrying(int seconds);
    }

    /**
     * Overpass query for a bounding box: buildings, roads, railways, land
     * use, leisure, natural features, water, parkings, squares and trees.
     */
    static String query(double south, double west, double north, double east) {
        // Locale.ROOT keeps a dot as the decimal mark. The order south, west, north, east is the
        // one the Overpass bbox expects.
        String box = String.format(Locale.ROOT, "(%.6f,%.6f,%.6f,%.6f)", south, west, north, east);
        return "[out:json][timeout:50];"
                + "(way[\"building\"]" + box + ";relation[\"building\"]" + box + ";"
                + "way[\"building:part\"]" + box + ";relation[\"building:part\"]" + box + ";"
                + "way[\"highway\"]" + box + ";"
                + "way[\"railway\"~\"^(rail|light_rail|narrow_gauge|subway|monorail|platform)$\"]" + box + ";"
                + "way[\"landuse\"]" + box + ";relation[\"landuse\"]" + box + ";"
                + "way[\"leisure\"]" + box + ";relation[\"leisure\"]" + box + ";"
                + "way[\"natural\"]" + box + ";relation[\"natural\"]" + box + ";"
                + "way[\"waterway\"]" + box + ";relation[\"waterway\"]" + box + ";"
                + "way[\"amenity\"=\"parking\"]" + box + ";"
                + "way[\"place\"=\"square\"]" + box + ";"
                + "node[\"natural\"=\"tree\"]" + box + ";);out geom qt;";
    }

    /**
     * Fetches the map data for a square of the given half size around a
     * point. If every server was busy, waits once and asks them all again;
     * any other failure ends the attempt at once.
     */
    static String fetch(double lat, double lon, double half,
                        List<String> servers, int timeoutSeconds, String version,
                        Retry retry) throws IOException {
        double dLat = half / 110574.0;
        // A degree of longitude shrinks with the cosine of the latitude. For half = 500 m at 60°,
        // dLat is about 0.00452° and dLon is about 500 / 55660 ≈ 0.00898°. Near the poles the box
        // grows very wide.
        double dLon = half / (111320.0 * StrictMath.cos(lat * Math.PI / 180.0));
        String body = "data=" + URLEncoder.encode(query(lat - dLat, lon - dLon,
                lat + dLat, lon + dLon), "UTF-8");
        try {
            return round(body, servers, timeoutSeconds, version);
        } catch (Busy busy) {
            if (retry != null) {
                retry.retrying(RETRY_SECONDS);
            }
            try {
                Thread.sleep(RETRY_SECONDS * 1000L);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
                // Keeps the interrupt flag set and reports a plain IOException, so an interrupted
                // wait never starts the second round.
                throw new IOException(busy.getMessage());
            }
            // This is the only retry. A second Busy reaches the caller as an ordinary IOException.
            return round(body, servers, timeoutSeconds, version);
        }
    }

    /**
     * Asks every configured server in turn and returns the first usable
     * answer. Throws {@link Busy} unless some server gave a non-busy error
     * status, so the caller can try one more round.
     */
    private static String round(String body, List<String> servers,
                                int timeoutSeconds, String version) throws IOException {
        String last = "no map server is set";
        // Starts true only when there is a server, so an empty list ends with a plain IOException
        // and no retry. Any non-busy status clears it for the whole round, while unfinished
        // queries and connection errors leave it as it is.
        boolean busy = !servers.isEmpty();
        for (String server : servers) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(server).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(timeoutSeconds * 1000);
                conn.setRequestProperty("User-Agent", "Blocktown/" + version
                        + " (Minecraft plugin; +https://maker.example/plugin;"
                        + " contact@maker.example)");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;"
                        + " charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                // The length must count the UTF-8 bytes rather than the characters, or the server
                // gets a truncated body.
                conn.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                }
                int code = conn.getResponseCode();
                if (code != 200) {
                    boolean busyCode = code == 429 || code == 502
                            || code == 503 || code == 504;
                    last = host(server) + " answered " + code
                            + (busyCode ? " (busy)" : "");
                    busy &= busyCode;
                    continue;
                }
                String text = read(conn.getInputStream());
                // A query that runs out of time can still answer 200, with the failure given in a
                // "remark". "runtime error" counts only when it comes after that key.
                int remark = text.indexOf("\"remark\"");
                if (remark >= 0 && text.indexOf("runtime error", remark) >= 0) {
                    last = host(server) + " could not finish the query";
                    continue;
                }
                return text;
            } catch (IOException e) {
                last = host(server) + ": "
                        + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } finally {
                if (conn != null) {
                    // Runs on every path, including the skipped non-200 and remark answers.
                    conn.disconnect();
                }
            }
        }
        throw busy ? new Busy(last) : new IOException(last);
    }

    private static String host(String url) {
        try {
            return new URL(url).getHost();
        } catch (IOException e) {
            // A malformed URL is an IOException here, so the raw string is shown instead.
            return url;
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[64 * 1024];
            int count;
            while ((count = is.read(buf)) > 0) {
                bytes.write(buf, 0, count);
                // The size is checked after each write, so up to one 64 KiB buffer past MAX_BYTES
                // is read before this throws.
                if (bytes.size() > MAX_BYTES) {
                    throw new IOException("the map data is too big");
                }
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
