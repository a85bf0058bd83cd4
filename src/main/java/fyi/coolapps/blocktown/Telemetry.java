/*
 * Accepts a settings address only when it parses as a URI with an https scheme in any case and a
 * host; null and parse errors give null.
 */
package fyi.coolapps.blocktown;

import java.net.URI;

/** Address checks for the settings. */
final class Telemetry {
    private Telemetry() {}

    /** The address as a URI when it is an absolute https address with a host, else null. */
    static URI endpoint(String address) {
        try {
            URI u = new URI(address);
            return "https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null ? u : null;
        } catch (Exception e) {
            return null;
        }
    }
}
