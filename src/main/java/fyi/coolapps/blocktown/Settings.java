package fyi.coolapps.blocktown;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

/** The plugin's settings, read from config.yml, and the Free and Pro limits. */
final class Settings {
    static final int FREE_MAX_SIZE = 64;
    static final int PRO_MAX_SIZE = 1024;
    static final int FREE_MAX_SCALE = 2;
    static final int PRO_MAX_SCALE = 5;
    static final int FREE_BUILDS_PER_DAY = 3;
    static final int MIN_SIZE = 16;

    /** The map data file used when none is configured. */
    static final String DEFAULT_MAP_FILE =
            "https://tiles.example/blocktown-world.pmtiles";
    /** Overpass servers used when none are configured, tried in order. */
    static final List<String> DEFAULT_SERVERS = Arrays.asList(
            "https://overpass.private.coffee/api/interpreter",
            "https://maps.mail.ru/osm/tools/overpass/api/interpreter");

    int defaultSize = 64;
    int maxSize = PRO_MAX_SIZE;
    int blocksPerTick = 4000;
    int confirmSeconds = 300;
    int clearAbove = 6;
    int border = 4;
    int timeoutSeconds = 60;
    boolean blend = true;
    boolean trees = true;
    boolean laneMarks = true;
    /** Whether builds can be undone. */
    boolean undo = true;
    /** Whether telemetry is sent. */
    boolean telemetry = true;
    /** Whether a build is previewed before it is built. */
    boolean preview = true;

    /** Whether adventure zones are enabled. */
    boolean adventureZones = true;

    /** Whether mobs may spawn by themselves inside towns. */
    boolean mobSpawns = false;

    /** Whether monuments are built. */
    boolean monuments = true;

    /** Whether to check for updates. */
    boolean updatesCheck = true;
    /** Whether the update check may also download the new version. */
    boolean updatesDownload = true;

    /** The margin of adventure zones, in blocks. */
    int adventureMargin = 50;

    /** Which worlds the plugin may build in; by default all of them. */
    WorldRule worlds = new WorldRule(WorldRule.Mode.EXCEPT, new ArrayList<String>());

    boolean banner = true;
    /** The Overpass servers, in order. An empty configured list means the defaults. */
    List<String> servers = new ArrayList<>(DEFAULT_SERVERS);
    /** The map data file, or null when it is off. */
    String mapFile = DEFAULT_MAP_FILE;
    /** The normalized licence key. May be empty. */
    String licenseKey = "";
    /** How landmarks are credited: in chat, on a sign, or not at all. */
    String credit = "chat";
    /** The language of the plugin's messages. */
    String language = "en";

