// A stand-in for an Overpass API server: answers a map query with the elements of a hand-made
// OSM extract (Overpass JSON, `out geom` shape) that touch the query's bounding box.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Overpass {

    /** The first "(south,west,north,east)" of the query. */
    private static final Pattern BOX = Pattern.compile(
            "\\((-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+),(-?[0-9.]+)\\)");

    private Overpass() {
    }

    /** Serves the extract on a loopback port (0 = any free port). */
    public static HttpServer start(int port, File extract) throws IOException {
        JsonArray all;
        try (Reader in = Files.newBufferedReader(extract.toPath())) {
            all = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("elements");
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            // Only the request body is read, so a GET with the query in its data parameter finds
            // no box and gets 400; Overpass answers both GET and POST.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = BOX.matcher(URLDecoder.decode(
                    body.startsWith("data=") ? body.substring(5) : body, StandardCharsets.UTF_8));
            int status = 400;
            String text = "no bounding box in the query";
            String log = "no bounding box";
            // Only the first box counts: filters, [out:...] and out modes are not read, so every
            // element whose bounds meet the box comes back as JSON, while Overpass runs the whole
            // query and defaults to XML.
            if (m.find()) {
                double s = Double.parseDouble(m.group(1));
                double w = Double.parseDouble(m.group(2));
                double n = Double.parseDouble(m.group(3));
                double e = Double.parseDouble(m.group(4));
                JsonArray hits = new JsonArray();
                for (JsonElement el : all) {
                    // south, west, north, east of the element's points
                    double[] b = {90, 180, -90, -180};
                    bounds(el.getAsJsonObject(), b);
                    if (b[0] <= n && b[2] >= s && b[1] <= e && b[3] >= w) {
                        hits.add(el);
                    }
                }
                JsonObject out = new JsonObject();
                out.addProperty("version", 0.6);
                out.add("elements", hits);
                status = 200;
                text = out.toString();
                log = "box " + m.group() + ": " + hits.size() + " of " + all.size() + " elements";
            }
            System.out.println("[overpass] " + ex.getRequestMethod() + " " + ex.getRequestURI()
                    + " " + status + ", " + log);
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type",
                    status == 200 ? "application/json" : "text/plain");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Widens b by a node's point, a way's geometry or a relation's members. */
    private static void bounds(JsonObject o, double[] b) {
        if (o.has("lat")) {
            double lat = o.get("lat").getAsDouble();
            double lon = o.get("lon").getAsDouble();
            b[0] = Math.min(b[0], lat);
            b[1] = Math.min(b[1], lon);
            b[2] = Math.max(b[2], lat);
            b[3] = Math.max(b[3], lon);
        }
        for (String key : new String[] {"geometry", "members"}) {
            if (o.has(key)) {
                for (JsonElement x : o.getAsJsonArray(key)) {
                    bounds(x.getAsJsonObject(), b);
                }
            }
        }
    }

    /** Arguments: port, extract file. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("[overpass] listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/api/interpreter");
    }
}
