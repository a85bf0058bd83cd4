/*
 * Turns a parsed Overpass-style element list into Feature records laid out in blocks around a
 * centre point. parse walks the elements in order. For each one it reads the id and tags, passing
 * the tags through Landmarks.apply when a landmark model claims the id. It builds geometry with
 * xz, points and join, picks a kind from the static KINDS table, and fills in building or line
 * fields. Landmark models then add a pedestal and one M piece per part through landmark, either on
 * their element or, for "@" models, around a square at their point. KINDS is filled once by the
 * static block and only read afterwards.
 */
package fyi.coolapps.blocktown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns OSM elements in the shape of an Overpass response (from the map servers or the map
 * file) into features in blocks around a centre: x east, z south, metres times the scale.
 */
final class Osm {
    private Osm() {}

    /** Building types built without windows. */
    static final Pattern NO_WINDOWS = Pattern.compile("^(garage|garages|carport|shed|roof|parking|silo|storage_tank|bunker|ruins|container|transformer_tower|water_tower|grandstand|stadium)$");
    /**
     * Finds the first unsigned decimal anywhere in the text, so "12.5 m" gives 12.5 and "approx 8"
     * gives 8.
     */
    private static final Pattern NUM = Pattern.compile("\\d+(\\.\\d+)?");
    /**
     * The sixteen points in clockwise order from north; an index times 22.5 gives degrees, so "SE"
     * at index 6 gives 135.
     */
    private static final List<String> COMPASS = Arrays.asList("N NNE NE ENE E ESE SE SSE S SSW SW WSW W WNW NW NNW".split(" "));
    /** Keys read for the kind, in order; the first known value wins. */
    private static final String[] KEYS = { "highway", "railway", "waterway", "natural", "landuse", "leisure", "amenity", "place" };
    /** key=value → kind, type, line width in metres, and "+" for roads with sidewalks unless tagged. */
    private static final Map<String, String> KINDS = new HashMap<>();

    static {
        // Groups are split on ";". The first word of each is the head: a kind letter, lower-case
        // type letters, optional width digits and an optional "+". The remaining words are the
        // key=value tags that map to it. parse later strips the head to its letters for the type
        // and reads its digits as the width, so "Lroad10+" becomes kind L, type "road", width 10,
        // with sidewalks.
        String kinds = "Agreen landuse=grass landuse=meadow landuse=village_green landuse=recreation_ground landuse=cemetery"
            + " leisure=park leisure=garden leisure=playground leisure=common natural=grassland natural=heath natural=scrub"
            + ";Aforest landuse=forest natural=wood;Astadium leisure=stadium;Apitch leisure=pitch;Atrack leisure=track"
            + ";Asand natural=beach natural=sand;Arock natural=bare_rock natural=scree"
            + ";Agravel natural=shingle landuse=quarry landuse=construction"
            + ";Apaved railway=platform;Aparking amenity=parking;Asquare place=square"
            + ";Awater natural=water waterway=riverbank waterway=dock landuse=reservoir landuse=basin leisure=swimming_pool"
            + ";Lroad14 highway=motorway;Lroad12 highway=trunk;Lroad10+ highway=primary;Lroad9+ highway=secondary"
            + ";Lroad8+ highway=tertiary;Lroad6+ highway=residential;Lroad6 highway=unclassified highway=road"
            + ";Lroad5 highway=living_street;Lroad4 highway=service;Lfoot3 highway=pedestrian highway=track"
            + ";Lfoot2 highway=footway highway=path highway=steps highway=bridleway;Lcycle2 highway=cycleway"
            + ";Lrail3 railway=rail railway=light_rail railway=narrow_gauge railway=subway railway=monorail"
            + ";Lwater10 waterway=river;Lwater8 waterway=canal;Lwater3 waterway=stream;Lwater2 waterway=ditch waterway=drain"
            + ";R natural=tree_row;T natural=tree";
        for (String g : kinds.split(";")) {
            String[] p = g.split(" ");
            // Every tag of a group maps to the whole head string; a key=value listed in two groups
            // would keep the later one.
            for (int i = 1; i < p.length; i++) KINDS.put(p[i], p[0]);
        }
    }

    /**
     * Which fields are set depends on k: rings for A and B, p for T, line for L and R, and spec,
     * centre, outline and hides for M pieces.
     */
    static final class Feature {
        /** A area, B building or part, L line, R tree row, T tree, M landmark piece. */
        char k;
        String t = "", id, c, rc, m, roof = "";
        List<double[]> rings, outline, hides;
        double[] line, p, centre;
        int w;
        /**
         * h and mh are already in blocks, multiplied by the scale and rounded; lv is the level
         * count as tagged, not scaled.
         */
        long h, mh, lv;
        boolean part, church, windows = true, sidewalk;
        /**
         * Degrees clockwise from north, or NaN when the direction tag is missing or unreadable.
         */
        double roofH, roofDir = Double.NaN;
        /** A landmark part as written, in metres. */
        Map<String, Object> spec;
    }

