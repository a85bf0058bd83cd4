package fyi.coolapps.blocktown;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hand-made models for landmarks. The built-in ones live in the jar as landmarks.json;
 * the console's library can add to them or stand in for them.
 */
final class Landmarks {
    private Landmarks() {}

    static final class Model {
        final String id;
        final String name;
        final Map<String, String> tags;
        final List<Map<String, Object>> parts;
        final boolean replace;
        final double[] at;   // [lat, lon], or null
        final String credit; // who made the model, if given
        String pedestal;     // colour of a base to build under the model, if one is asked for

        Model(String id, String name, Map<String, String> tags, List<Map<String, Object>> parts, boolean replace, double[] at) {
            this(id, name, tags, parts, replace, at, null);
        }

        Model(String id, String name, Map<String, String> tags, List<Map<String, Object>> parts, boolean replace, double[] at, String credit) {
            this.id = id; this.name = name; this.tags = tags; this.parts = parts; this.replace = replace; this.at = at;
            this.credit = credit;
        }
    }

    /**
     * ALL is read from elsewhere and is concurrent. JAR and FROM_LIBRARY are only touched in
     * static init and in the synchronized library().
     */
    static final Map<String, Model> ALL = new ConcurrentHashMap<>();
    // the models from the jar, to fall back to when the library drops one
    private static final Map<String, Model> JAR = new HashMap<>();
    // What the library sent last time, so models it has since dropped can fall back to the jar's.
    private static final Set<String> FROM_LIBRARY = new HashSet<>();

    static {
        // Any failure here fails class initialisation, so Landmarks cannot be used without the
        // jar's file.
        try (InputStream in = Landmarks.class.getResourceAsStream("/landmarks.json")) {
            if (in == null) throw new IllegalStateException("landmarks.json is missing from the jar");
            var b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            load(Json.parse(new String(b.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("landmarks.json: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Model model(String key, Map<String, Object> m) {
            Map<String, String> tags = new HashMap<>();
            if (m.get("tags") instanceof Map) for (var t : ((Map<String, Object>) m.get("tags")).entrySet())
                tags.put(t.getKey(), String.valueOf(t.getValue()));
            List<Map<String, Object>> parts = new ArrayList<>();
            if (m.get("parts") instanceof List) for (Object p : (List<?>) m.get("parts"))
                if (p instanceof Map) parts.add((Map<String, Object>) p);
            double[] at = null;
            // "at" is kept only as exactly two numbers.
            if (m.get("at") instanceof List<?> ll && ll.size() == 2 && ll.get(0) instanceof Number && ll.get(1) instanceof Number)
                at = new double[] {((Number) ll.get(0)).doubleValue(), ((Number) ll.get(1)).doubleValue()};
            // A missing name becomes the text "null".
            Model out = new Model(key, String.valueOf(m.get("name")), Collections.unmodifiableMap(tags),
                Collections.unmodifiableList(parts), Boolean.TRUE.equals(m.get("replace")), at,
                m.get("credit") instanceof String s ? s : null);
            if (m.get("pedestal") instanceof Map<?, ?> p && p.get("colour") instanceof String s) out.pedestal = s;
            return out;
    }

    @SuppressWarnings("unchecked")
    private static void load(Object json) {
        for (var e : ((Map<String, Object>) json).entrySet()) {
            // Keys starting with "_" are skipped.
            if (e.getKey().startsWith("_")) continue; // _comment and friends
            var m = (Map<String, Object>) e.getValue();
            Model built = model(e.getKey(), m);
            // Kept in JAR as well, so a model the library later drops can fall back to this one.
            JAR.put(e.getKey(), built);
            ALL.put(e.getKey(), built);
        }
    }

    /**
     * Replace the library's models with what the console last handed over. Element ids
     * ("n", "w" or "r" and a number) count when all their parts are voxels, "@" ids when
     * they have an "at". Returns how many were taken.
     */
    @SuppressWarnings("unchecked")
    static synchronized int library(Map<String, Object> entries) {
        // Build the new set in full before exposing any of it.
        Map<String, Model> got = new HashMap<>();
        for (var e : entries.entrySet()) {
            // For example, "w123" matches, while "w" alone or more than 15 digits does not.
            boolean element = e.getKey().matches("[nwr][0-9]{1,15}");
            // only element ids and "@" ids are models
            if (!e.getKey().startsWith("@") && !element) continue;
            if (!(e.getValue() instanceof Map)) continue;
            Model m = model(e.getKey(), (Map<String, Object>) e.getValue());
            if (m.parts.isEmpty()) continue;
            boolean blocks = true; for (var p : m.parts) blocks &= "voxels".equals(p.get("shape"));
            // Element ids need every part to be voxels, and "@" ids need an "at". Anything else is
            // left out.
            if (element ? blocks : m.at != null) got.put(e.getKey(), m);
        }
        // Models the library dropped since last time fall back to the jar's, or go.
        for (String k : FROM_LIBRARY) if (!got.containsKey(k)) {
            Model jar = JAR.get(k);
            if (jar != null) ALL.put(k, jar); else ALL.remove(k);
        }
        FROM_LIBRARY.clear();
        // Remembered so the next call can tell which of these were dropped.
        FROM_LIBRARY.addAll(got.keySet());
        ALL.putAll(got);
        return got.size();
    }

    /**
     * Null is checked first because ConcurrentHashMap rejects null keys.
     */
    static Model of(String osmId) { return osmId == null ? null : ALL.get(osmId); }

    /** The feature's tags with the landmark's own tags laid over them. */
    static Map<String, String> apply(String osmId, Map<String, String> tags) {
        Model m = of(osmId);
        // With no landmark tags, the caller's own map comes back unchanged. Otherwise a new map is
        // built and the input is left alone.
        if (m == null || m.tags.isEmpty()) return tags;
        Map<String, String> t = new HashMap<>(tags);
        // Landmark tags win where both have the same key.
        t.putAll(m.tags);
        return t;
    }
}
