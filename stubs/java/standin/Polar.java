// A stand-in for the Polar licence API that always refuses: every request (activate, validate,
// deactivate) is answered 404 with {"detail": "License key not found"}, so no key ever passes.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class Polar {

    private Polar() {
    }

    /** Refuses on a loopback port (0 = any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            // The body, key included, is read only to drain the request and is never checked; the
            // real licence service looks the key up.
            ex.getRequestBody().readAllBytes();
            System.out.println("[polar] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " 404");
            byte[] bytes = "{\"detail\": \"License key not found\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(404, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** Argument: port. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("[polar] listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/v1/customer-portal/license-keys");
    }
}
