package fyi.coolapps.blocktown;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/// Polar's license-key answer: one tier or the other, with a grace period: a check that cannot reach
/// Polar does not revoke a paid license on the spot. The last valid answer is saved in `license.properties`;
/// inside seven days of it the server keeps Pro, and outside that it stands down even when Polar is still unreachable.
final class License {

    /**
     * The id is what save() writes under "tier" and tierOf() reads back; the label only appears in
     * messages. Renaming an id makes saved Pro verdicts load as Free.
     */
    enum Tier {
        FREE("free", "Free"),
        PRO("pro", "Pro"),
        PRO_LIFETIME("pro_lifetime", "Pro Lifetime");

        /// What is saved and shown.
        final String id;
        final String label;

        Tier(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /// Posts a JSON body to Polar and returns the answer.
    interface Http {
        Answer post(String url, String json, int timeoutSeconds) throws IOException;
    }

    /// Polar's answer as received: status and body.
    static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /// Pro survives this long after the last valid answer when Polar cannot be asked.
    static final long GRACE = TimeUnit.DAYS.toMillis(7L);

    /**
     * Twelve hours in milliseconds: 43,200,000.
     */
    static final long EVERY = TimeUnit.HOURS.toMillis(12L);

    /**
     * Matched against the normalized key, so lower-case hex passes too. A full key is 42
     * characters: "BTPRO-" plus 8-4-4-4-12 hex groups with dashes.
     */
    private static final Pattern KEY = Pattern.compile(
            "BTPRO-[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}");

    static final String BASE = "https://api.polar.sh/v1/customer-portal/license-keys";

    String orgId;
    String proBenefit;
    String lifetimeBenefit;
    String base = BASE;
    Http http;

    private final File state;
    private final Logger log;
    /**
     * These fields are volatile so that the getters can read them without the lock that load,
     * check and deactivate hold.
     */
    private volatile Tier tier = Tier.FREE;
    private volatile String key = "";
    private volatile String activation = "";
    private volatile String why = Messages.get("license.no-key");
    private volatile long lastValid;
    private volatile long expires;
    private volatile long lastCheck;

    /// Reads the organization and benefit ids from the bundled `/license.properties`; the system
    /// properties `blocktown.polarOrg`, `blocktown.polarProBenefit`, `blocktown.polarLifetimeBenefit`
    /// and `blocktown.polarBase` override them and the API base. `version` goes into the User-Agent.
    License(File home, Logger log, String version) {
        state = new File(home, "license.properties");
        this.log = log;
        Properties p = new Properties();
        try (InputStream in = License.class.getResourceAsStream("/license.properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            // unreadable: the product ids stay empty
        }
        orgId = System.getProperty("blocktown.polarOrg",
                p.getProperty("polar.organization-id", "")).trim();
        proBenefit = System.getProperty("blocktown.polarProBenefit",
                p.getProperty("polar.pro-benefit-id", "")).trim();
        lifetimeBenefit = System.getProperty("blocktown.polarLifetimeBenefit",
                p.getProperty("polar.lifetime-benefit-id", "")).trim();
        base = System.getProperty("blocktown.polarBase", BASE);
        // The default posts through HttpURLConnection with the plugin version in the User-Agent;
        // the field can be replaced.
        http = (url, json, timeout) -> post(url, json, timeout, version);
    }

    boolean pro() {
        return tier != Tier.FREE;
    }

    Tier tier() {
        return tier;
    }

    String why() {
        return why;
    }

    /// When check last ran, in epoch milliseconds; 0 for never.
    long lastCheck() {
        return lastCheck;
    }

    /// Without an organization id no key can be checked.
    boolean configured() {
        return !orgId.isEmpty();
    }

    /// One rule for the saved value and the one in config.yml, so that a lower-case paste
    /// counts as the same key.
    static String normalize(String k) {
        // Locale.ROOT keeps upper-casing independent of the server's locale; with a Turkish
        // locale, for instance, "i" would not become "I".
        return k == null ? "" : k.trim().toUpperCase(Locale.ROOT);
    }

    /// Our own issued key, catching typos before they reach Polar.
    static boolean wellFormed(String k) {
        return KEY.matcher(normalize(k)).matches();
    }

    /// For printing: the head plus the tail, never the whole key.
    static String mask(String k) {
        String n = normalize(k);
        // A 42-character key prints as its first 6 and last 4 characters around an ellipsis.
        // Anything under 12 characters is shown whole, since that would not hide much.
        return n.length() < 12 ? n : n.substring(0, 6) + "…" + n.substring(n.length() - 4);
    }

    /// Applies the saved verdict, if it belongs to the key in config.yml and is still in time.
    /// A previous grace period wakes up just as well. What is absent or stale changes nothing:
    /// the live answer decides.
    synchronized void load(String configKey) {
        key = normalize(configKey);
        Properties p = stored();
        // Saved values count only for the same key; otherwise the saved activation and times are
        // ignored and cleared here.
        if (!key.isEmpty() && key.equals(normalize(p.getProperty("key", "")))) {
            activation = p.getProperty("activation", "");
            lastValid = parseLong(p.getProperty("last-valid"));
            expires = parseLong(p.getProperty("expires"));
            Tier t = tierOf(p.getProperty("tier", "free"));
            long now = System.currentTimeMillis();
            // This is the same rule as unknown(): paid, under 7 days since the last valid answer,
            // and not past a nonzero expiry. Six days old restores Pro; seven days does not.
            if (t != Tier.FREE && now - lastValid < GRACE
                    && !(expires != 0L && expires <= now)) {
                tier = t;
                why = Messages.get("license.last-checked", "when",
                        Instant.ofEpochMilli(lastValid));
            }
        } else {
            activation = "";
            lastValid = 0L;
            expires = 0L;
        }
        if (key.isEmpty()) {
            why = Messages.get("license.no-key");
        }
    }

    /// Asks Polar about the key: activates it when this server has no activation yet, validates
    /// the activation otherwise. An activation Polar no longer knows is taken anew once.
    synchronized String check(String configKey, String label, int timeoutSeconds) {
        String k = normalize(configKey);
        // release() reads key and activation, so it has to run before they are overwritten;
        // adopt() then picks up a saved activation for the new key.
        if (!k.equals(key)) {
            // a new key: free the old key's activation first
            release(timeoutSeconds);
            key = k;
            activation = "";
            lastValid = 0L;
            expires = 0L;
            adopt();
        }
        // This is set before the early returns, so a check without a key still counts as run.
        lastCheck = System.currentTimeMillis();
        if (k.isEmpty()) {
            return set(Tier.FREE, Messages.get("license.no-key"));
        }
        if (!wellFormed(k)) {
            return set(Tier.FREE, Messages.get("license.config-bad-key"));
        }
        if (!configured()) {
            return set(Tier.FREE, Messages.get("license.not-on-sale"));
        }
        // A second round happens only after the 404 branch below clears a lost activation. If that
        // happens twice, the loop ends in lost-twice.
        for (int round = 0; round < 2; round++) {
            boolean activating = activation.isEmpty();
            String body = "{\"key\":" + q(k)
                    + ",\"organization_id\":" + q(orgId)
                    + (activating ? ",\"label\":" + q(label) : ",\"activation_id\":" + q(activation))
                    + '}';
            Answer answer;
            try {
                answer = http.post(base + (activating ? "/activate" : "/validate"),
                        body, timeoutSeconds);
            } catch (IOException e) {
                return unknown(Messages.get("license.unreachable", "error", e.getMessage()));
            }
            Map<String, Object> o = object(answer.body);
            // Redirects are not followed, so a 3xx ends here. These cases, and a body that is not
            // a JSON object even with a 2xx, are "no answer" and keep any grace period.
            if (answer.status >= 500 || answer.status == 429 || answer.status / 100 == 3
                    || o == null) {
                return unknown(Messages.get("license.no-answer", "status", answer.status));
            }
            if (answer.status / 100 != 2) {
                String d = detail(o);
                // A limit message on a 404 is excluded here so that it reaches the
                // in-use-elsewhere branch instead.
                if (!activating && answer.status == 404
                        && d.toLowerCase(Locale.ROOT).contains("activation") && !atLimit(d)) {
                    // the activation is gone at Polar: take a new one
                    activation = "";
                    continue;
                }
                if (atLimit(d)) {
                    // the activation limit is reached: the key is in use elsewhere
                    return set(Tier.FREE, Messages.get("license.elsewhere"));
                }
                // Any other refusal goes Free at once, without grace.
                return set(Tier.FREE, d.isEmpty()
                        ? Messages.get("license.refused")
                        : Messages.get("license.refused-why", "detail", d));
            }
            Map<String, Object> lk = o;
            if (activating) {
                Object id = o.get("id");
                if (!(id instanceof String) || ((String) id).isEmpty()) {
                    return unknown(Messages.get("license.no-activation"));
                }
                // The new activation is kept even if the verdict below refuses, and set() saves
                // it.
                activation = (String) id;
                // /activate wraps the key object under "license_key"; /validate returns the key
                // object itself.
                lk = o.get("license_key") instanceof Map ? cast(o.get("license_key")) : null;
            }
            return verdict(lk);
        }
        return unknown(Messages.get("license.lost-twice"));
    }

    /// Frees the activation and erases everything saved.
    synchronized String deactivate(int timeoutSeconds) {
        // release() needs the key, so the key is cleared only afterwards. With an empty key, set()
        // does not save, and forget() then removes the file.
        String result = release(timeoutSeconds);
        key = "";
        set(Tier.FREE, Messages.get("license.no-key"));
        forget();
        return result;
    }

    /// Takes over the saved activation when it belongs to the current key.
    private void adopt() {
        if (key.isEmpty()) {
            return;
        }
        Properties p = stored();
        if (!key.equals(normalize(p.getProperty("key", "")))) {
            return;
        }
        activation = p.getProperty("activation", "");
        lastValid = parseLong(p.getProperty("last-valid"));
        expires = parseLong(p.getProperty("expires"));
    }

    /// The saved state; an unreadable file logs a warning and counts as empty.
    private Properties stored() {
        Properties p = new Properties();
        if (state.exists()) {
            try (InputStream in = new FileInputStream(state)) {
                p.load(in);
            } catch (IOException | IllegalArgumentException e) {
                log.warning("license.properties: " + e.getMessage());
            }
        }
        return p;
    }

    private void forget() {
        if (state.exists() && !state.delete()) {
            log.warning("Could not delete license.properties; its activation is gone, and the next check takes a new one.");
        }
    }

    /// Frees this server's activation at Polar; null when that worked or there was none,
    /// otherwise what went wrong. The activation is dropped locally either way.
    private String release(int timeoutSeconds) {
        // A 404 from /deactivate counts as already freed. The activation is cleared locally even
        // when the call fails.
        if (!key.isEmpty() && !activation.isEmpty() && configured()) {
            String body = "{\"key\":" + q(key)
                    + ",\"organization_id\":" + q(orgId)
                    + ",\"activation_id\":" + q(activation) + "}";
            try {
                Answer answer = http.post(base + "/deactivate", body, timeoutSeconds);
                activation = "";
                return answer.status / 100 != 2 && answer.status != 404
                        ? Messages.get("license.answered", "status", Integer.valueOf(answer.status))
                        : null;
            } catch (IOException e) {
                activation = "";
                return Messages.get("license.release-unreachable", "error", e.getMessage());
            }
        }
        activation = "";
        return null;
    }

    /// Turns Polar's license key object into a tier: organization, benefit, status and expiry.
    private String verdict(Map<String, Object> lk) {
        if (lk == null || !(lk.get("status") instanceof String)) {
            return unknown(Messages.get("license.unreadable"));
        }
        Object org = lk.get("organization_id");
        // The organization is compared only when Polar sends one as a string.
        if (org instanceof String && !org.equals(orgId)) {
            return set(Tier.FREE, Messages.get("license.not-for-blocktown"));
        }
        String benefit = lk.get("benefit_id") instanceof String ? (String) lk.get("benefit_id") : "";
        Tier t;
        // Lifetime is tested first, so if both ids are the same it wins.
        if (!lifetimeBenefit.isEmpty() && benefit.equals(lifetimeBenefit)) {
            t = Tier.PRO_LIFETIME;
        } else if (!proBenefit.isEmpty() && benefit.equals(proBenefit)) {
            t = Tier.PRO;
        } else if (!proBenefit.isEmpty() || !lifetimeBenefit.isEmpty()) {
            return set(Tier.FREE, Messages.get("license.not-for-blocktown"));
        } else {
            // no benefit ids configured: any granted key counts as Pro
            t = Tier.PRO;
        }
        String status = ((String) lk.get("status")).toLowerCase(Locale.ROOT);
        if (!status.equals("granted")) {
            return set(Tier.FREE, status.equals("revoked")
                    ? Messages.get("license.revoked")
                    : Messages.get("license.status-other", "status", status));
        }
        // Lifetime keys ignore expires_at.
        long exp = t == Tier.PRO_LIFETIME ? 0L : instant(lk.get("expires_at"));
        long now = System.currentTimeMillis();
        if (exp != 0L && exp <= now) {
            return set(Tier.FREE, Messages.get("license.expired", "when", Instant.ofEpochMilli(exp)));
        }
        // expires and lastValid move only on a granted, unexpired answer; every other outcome
        // leaves the grace clock where it was.
        expires = exp;
        lastValid = now;
        return set(t, exp != 0L
                ? Messages.get("license.checked-until", "tier", t.label, "when", Instant.ofEpochMilli(exp))
                : Messages.get("license.checked", "tier", t.label));
    }

    /// No usable answer: a paid tier stays inside its grace period, otherwise the server goes free.
    private String unknown(String what) {
        long now = System.currentTimeMillis();
        // lastValid is left unchanged here, so repeated failures never extend grace. It ends at
        // lastValid plus 7 days.
        if (tier != Tier.FREE && now - lastValid < GRACE && (expires == 0L || expires > now)) {
            why = Messages.get("license.grace", "what", what,
                    "when", Instant.ofEpochMilli(lastValid + GRACE));
            save();
            return why;
        }
        return set(Tier.FREE, Messages.get("license.free-until", "what", what));
    }

    private String set(Tier t, String reason) {
        tier = t;
        why = reason;
        save();
        return reason;
    }

    /// Saves the key, its activation and the verdict. Without an activation, another key's
    /// saved activation is not overwritten.
    private void save() {
        // Without a key there is nothing to tie a saved verdict to.
        if (key.isEmpty()) {
            return;
        }
        // A key still waiting for its first activation must not erase the activation another key
        // holds in the file.
        if (activation.isEmpty()) {
            Properties kept = stored();
            String other = normalize(kept.getProperty("key", ""));
            if (!other.isEmpty() && !other.equals(key)
                    && !kept.getProperty("activation", "").isEmpty()) {
                return;
            }
        }
        Properties p = new Properties();
        p.setProperty("key", key);
        p.setProperty("activation", activation);
        p.setProperty("tier", tier.id);
        p.setProperty("last-valid", String.valueOf(lastValid));
        p.setProperty("expires", String.valueOf(expires));
        File dir = state.getParentFile();
        // When the folder cannot be created, nothing is saved and no warning is logged.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(state)) {
            p.store(out, "Blocktown Pro: what Polar last said about the key in "
                    + "config.yml, with this server's activation. It is kept outside "
                    + "plugins/Blocktown/ so that a reset keeps the license; "
                    + "/blocktown license deactivate removes it.");
        } catch (IOException e) {
            log.warning("Could not save license.properties: " + e.getMessage());
        }
    }

    private static Tier tierOf(String id) {
        for (Tier t : Tier.values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return Tier.FREE;
    }

    private static long parseLong(String s) {
        try {
            return s == null ? 0L : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            // An unreadable number counts as 0: for last-valid that means grace is long over, for
            // expires it means no expiry.
            return 0L;
        }
    }

    /// An ISO timestamp in epoch milliseconds, with or without offset; 0 when absent or unreadable.
    private static long instant(Object iso) {
        // The formats are tried in this order: UTC with "Z", then with an offset, then without a
        // zone, read as UTC.
        if (!(iso instanceof String) || ((String) iso).trim().isEmpty()) {
            return 0L;
        }
        String s = ((String) iso).trim();
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            } catch (DateTimeParseException e1) {
                try {
                    return Instant.parse(s + "Z").toEpochMilli();
                } catch (DateTimeParseException e2) {
                    return 0L;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    /// The body as a JSON object, or null when it is none.
    private static Map<String, Object> object(String body) {
        try {
            Object o = Json.parse(body == null ? "" : body);
            return o instanceof Map ? cast(o) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /// Polar's error detail, cleaned of control characters, with the key masked and the length capped.
    private String detail(Map<String, Object> o) {
        Object d = o.get("detail");
        String text = d instanceof String ? (String) d : "";
        // A detail can be a plain string or a list of error objects; only the first object's "msg"
        // is used.
        if (d instanceof List && !((List<?>) d).isEmpty() && ((List<?>) d).get(0) instanceof Map) {
            Object m = ((Map<?, ?>) ((List<?>) d).get(0)).get("msg");
            text = m instanceof String ? (String) m : "";
        }
        // Control characters become spaces, so a detail cannot break a log or chat line.
        text = text.replaceAll("[\\p{Cntrl}]", " ").trim();
        if (!key.isEmpty()) {
            text = text.replace(key, mask(key));
        }
        // Cap: 160 characters plus an ellipsis.
        return text.length() > 160 ? text.substring(0, 160) + "…" : text;
    }

    /// A JSON string literal.
    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < ' ') {
                b.append(String.format(Locale.ROOT, "\\u%04x", Integer.valueOf(c)));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static Answer post(String url, String json, int timeoutSeconds, String version)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        // Seconds to milliseconds; a timeout of 0 means HttpURLConnection waits indefinitely.
        c.setConnectTimeout(timeoutSeconds * 1000);
        c.setReadTimeout(timeoutSeconds * 1000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent",
                "Blocktown/" + version + " (Minecraft plugin; +https://plugins.example/blocktown)");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Error statuses put their body on the error stream, which may be null.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream r = in) {
                byte[] buf = new byte[4096];
                int n;
                // the body is read up to about 256 KiB
                while ((n = r.read(buf)) > 0 && all.size() < 262144) {
                    all.write(buf, 0, n);
                }
            }
        }
        c.disconnect();
        return new Answer(status, new String(all.toByteArray(), StandardCharsets.UTF_8));
    }

    /// Whether Polar's detail says the key's activation limit is reached.
    static boolean atLimit(String detail) {
        // This is a text match on Polar's wording; any detail containing "limit" counts.
        String d = detail.toLowerCase(Locale.ROOT);
        return d.contains("limit") || d.contains("only allows");
    }
}
