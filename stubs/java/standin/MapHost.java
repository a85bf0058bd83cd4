// A stand-in for the HTTPS host of the map file (map-data.file): serves one .pmtiles file with
// Range requests on a loopback port, under a self-signed certificate made at start by the JDK's
// keytool, which this JVM then trusts through javax.net.ssl.trustStore.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MapHost {
    private static final String PASSWORD = "maphost";

    private MapHost() {
    }

    /** Arguments: the port (0 for any), the .pmtiles file, and the folder for the key store. */
    public static void main(String[] args) throws Exception {
        File store = new File(args[2], "maphost.p12");
        HttpsServer s = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("[maphost] serving https://127.0.0.1:" + s.getAddress().getPort() + "/"
                + new File(args[1]).getName() + "; trust it with -Djavax.net.ssl.trustStore="
                + store.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    /** Serves the file at /its-name, with a new key pair in {@code folder} that this JVM trusts. */
    public static HttpsServer start(int port, File pmtiles, File folder) throws Exception {
        folder.mkdirs();
        File store = new File(folder, "maphost.p12");
        store.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "maphost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", PASSWORD)
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(store, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/" + pmtiles.getName(), x -> serve(x, pmtiles));
        s.start();
        return s;
    }

    /** The whole file (200), or the part a {@code Range: bytes=a-b} header asks for (206). */
    private static void serve(HttpExchange x, File file) throws IOException {
        String range = x.getRequestHeaders().getFirst("Range");
        long size = file.length(), from = 0, to = size - 1;
        int code = 200;
        if (range != null) {
            // Handles one range with a start, bytes=a- or bytes=a-b; HTTP also allows a suffix
            // range bytes=-n, meaning the last n bytes, and a comma-separated list of ranges, and
            // neither is read here.
            String[] r = range.substring("bytes=".length()).split("-", -1);
            from = Long.parseLong(r[0]);
            if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            code = from < size ? 206 : 416;
        }
        System.out.println("[maphost] " + x.getRequestMethod() + " " + x.getRequestURI()
                + (range == null ? "" : " " + range) + " -> " + code);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (code == 416) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + size);
            x.sendResponseHeaders(416, -1);
            x.close();
            return;
        }
        if (code == 206) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        byte[] b = new byte[(int) (to - from + 1)];
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(from);
            f.readFully(b);
        }
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }
}
