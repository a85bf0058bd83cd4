package fyi.coolapps.blocktown;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the place a Google Maps link points at.
 *
 * <p>A long link states the place in one of a few shapes: {@code !3d<lat>!4d<lon>}
 * is the dropped pin, so it wins (the last one in the link); after that the
 * first pair in a query parameter such as {@code q=} or {@code ll=}; after that
 * the first pair in a {@code /place/}, {@code /search/} or {@code /dir/} path;
 * and last the {@code @lat,lng} frame the map was on, which is only a viewport.
 * Latitudes outside ±90, longitudes outside ±180 and exactly 0,0 are ignored.
 *
 * <p>Short links are followed by hand, one redirect at a time and only across
 * Google hosts, through consent pages' continue= parameter, until coordinates
 * turn up or there is nowhere left to go.
 */
final class Where {
    /** A signed decimal coordinate. */
    private static final String N = "(-?\\d{1,3}(?:\\.\\d+)?)";

    private Where() {}

    /**
     * A link can carry several pins. The last match is taken, and pairs out of range are skipped.
     */
    private static final Pattern PIN = Pattern.compile("!3d" + N + "!4d" + N);
    /**
     * The \+? accepts a plus before the longitude, since decode keeps it as a plus: q=48.85,+2.29.
     */
    private static final Pattern QUERY = Pattern.compile("[?&](?:q|query|ll|sll|center|destination|daddr)=\\s*" + N + "\\s*,\\s*\\+?" + N);
    /**
     * The optional segment skips a single name before the pair, as in /place/Some+Name/48.85,2.29.
     */
    private static final Pattern PATH = Pattern.compile("/(?:place|search|dir)/(?:[^/]*/)?\\s*" + N + "\\s*,\\s*\\+?" + N);
    private static final Pattern AT = Pattern.compile("@" + N + "," + N);

    /** Shapes of the short links that are followed. */
    private static final Pattern SHORT = Pattern.compile("^(?:https?://)?(?:maps\\.app\\.goo\\.gl|goo\\.gl/maps|g\\.co/kgs)/", Pattern.CASE_INSENSITIVE);
    /** Shapes of Google Maps links, long or short. */
    private static final Pattern GOOGLE = Pattern.compile("^(?:https?://)?(?:www\\.|maps\\.)?google\\.[a-z.]+/(?:maps)?|^(?:https?://)?maps\\.app\\.goo\\.gl/|^(?:https?://)?goo\\.gl/maps/", Pattern.CASE_INSENSITIVE);

    /** True for anything that looks like a link rather than a name. */
    static boolean isLink(String s) {
        var t = s.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("http://") || t.startsWith("https://")
                || t.startsWith("www.") || t.startsWith("maps.")
                || t.startsWith("goo.gl/") || t.startsWith("google.");
    }

    /** True when the link is a Google Maps link, on any Google domain. */
    static boolean isGoogleMaps(String s) {
        return GOOGLE.matcher(s.trim()).find();
    }

    /** True when the link is one of the short link shapes. */
    static boolean isShortLink(String s) {
        return SHORT.matcher(s.trim()).find();
    }

    /**
     * Follows a link's redirects until coordinates can be read off it, the
     * redirects end, or six hops have gone by, and returns the URL reached.
     * Throws when a hop is not https or leads off Google's hosts.
     */
    static String follow(String link, int timeoutSeconds, String version) throws IOException {
        var url = link.trim();
        // A bare host gets https, so that the protocol check below can pass.
        if (!url.startsWith("http")) url = "https://" + url;
        for (var hop = 0; hop < 6; hop++) {
            // Every hop is checked for coordinates before it is requested, so a long link that
            // already has them costs no request.
            if (fromLink(url) != null) return url;
            var u = new URL(url);
            var host = u.getHost().toLowerCase(Locale.ROOT);
            // the only hosts a link may pass through: the shorteners and Google's own domains
            if (!"https".equals(u.getProtocol())
                    || !(host.equals("maps.app.goo.gl") || host.equals("goo.gl")
                    || host.equals("g.co") || host.endsWith(".google.com")
                    || host.equals("google.com") || host.matches("(?:www\\.|maps\\.|consent\\.)?google\\.[a-z.]+"))) {
                throw new IOException("the link leads off Google Maps (" + host + ")");
            }
            var con = (HttpURLConnection) u.openConnection();
            // Redirects are followed by hand so that each target's host is checked before it is
            // requested.
            con.setInstanceFollowRedirects(false);
            // The timeout is given in seconds: 10 becomes 10000 ms for the connect and again for
            // the read.
            con.setConnectTimeout(timeoutSeconds * 1000);
            con.setReadTimeout(timeoutSeconds * 1000);
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Blocktown/" + version + " (Minecraft plugin; +https://plugins.example/blocktown)");
            var code = con.getResponseCode();
            var next = con.getHeaderField("Location");
            con.disconnect();
            // Any status other than 3xx, or a 3xx with no Location, ends the chain at the current
            // URL.
            if (code / 100 != 3 || next == null) return url; // the end of the road
            // Only a Location starting with "/" is resolved, against the current host. Any other
            // value is used as given.
            if (next.startsWith("/")) next = u.getProtocol() + "://" + u.getHost() + next;
            // a consent page carries the destination, percent-encoded, in its continue= parameter
            var cont = Pattern.compile("[?&]continue=([^&]+)").matcher(next);
            // The decoded destination goes through the same host and https check on the next pass.
            if (next.contains("consent.google.") && cont.find()) next = decode(cont.group(1));
            url = next;
        }
        // After six hops this is the last Location received, which has not itself been requested.
        return url; // ran out of hops
    }

    /** Reads the coordinates off a link as given; null when it has none. */
    static double[] fromLink(String link) {
        // Decoding first lets encoded separators such as %2C still match the patterns.
        var s = decode(link);
        // an explicit pin is the place; the rest are weaker signals
        var best = last(PIN, s);
        if (best == null) best = first(QUERY, s);
        if (best == null) best = first(PATH, s);
        if (best == null) best = first(AT, s);
        return best;
    }

    private static double[] last(Pattern p, String s) {
        var m = p.matcher(s);
        double[] found = null;
        while (m.find()) {
            var d = pair(m);
            if (d != null) found = d;
        }
        return found;
    }

    private static double[] first(Pattern p, String s) {
        var m = p.matcher(s);
        while (m.find()) {
            var d = pair(m);
            if (d != null) return d;
        }
        return null;
    }

    private static double[] pair(Matcher m) {
        try {
            // N allows up to three integer digits, so a value like 999 can match here and be
            // turned down below.
            double la = Double.parseDouble(m.group(1)), lo = Double.parseDouble(m.group(2));
            // 0,0 counts as no place. Returning null lets last() and first() move on to the next
            // match.
            if (Math.abs(la) > 90 || Math.abs(lo) > 180 || (la == 0 && lo == 0)) return null;
            return new double[] { la, lo };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Percent-decodes at most twice, keeping a plus sign as a plus. */
    private static String decode(String s) {
        var t = s.trim();
        // Two passes undo double encoding: %252C becomes %2C, then a comma.
        for (var i = 0; i < 2 && t.contains("%"); i++) {
            try {
                // Protecting + from URLDecoder keeps it from becoming a space, so a signed
                // longitude still reads.
                t = URLDecoder.decode(t.replace("+", "%2B"), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                // On a malformed escape, decoding stops and keeps what the earlier pass produced.
                break;
            }
        }
        return t;
    }
}