    static Settings load(FileConfiguration c, Logger log) {
        Settings s = new Settings();
        // Read first, because default-size is limited by it.
        s.maxSize = range(c, log, "max-size", PRO_MAX_SIZE, MIN_SIZE, PRO_MAX_SIZE,
                "builds go up to " + PRO_MAX_SIZE + " blocks a side (Free: " + FREE_MAX_SIZE + ")");
        // The default size can never exceed the configured maximum.
        s.defaultSize = range(c, log, "default-size", Math.min(64, s.maxSize), MIN_SIZE, s.maxSize, null);
        s.blocksPerTick = range(c, log, "blocks-per-tick", 4000, 100, 100000, null);
        s.confirmSeconds = range(c, log, "confirm-seconds", 300, 5, 600, null);
        s.clearAbove = range(c, log, "clear-above", 6, 0, 64, null);
        s.border = range(c, log, "border", 4, 0, 16, null);
        s.timeoutSeconds = range(c, log, "map-data.timeout-seconds", 60, 5, 300, null);
        s.blend = c.getBoolean("blend", true);
        s.language = c.getString("language", "en").trim().toLowerCase(Locale.ROOT);
        s.trees = c.getBoolean("trees", true);
        s.laneMarks = c.getBoolean("lane-marks", true);
        s.undo = c.getBoolean("undo", true);
        s.preview = c.getBoolean("preview", true);
        s.adventureZones = c.getBoolean("adventure-zones.enabled", true);
        s.mobSpawns = c.getBoolean("mob-spawns", false);
        s.monuments = c.getBoolean("monuments", true);
        s.updatesCheck = c.getBoolean("updates.check", true);
        s.updatesDownload = c.getBoolean("updates.download", true);
        s.adventureMargin = range(c, log, "adventure-zones.margin", 50, 0, 64, null);

        String cr = c.getString("credit", "chat").trim().toLowerCase(Locale.ROOT);
        // YAML reads a bare off or no as false, so it is mapped back to off.
        if (cr.equals("false") || cr.equals("no")) cr = "off";
        if (cr.equals("true") || cr.equals("yes")) cr = "chat";
        // Any other value leaves the credit at chat.
        if (cr.equals("chat") || cr.equals("sign") || cr.equals("off")) s.credit = cr;
        else log.warning("config.yml: credit is \"" + cr + "\", not chat, sign or off; using chat");

        s.telemetry = c.getBoolean("telemetry.enabled", true);

        s.worlds = worlds(c, log);
        s.banner = c.getBoolean("banner", true);
        s.licenseKey = License.normalize(c.getString("license.key", ""));

        String mf = c.getString("map-data.file", DEFAULT_MAP_FILE).trim();
        // An empty value turns map data off.
        if (mf.isEmpty()) s.mapFile = null;
        else if (Telemetry.endpoint(mf) != null) s.mapFile = mf;
        else log.warning("config.yml: map-data.file: \"" + mf + "\" is not an https address; using " + DEFAULT_MAP_FILE);

        List<String> list = new ArrayList<>();
        for (String u : c.getStringList("map-data.servers")) {
            String t = u.trim();
            // Servers may use http or https, unlike the map file.
            if (t.startsWith("https://") || t.startsWith("http://")) list.add(t);
            else log.warning("config.yml: map-data.servers: \"" + u + "\" is not a web address, skipped");
        }
        // If no address is usable, the defaults stay, and a warning is given only when the key was
        // written.
        if (!list.isEmpty()) s.servers = list;
        else if (c.contains("map-data.servers"))
            log.warning("config.yml: map-data.servers has no web address, using the default servers");
        return s;
    }

    /** Reads a whole number from min to max; anything else is warned about and def is used. */
    private static int range(FileConfiguration c, Logger log, String key, int def, int min, int max, String why) {
        // A missing key gives the default without a warning.
        if (!c.contains(key)) return def;
        // Only a value written as a number counts, whatever getInt would make of it.
        Object raw = c.get(key);
        // Integer.MIN_VALUE stands in when getInt finds nothing usable; the range check then
        // rejects it.
        int v = c.getInt(key, Integer.MIN_VALUE);
        if (raw instanceof Number && v >= min && v <= max) return v;
        log.warning("config.yml: " + key + " is " + raw + ", which is not a whole number from "
                + min + " to " + max + (why != null ? " (" + why + ")" : "") + "; using " + def);
        return def;
    }

    /** Generator options from these settings: margin, clearing, trees and lane marks. */
    Generator.Options options() {
        // Only these four options come from settings; the rest keep Generator.Options defaults.
        Generator.Options o = new Generator.Options();
        o.margin = border;
        o.clearAbove = clearAbove;
        o.trees = trees;
        o.laneMarks = laneMarks;
        return o;
    }

    /** Whether builds are allowed in the named world. */
    boolean worldAllowed(String name) { return worlds.applies(name); }

    /** Reads the world rule. A plain list, as older configs have it, means only those
     *  worlds, or every world when it is empty. */
    static WorldRule worlds(FileConfiguration c, Logger log) {
        if (c.isList("worlds")) {
            List<String> old = c.getStringList("worlds");
            // An empty old-style list becomes except-nothing, which allows every world.
            return new WorldRule(old.isEmpty() ? WorldRule.Mode.EXCEPT : WorldRule.Mode.ONLY, old);
        }
        WorldRule.Mode mode = WorldRule.Mode.EXCEPT;
        Object raw = c.get("worlds.mode");
        if (raw != null) {
            // String.valueOf lets a non-text value, such as a bare word YAML read as true, reach
            // the parser.
            WorldRule.Mode parsed = WorldRule.mode(String.valueOf(raw));
            if (parsed == null)
                log.warning("config.yml: worlds.mode is \"" + raw + "\", neither except nor only; using except");
            else mode = parsed;
        }
        // A missing worlds.list reads as empty, so except mode then allows every world.
        return new WorldRule(mode, c.getStringList("worlds.list"));
    }
}