    /** The area centre of the first ring, or the mean of its points when it has no area. */
    static double[] centroid(List<double[]> rings) {
        // Only the first ring counts. For a multipolygon, parse puts outer rings first, so this is
        // an outer ring. Points are stored flat as x,z pairs.
        double[] r = rings.get(0);
        int n = r.length;
        double a = 0, x = 0, z = 0, mx = 0, mz = 0;
        for (int i = 0; i < n; i += 2) {
            // k wraps to 0, so the closing edge back to the first point is counted even when the
            // ring is not closed; a closed ring adds one zero-length edge that contributes
            // nothing.
            int k = (i + 2) % n;
            // c is the cross product of an edge; the sum a is twice the signed area, so either
            // winding works because the sign cancels in the division below.
            double c = r[i] * r[k + 1] - r[k] * r[i + 1];
            a += c; x += (r[i] + r[k]) * c; z += (r[i + 1] + r[k + 1]) * c;
            mx += r[i]; mz += r[i + 1];
        }
        // The area formula gives the mean as sum/(3a). For the square (0,0),(2,0),(2,2),(0,2): a =
        // 8 and x = z = 24, so the centre is (1,1). Otherwise n counts doubles, so mx*2/n is the
        // mean x. A single node, with n = 2, returns its own point.
        return Math.abs(a) > 1e-9 ? new double[] { x / (3 * a), z / (3 * a) } : new double[] { mx * 2 / n, mz * 2 / n };
    }

    /**
     * The features of {@code data} around (lat, lon). With {@code monuments}, landmark models add
     * their pieces: element-id models on their element, "@" models at their "at".
     */
    @SuppressWarnings("unchecked")
    static List<Feature> parse(Map<String, Object> data, double lat, double lon, int scale, boolean monuments) {
        // A scale below 1 is treated as 1.
        double s = Math.max(1, scale);
        // The same constants as MapData and MapFile, so the fetched square lands on ±half·scale.
        double[] o = { lat, lon, 111320.0 * StrictMath.cos(lat * Math.PI / 180.0) * s, 110574.0 * s };
        List<Feature> out = new ArrayList<>();
        // data must hold an "elements" list of maps; the casts throw otherwise.
        for (Object el : (List<?>) data.get("elements")) {
            Map<String, Object> e = (Map<String, Object>) el;
            String type = String.valueOf(e.get("type"));
            // The map file names elements "w123"; Overpass gives the type and a number.
            String id = e.get("osm") instanceof String v ? v
                : e.get("id") instanceof Number n ? type.charAt(0) + Long.toString(n.longValue()) : null;
            Map<String, String> own = new HashMap<>();
            if (e.get("tags") instanceof Map<?, ?> m) m.forEach((a, b) -> own.put(String.valueOf(a), String.valueOf(b)));
            // Only with monuments on is a model looked up; with one, its tags replace the
            // element's own tags for every decision below.
            Landmarks.Model lm = monuments ? Landmarks.of(id) : null;
            Map<String, String> t = lm != null ? Landmarks.apply(id, own) : own;
            List<double[]> geo = new ArrayList<>();
            if (e.get("geometry") instanceof List<?> g) geo.add(points(o, g));
            else if (e.get("members") instanceof List<?> ms) {
                // Other relations, such as waterway routes, are lines, not areas.
                if (!t.getOrDefault("type", "multipolygon").equals("multipolygon")) continue;
                // Members with role "inner" go to inner and all others to outer; members without
                // geometry are skipped. Outer rings are added before inner rings so that
                // geo.get(0) is an outer ring.
                List<double[]> outer = new ArrayList<>(), inner = new ArrayList<>();
                for (Object x : ms)
                    if (((Map<?, ?>) x).get("geometry") instanceof List<?> g)
                        ("inner".equals(((Map<?, ?>) x).get("role")) ? inner : outer).add(points(o, g));
                geo.addAll(join(outer));
                geo.addAll(join(inner));
            } else geo.add(xz(o, ((Number) e.get("lat")).doubleValue(), ((Number) e.get("lon")).doubleValue()));

            // Any building or building:part tag makes a building. A highway tagged area=yes with a
            // known highway kind becomes a paved area. Otherwise the first KEYS tag found in KINDS
            // wins. A missing tag becomes "null", which is not a KINDS key, and "_link" is
            // dropped, so highway=primary_link maps like primary.
            String b = t.get("building"), head = null;
            if (b != null || t.containsKey("building:part")) head = "B";
            else if ("yes".equals(t.get("area")) && KINDS.containsKey("highway=" + t.get("highway"))) head = "Apaved";
            else for (String key : KEYS) if (head == null) head = KINDS.get(key + "=" + String.valueOf(t.get(key)).replace("_link", ""));
            // Trees are nodes, everything else has a shape; lines in tunnels are not seen.
            if (head != null && (head.charAt(0) == 'T') == type.equals("node")
                    && !(head.charAt(0) == 'L' && !t.getOrDefault("tunnel", "no").equals("no"))) {
                Feature f = new Feature();
                // The type keeps only the head's lower-case letters: "Apaved" gives "paved" and
                // "Lfoot3" gives "foot". For B it is "" until it is replaced below.
                f.k = head.charAt(0); f.id = id; f.t = head.replaceAll("[^a-z]", "");
                if (f.k == 'B') {
                    // Only a building:part without a building tag is a part; with both, the
                    // building tag gives the type.
                    f.part = b == null;
                    f.t = (f.part ? t.get("building:part") : b).toLowerCase(Locale.ROOT);
                    // Tag values are read with num, so "12 m" at scale 2 gives h = 24. Missing
                    // values give 0.
                    f.h = Math.round(num(t.get("height"), 0) * s);
                    f.mh = Math.round(num(t.get("min_height"), 0) * s);
                    f.lv = Math.round(num(t.get("building:levels"), 0));
                    f.roof = t.getOrDefault("roof:shape", "").toLowerCase(Locale.ROOT);
                    f.roofH = num(t.get("roof:height"), 0) * s;
                    String dir = t.getOrDefault("roof:direction", "");
                    int ci = COMPASS.indexOf(dir.toUpperCase(Locale.ROOT));
                    // A compass word maps through COMPASS and anything else reads as a number:
                    // "SE" gives 135, "200" gives 200, and text without digits gives NaN.
                    f.roofDir = ci >= 0 ? ci * 22.5 : num(dir, Double.NaN);
                    f.c = t.get("building:colour");
                    f.rc = t.get("roof:colour");
                    f.m = t.get("building:material");
                    f.church = "place_of_worship".equals(t.get("amenity")) || f.t.matches("church|cathedral|chapel");
                    // find on an anchored pattern needs the whole type to match, so "garage" has
                    // no windows but "garage_large" keeps them.
                    f.windows = !NO_WINDOWS.matcher(f.t).find();
                }
                // Areas and buildings keep all rings. Trees and lines keep only the first array in
                // geo.
                if (f.k == 'A' || f.k == 'B') f.rings = geo;
                else if (f.k == 'T') f.p = geo.get(0);
                else f.line = geo.get(0);
                if (f.k == 'L') {
                    // The width tag wins; otherwise the digits of the head are used. The result is
                    // multiplied by the scale, rounded, and kept at least 1. highway=primary at
                    // scale 2 gives 20, and width=3.5 at scale 1 gives 4.
                    f.w = (int) Math.max(1, Math.round(num(t.get("width"), num(head, 0)) * s));
                    String sw = t.get("sidewalk");
                    // Only roads get sidewalks. Without a sidewalk tag, the "+" in the head
                    // decides; with one, any value but "no" or "none" counts. Residential with
                    // sidewalk=no gives false, and service with sidewalk=both gives true.
                    f.sidewalk = f.t.equals("road") && (sw == null ? head.endsWith("+") : !sw.matches("no|none"));
                }
                out.add(f);
            }
            // This runs even when the element gave no feature, such as a tunnel line, so the
            // landmark still appears at the element's place.
            if (lm != null) landmark(out, lm, geo, centroid(geo), s);
        }
        // These models have no element; they are placed by their lat and lon and appended after
        // all element features.
        if (monuments) for (Landmarks.Model m : Landmarks.ALL.values()) {
            if (!m.id.startsWith("@") || m.at == null) continue;
            // A square around the point, wide enough for every part.
            double[] c = xz(o, m.at[0], m.at[1]);
            double r = 0;
            for (Map<String, Object> p : m.parts) {
                // A known model file gives its own footprint. Otherwise the largest side value in
                // the spec is used.
                Monuments.Model vm = Monuments.get(String.valueOf(p.get("file")));
                double side = vm != null ? Math.max(vm.W, vm.L)
                    : Math.max(num(p.get("side0"), 0), Math.max(num(p.get("side1"), 0), num(p.get("side"), 0)));
                // The half-width is half the side plus the larger offset: side 10 with dx 4 and dz
                // -6 gives 11 metres. It is multiplied by the scale below.
                r = Math.max(r, side / 2 + Math.max(Math.abs(num(p.get("dx"), 0)), Math.abs(num(p.get("dz"), 0))));
            }
            r *= s;
            // A closed square ring of five points: north-west, north-east, south-east, south-west,
            // then north-west again.
            landmark(out, m, List.of(new double[] { c[0] - r, c[1] - r, c[0] + r, c[1] - r, c[0] + r, c[1] + r, c[0] - r, c[1] + r, c[0] - r, c[1] - r }), c, s);
        }
        return out;
    }

    /** One piece per part, and the pedestal building when one is asked for. */
    private static void landmark(List<Feature> out, Landmarks.Model m, List<double[]> outline, double[] centre, double s) {
        // The pedestal is a windowless building in the model's colour, 3 metres high times the
        // scale, over the same outline.
        if (m.pedestal != null) {
            Feature f = new Feature();
            // The '#' keeps it out of the landmark's own hides.
            f.k = 'B'; f.id = m.id + "#pedestal"; f.rings = outline; f.c = m.pedestal;
            f.h = Math.round(3 * s); f.windows = false;
            out.add(f);
        }
        for (int i = 0; i < m.parts.size(); i++) {
            Feature f = new Feature();
            // Ids take the form "model#index"; the spec map is shared with the model, not copied
            // here. A part without a shape gets the type "null".
            f.k = 'M'; f.id = m.id + "#" + i; f.spec = m.parts.get(i); f.t = String.valueOf(f.spec.get("shape"));
            // All parts share the same centre and outline arrays. hides is set only for models
            // that replace what stands there.
            f.centre = centre; f.outline = outline; f.hides = m.replace ? outline : null;
            out.add(f);
        }
    }

    /** A number from a tag ("12", "12.5 m") or spec value, else {@code def}. */
    private static double num(Object v, double def) {
        // Numbers pass through unchanged; anything else is read as text, so null becomes "null"
        // and gives def.
        if (v instanceof Number n) return n.doubleValue();
        Matcher m = NUM.matcher(String.valueOf(v));
        return m.find() ? Double.parseDouble(m.group()) : def;
    }

    private static double[] xz(double[] o, double lat, double lon) {
        // x grows east with longitude and z grows south as latitude falls. A point 0.0001° north
        // of the centre at scale 1 gets z of about -11.06.
        return new double[] { (lon - o[1]) * o[2], (o[0] - lat) * o[3] };
    }

    private static double[] points(double[] o, List<?> g) {
        // The result is a flat x,z pair for each point, in the order given.
        double[] r = new double[g.size() * 2];
        for (int i = 0; i < g.size(); i++) {
            Map<?, ?> p = (Map<?, ?>) g.get(i);
            double[] q = xz(o, ((Number) p.get("lat")).doubleValue(), ((Number) p.get("lon")).doubleValue());
            r[2 * i] = q[0]; r[2 * i + 1] = q[1];
        }
        return r;
    }

    /** Member ways joined end to end, turned where needed, until each ring closes. */
    private static List<double[]> join(List<double[]> ways) {
        // Empties the list it is given. Each ring starts from the first remaining way, and ways
        // that never meet another are returned as open rings of their own.
        List<double[]> out = new ArrayList<>();
        while (!ways.isEmpty()) {
            double[] r = ways.remove(0);
            // Matching uses exact double equality. This works because shared nodes pass through
            // the same xz with the same origin. The loop ends once the ring's last point equals
            // its first.
            for (int i = 0; i < ways.size() && (r[0] != r[r.length - 2] || r[1] != r[r.length - 1]); i++) {
                double[] w = ways.get(i);
                int n = r.length, m = w.length;
                // A way joins when it starts at the ring's end (fwd) or ends there; in the second
                // case it is walked backwards.
                boolean fwd = w[0] == r[n - 2] && w[1] == r[n - 1];
                if (!fwd && (w[m - 2] != r[n - 2] || w[m - 1] != r[n - 1])) continue;
                ways.remove(i);
                // The shared point is not repeated, so m - 2 values are added. Ring A,B joined
                // with way C,B appends C and gives A,B,C.
                r = Arrays.copyOf(r, n + m - 2);
                for (int q = 2; q < m; q += 2) {
                    int from = fwd ? q : m - 2 - q;
                    r[n + q - 2] = w[from]; r[n + q - 1] = w[from + 1];
                }
                // The scan restarts from the beginning, because a way skipped earlier may fit the
                // new end.
                i = -1;
            }
            out.add(r);
        }
        return out;
    }
}
