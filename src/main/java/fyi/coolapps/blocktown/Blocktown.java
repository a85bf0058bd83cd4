/*
 * Turns a /blocktown command into a town of blocks placed around the player. build reads the words
 * into a Town, make fetches map data off the main thread and generates it, land grades it into the
 * scanned ground, and wait holds it until confirm, after which start places it through Jobs. A
 * large town goes through a Plan instead: it is surveyed first, then placed piece by piece, and
 * each next piece starts only when the previous Job finishes. Async steps hand their results back
 * through later, so the maps running and waiting change on the main thread. Undo and gradient act
 * on last; licence commands run their network calls asynchronously and report back.
 */
package fyi.coolapps.blocktown;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** The plugin: its settings, licence, zones and the /blocktown command. */
public final class Blocktown extends JavaPlugin {
    /** The lines that teach config.yml's worlds section, above its mode and list. */
    static final List<String> WORLDS_COMMENT = Arrays.asList(
            "# Which worlds Blocktown may build in. mode: except = every world but the listed ones,",
            "# only = just the listed ones. Names ignore case; * stands for any run of characters.");
    /**
     * A decimal latitude and longitude pair such as "51.5, -0.12". Each part has an optional sign,
     * up to three whole digits and an optional fraction, with spaces allowed around the comma;
     * group 1 is latitude and group 2 longitude. Text like "1234,5" fails here and is then tried
     * as a link.
     */
    private static final Pattern COORDS = Pattern.compile("\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*");

    /**
     * Loaded once in onEnable; setKey later changes settings.licenseKey in place.
     */
    Settings settings;
    License license;
    Usage usage;
    /**
     * The folder LicenseFolder.prepare returns; the key copy and usage.properties are kept there
     * rather than in the plugin's data folder.
     */
    private File licenseHome;
    private Zones zones;
    /**
     * Repeating tasks started in onEnable, all cancelled in onDisable.
     */
    private final List<BukkitTask> timers = new ArrayList<>();
    /** The jobs running, each with the build it places (null for undo and gradient jobs). */
    private final Map<Job, Town> running = new HashMap<>();
    /** Builds waiting for confirm, by player. */
    private final Map<UUID, Town> waiting = new HashMap<>();
    /** The last build placed, for undo and gradient; null when there is none. */
    private Town last;
    /**
     * Made lazily by mapFile(), which is synchronized because several async make tasks may reach
     * it at once.
     */
    private MapFile mapFile;

    /** A build on its way: what was asked, what was made of it and where it stands. */
    private static final class Town {
        /**
         * The player who asked; every message about this build goes to them.
         */
        Player who;
        World world;
        double lat, lon;
        /**
         * size is the town's edge in blocks, turn is 0 to 3 quarter turns, and street is the y of
         * the block under the player.
         */
        int size, scale, turn, street;
        /**
         * round shapes the town as a circle; merge is handed to Job.build for every piece.
         */
        boolean round, merge;
        Terrain.Mode mode;
        List<Osm.Feature> feats;
        /**
         * Per-build options from settings.options(); gradient replaces them with a copy whose
         * variant is one higher.
         */
        Generator.Options opt;
        /** The box as generated, its terrain plan and the graded box that is placed. */
        Generator.Box box, placed;
        /**
         * Kept after land so gradient can grade a regenerated box exactly as the first one was
         * graded.
         */
        Terrain.Shape shape;
        /**
         * Set only for a large town; box, placed and shape then stay null and sizes come from the
         * plan.
         */
        Plan plan;
        /** The world corner of the placed box (of the whole town for a plan). */
        int x, y, z;
        Preview preview;
        /**
         * The timeout task that wait schedules; cancelled on confirm, cancel or replacement.
         */
        BukkitTask expiry;
        /**
         * One copy per placed piece, in the order they were saved; undo plays them back reversed.
         */
        final List<UndoCopy> copies = new ArrayList<>();
        /**
         * Set once by undo; pending pieces and a pending gradient check it and drop their work.
         */
        boolean undone;
    }

    Zones zones() { return zones; }

    void tell(CommandSender who, String text) { who.sendMessage("[Blocktown] " + text); }

    /** Keeps the old blocks of a build's piece, for undo. */
    void saveUndo(Job j, UndoCopy u) {
        Town t = running.get(j);
        if (t == null) return;
        t.copies.add(u);
        last = t;
    }

    @Override public void onEnable() {
        // The default file must exist before migrateWorlds can rewrite it, and the reload after
        // the rewrite lets Settings see the migrated worlds section.
        saveDefaultConfig();
        migrateWorlds();
        reloadConfig();
        settings = Settings.load(getConfig(), getLogger());
        Messages.use(settings.language);
        licenseHome = LicenseFolder.prepare(getDataFolder(), "Blocktown", getLogger(),
                "license.properties", "usage.properties");
        // The key saved in the licence folder, normalized the same way as a typed key so the two
        // compare alike.
        String saved = License.normalize(LicenseFolder.savedKey(licenseHome));
        if (settings.licenseKey.isEmpty() && !saved.isEmpty()) {
            // The plugin's folder was reset: the key comes back from the licence folder.
            getConfig().set("license.key", saved);
            saveConfig();
            settings.licenseKey = saved;
        }
        license = new License(licenseHome, getLogger(), getDescription().getVersion());
        license.load(settings.licenseKey);
        // On every repeat the main thread only hands the network check to an async task, so the
        // server never waits on the licence store; the text the check returns is logged.
        timers.add(Bukkit.getScheduler().runTaskTimer(this,
                () -> Bukkit.getScheduler().runTaskAsynchronously(this, () -> getLogger().info(
                        license.check(settings.licenseKey, label(), settings.timeoutSeconds))),
                0L, License.EVERY / 50));
        usage = new Usage(new File(licenseHome, "usage.properties"));
        zones = new Zones(getDataFolder(), getLogger());
        // With adventure zones on, zones are checked every 20 ticks and each message they return
        // is passed to tell.
        if (settings.adventureZones)
            timers.add(Bukkit.getScheduler().runTaskTimer(this,
                    () -> zones.check(settings.adventureMargin).forEach(this::tell), 20L, 20L));
        Bukkit.getPluginManager().registerEvents(new Spawns(this), this);
        getCommand("blocktown").setExecutor(this::onCommand);
    }

    @Override public void onDisable() {
        for (BukkitTask t : timers) t.cancel();
        timers.clear();
        // A copy of the keys is iterated so running can change while the jobs stop.
        for (Job j : new ArrayList<>(running.keySet())) j.stop();
        // Waiting builds lose their previews and timers, so no expiry task fires after the plugin
        // is off.
        for (Town t : waiting.values()) {
            if (t.preview != null) t.preview.stop();
            t.expiry.cancel();
        }
        waiting.clear();
        // zones is still null when onEnable did not get that far.
        if (zones != null) zones.giveBack();
    }

    /** An old `worlds:` list in config.yml becomes the worlds section, in place. */
    private void migrateWorlds() {
        File f = new File(getDataFolder(), "config.yml");
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            YamlConfiguration c = YamlConfiguration.loadConfiguration(f);
            if (!c.isList("worlds")) return;
            List<String> block = new ArrayList<>(WORLDS_COMMENT);
            block.add("worlds:");
            block.add("  mode: " + Settings.worlds(c, getLogger()).mode.name().toLowerCase(Locale.ROOT));
            block.add(WorldsMigration.listLine(c.getStringList("worlds")));
            String now = WorldsMigration.migrate(text, "worlds", null, block);
            if (now == null) return;
            Files.write(f.toPath(), now.getBytes(StandardCharsets.UTF_8));
            getLogger().info("config.yml: the worlds list is now the worlds section");
        } catch (IOException e) {
            getLogger().warning("config.yml: " + e.getMessage());
        }
    }

    /** What this server is called at the licence store. */
    private String label() {
        File server = getDataFolder().getAbsoluteFile().getParentFile().getParentFile();
        return "Blocktown on " + (server == null ? "a server" : server.getName());
    }

    /**
     * license is handled before the player check so the console can use it; every other
     * sub-command needs a player. Returning true in every case keeps Bukkit from printing its own
     * usage text.
     */
    public boolean onCommand(CommandSender s, Command c, String label, String[] a) {
        String sub = a.length == 0 ? "" : a[0].toLowerCase(Locale.ROOT);
        if (sub.equals("license")) { license(s, a); return true; }
        if (!(s instanceof Player)) { tell(s, Messages.get("command.players-only")); return true; }
        Player p = (Player) s;
        switch (sub) {
            case "build": build(p, a); break;
            case "confirm": confirm(p); break;
            case "cancel": cancel(p); break;
            case "undo": undo(p); break;
            case "gradient": gradient(p); break;
            default: tell(s, Messages.get("command.usage"));
        }
        return true;
    }

    // ---- build

    private void build(Player p, String[] a) {
        World world = p.getWorld();
        if (!settings.worldAllowed(world.getName())) {
            tell(p, Messages.get("build.world", "world", world.getName()));
            return;
        }
        if (a.length < 2) { tell(p, Messages.get("command.usage")); return; }
        Town t = new Town();
        t.who = p; t.world = world; t.size = settings.defaultSize; t.scale = 1; t.mode = Terrain.Mode.BLEND;
        // With blend turned off the default is FLAT, though island or flat words can still set the
        // mode.
        if (!settings.blend) t.mode = Terrain.Mode.FLAT;
        try {
            for (int i = 2; i < a.length; i++) {
                String w = a[i].toLowerCase(Locale.ROOT);
                if (w.equals("round")) t.round = true;
                else if (w.equals("merge")) t.merge = true;
                else if (w.equals("island")) t.mode = Terrain.Mode.ISLAND;
                else if (w.equals("flat")) t.mode = Terrain.Mode.FLAT;
                else if (w.equals("scale") && i + 1 < a.length) t.scale = Integer.parseInt(a[++i]);
                else if (w.equals("turn") && i + 1 < a.length) t.turn = Math.floorMod(Integer.parseInt(a[++i]), 4);
                else t.size = Integer.parseInt(w);
            }
        } catch (NumberFormatException e) {
            tell(p, Messages.get("command.usage"));
            return;
        }
        boolean pro = license.pro();
        // A free server is capped at the lower of the configured maximum and FREE_MAX_SIZE.
        int max = pro ? settings.maxSize : Math.min(settings.maxSize, Settings.FREE_MAX_SIZE);
        if (t.size < Settings.MIN_SIZE || t.size > max) {
            // A size that only a Pro licence would allow gets the build.size-free message, which
            // tells the player that Pro would allow it; any other size gets the plain range
            // message.
            tell(p, Messages.get(!pro && t.size <= settings.maxSize && t.size >= Settings.MIN_SIZE
                    ? "build.size-free" : "build.size", "min", Settings.MIN_SIZE, "max", max));
            return;
        }
        int maxScale = pro ? Settings.PRO_MAX_SCALE : Settings.FREE_MAX_SCALE;
        if (t.scale < 1 || t.scale > maxScale) {
            tell(p, Messages.get(!pro && t.scale > 1 && t.scale <= Settings.PRO_MAX_SCALE
                    ? "build.scale-free" : "build.scale", "max", maxScale));
            return;
        }
        // This check is made before fetching; start checks again because the count may change
        // while the build waits.
        if (!pro && usage.left() <= 0) {
            tell(p, Messages.get("build.no-builds-left", "builds", Settings.FREE_BUILDS_PER_DAY));
            return;
        }
        String place = a[1];
        Matcher m = COORDS.matcher(place);
        double[] at = m.matches() ? new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
        // As in links, latitudes outside ±90 and longitudes outside ±180 name no place.
        if (at != null && (Math.abs(at[0]) > 90 || Math.abs(at[1]) > 180)) at = null;
        if (at == null) {
            if (!Where.isLink(place)) { tell(p, Messages.get("build.not-a-place", "place", place)); return; }
            if (!Where.isGoogleMaps(place)) { tell(p, Messages.get("build.not-google")); return; }
            // A short link carries no place in its text, so at stays null and make follows the
            // link off the main thread.
            if (!Where.isShortLink(place)) {
                at = Where.fromLink(place);
                if (at == null) { tell(p, Messages.get("build.no-place-in-link")); return; }
            }
        }
        Location l = p.getLocation();
        t.street = l.getBlockY() - 1;
        // These hold the player's column for now; land or surveyed later turns them into the
        // corner of the placed area.
        t.x = l.getBlockX();
        t.z = l.getBlockZ();
        t.opt = settings.options();
        t.opt.scale = t.scale;
        t.opt.detail = pro;
        // Keeps the tallest building under the world's top. For example, max height 320 with
        // street 63 gives 256, unless MAX_TALL is lower.
        t.opt.maxTall = Math.min(Generator.MAX_TALL, world.getMaxHeight() - 1 - t.street);
        tell(p, Messages.get("build.fetching"));
        // A final copy for the lambda, since at was reassigned above.
        double[] known = at;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> make(t, place, known));
    }

    /** Off the main thread: the place, its map data and the town made of it. */
    private void make(Town t, String link, double[] at) {
        try {
            if (at == null) {
                // follow resolves the short link over the network, and fromLink then reads the
                // place from where it leads.
                at = Where.fromLink(Where.follow(link, settings.timeoutSeconds, getDescription().getVersion()));
                if (at == null) { later(() -> tell(t.who, Messages.get("build.no-place-in-link"))); return; }
            }
            t.lat = at[0];
            t.lon = at[1];
            Map<String, Object> data = fetch(t);
            t.feats = Osm.parse(data, t.lat, t.lon, t.scale, settings.monuments);
            // A town too large for one box is surveyed here, reported as figures and later placed
            // piece by piece. Otherwise the single box is generated here and graded on the main
            // thread.
            if (Plan.needed(t.size, t.size, t.opt.margin, t.scale)) {
                t.plan = new Plan(t.feats, t.opt, t.size, t.size, t.round);
                t.plan.turn = t.turn;
                t.plan.survey();
                later(() -> surveyed(t));
            } else {
                t.box = generate(t, t.opt);
                later(() -> land(t));
            }
        } catch (IOException | RuntimeException e) {
            later(() -> tell(t.who, Messages.get("build.failed", "error", String.valueOf(e.getMessage()))));
        }
    }

    private Generator.Box generate(Town t, Generator.Options o) {
        // The box is generated at the origin and then turned by the build's quarter turns.
        return Generator.turned(Generator.generate(t.feats, 0, 0, t.size, t.size, t.round, o), t.turn);
    }

    /** The map data around the place: from the map file when there is one, else (or when it
     *  fails) from the Overpass servers. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> fetch(Town t) throws IOException {
        // Metres around the centre: half the town and its margin.
        double half = (t.size / 2.0 + t.opt.margin) / t.scale;
        if (settings.mapFile != null) {
            try {
                return mapFile().elements(t.lat, t.lon, half);
            } catch (IOException e) {
                // After a map file failure the player is told and the Overpass fetch below is
                // tried.
                tell(t.who, Messages.get("build.map-file-failed", "error", String.valueOf(e.getMessage())));
            }
        }
        String text = MapData.fetch(t.lat, t.lon, half, settings.servers, settings.timeoutSeconds,
                getDescription().getVersion(), sec -> tell(t.who, Messages.get("build.retrying", "seconds", sec)));
        return (Map<String, Object>) Json.parse(text);
    }

    /** One MapFile for as long as the settings hold, so its directory cache serves the next build. */
    private synchronized MapFile mapFile() throws IOException {
        // Being synchronized, two async builds never make two MapFiles.
        if (mapFile == null)
            mapFile = new MapFile(new MapFile.Http(settings.mapFile, getDescription().getVersion(), settings.timeoutSeconds));
        return mapFile;
    }

    /** On the main thread: the town graded into the ground around it, then shown or built. */
    private void land(Town t) {
        Generator.Box b = t.box;
        // The street row stands on the block under the player.
        int y0 = t.street - b.ground;
        // Centres the box on the player. For example, W 101 and x 10 give round(-50.5) = -50, so
        // ax = -40.
        int ax = t.x + (int) Math.round(-b.W / 2.0), az = t.z + (int) Math.round(-b.L / 2.0);
        // The scan reaches PAD_MAX beyond the box on every side, so Terrain.plan can grade a pad
        // up to that width.
        t.shape = Terrain.plan(b, y0, scan(t.world, ax - Terrain.PAD_MAX, az - Terrain.PAD_MAX,
                b.W + 2 * Terrain.PAD_MAX, b.L + 2 * Terrain.PAD_MAX), t.mode);
        t.placed = Terrain.apply(t.shape, b);
        // The final corner moves out by the pad that was chosen and down by the rows added below
        // the box.
        t.x = ax - t.shape.pad;
        t.y = y0 - t.shape.below;
        t.z = az - t.shape.pad;
        if (!settings.preview) { start(t); return; }
        Town old = waiting.get(t.who.getUniqueId());
        // For the same player with the same world and corner, the old preview is reused and shows
        // the new blocks instead of being cleared and redrawn.
        if (old != null && old.preview != null && old.world == t.world && old.x == t.x && old.y == t.y && old.z == t.z)
            t.preview = old.preview;
        else t.preview = new Preview(this, t.who, t.world, t.x, t.y, t.z, settings.blocksPerTick);
        t.preview.show(t.placed, Preview.visible(t.placed));
        wait(t, "build.preview");
    }

    /** Holds a build until its player confirms it, cancels it, or the time runs out. */
    private void wait(Town t, String message) {
        // Replaces any earlier waiting build of this player; its timer is cancelled and its
        // preview cleared unless it was just reused.
        Town old = waiting.put(t.who.getUniqueId(), t);
        if (old != null) {
            old.expiry.cancel();
            if (old.preview != null && old.preview != t.preview) old.preview.clear();
        }
        t.expiry = Bukkit.getScheduler().runTaskLater(this, () -> {
            // The two-argument remove succeeds only if this exact Town still waits, so a
            // confirmed, cancelled or replaced build is not expired.
            if (waiting.remove(t.who.getUniqueId(), t)) {
                if (t.preview != null) t.preview.clear();
                tell(t.who, Messages.get("confirm.expired"));
            }
        }, settings.confirmSeconds * 20L);
        tell(t.who, Messages.get(message, "seconds", settings.confirmSeconds) + " "
                + Messages.get("confirm.how", "seconds", settings.confirmSeconds));
    }

    /**
     * The ground around a box, column by column: the walking surface (the highest block that is
     * not air, a plant, leaves or wood), the top of ground or obstacle, and the surface block.
     */
    static Terrain.Ground scan(World w, int x0, int z0, int W, int L) {
        Terrain.Ground g = new Terrain.Ground();
        g.W = W; g.L = L;
        g.minY = w.getMinHeight();
        g.maxY = w.getMaxHeight();
        // All three arrays are indexed by g.at(x, z), with one entry per column.
        g.ground = new int[W * L];
        g.top = new int[W * L];
        g.cover = new String[W * L];
        for (int z = 0; z < L; z++) for (int x = 0; x < W; x++) {
            int i = g.at(x, z);
            // MIN_VALUE marks a column where nothing was found, such as an all-air column.
            g.ground[i] = g.top[i] = Integer.MIN_VALUE;
            for (int y = g.maxY - 1; y >= g.minY; y--) {
                String b = Blocks.base(w.getBlockAt(x0 + x, y, z0 + z).getBlockData().getAsString());
                // The block names that end in air are skipped, so the scan moves on down.
                if (b.endsWith("air")) continue;
                // The top is the first block below the air even when it is a leaf or a plant.
                if (g.top[i] == Integer.MIN_VALUE) g.top[i] = y;
                // Obstacles are passed over, so the ground lies under them. For example, leaves at
                // 80, logs from 70 to 79 and grass_block at 69 give top 80, ground 69 and cover
                // grass_block.
                if (OBSTACLE.matcher(b).find()) continue;
                g.ground[i] = y;
                g.cover[i] = b;
                break;
            }
        }
        return g;
    }

    /** Blocks that stand on the ground rather than being it. */
    private static final Pattern OBSTACLE = Pattern.compile(
            "_leaves$|_log$|_wood$|_stem$|^(short_grass|grass|tall_grass|fern|large_fern|dead_bush|vine|snow)$|_flower$|"
            + "^(dandelion|poppy|blue_orchid|allium|azure_bluet|.*_tulip|oxeye_daisy|cornflower|lily_of_the_valley)$");

    /** Places a build: its undo copy is kept, and a Free build is counted when it starts. */
    private void start(Town t) {
        if (!license.pro()) {
            // Another player's build may have taken the last one while this one waited.
            if (usage.left() <= 0) {
                tell(t.who, Messages.get("build.no-builds-left", "builds", Settings.FREE_BUILDS_PER_DAY));
                return;
            }
            // The build is counted before placing; a failed write only logs, and the build still
            // goes ahead.
            try { usage.use(); } catch (IOException e) { getLogger().warning("usage.properties: " + e.getMessage()); }
        }
        if (t.plan != null) { piece(t, 0); return; }
        // A single box is placed whole, at its full height.
        place(t, Job.build(this, t.who, t.world, t.x, t.y, t.z, t.placed, t.placed.H, settings.undo, "build", t.merge,
                (j, ok) -> done(t, j, ok)));
    }

    private void place(Town t, Job j) {
        // The job must be in running before it starts, so saveUndo can find its Town.
        running.put(j, t);
        j.start();
    }

    /** Piece k of a large town, made off the main thread and set down where the plan says. */
    private void piece(Town t, int k) {
        Plan p = t.plan;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // The piece is made on an async thread, while the placing is handed to the main
            // thread.
            Generator.Box b = p.make(k);
            later(() -> {
                // An undo that came while this piece was being made drops it.
                if (t.undone) return;
                int[] at = p.at(k);
                tell(t.who, Messages.get("plan.piece", "piece", k + 1, "pieces", p.parts().size()));
                // Each piece sits at its offset in the plan, at a height taken from its own ground
                // row.
                Job j = Job.build(this, t.who, t.world, t.x + at[0], t.street - b.ground, t.z + at[1], b, b.H,
                        settings.undo, "build", t.merge, (job, ok) -> {
                            // A failure or the last piece ends through done; otherwise the job
                            // leaves running and the next piece starts, so pieces never overlap in
                            // time.
                            if (!ok || k + 1 == p.parts().size()) done(t, job, ok);
                            else { running.remove(job); piece(t, k + 1); }
                        });
                j.part = k;
                place(t, j);
            });
        });
    }

    /** A build has been placed: its zone, a summary, the banner and the credits. */
    private void done(Town t, Job j, boolean ok) {
        running.remove(j);
        // A failed or stopped job adds no zone and does not become last.
        if (!ok) return;
        last = t;
        Plan p = t.plan;
        int W = p != null ? p.tw() : t.placed.W, L = p != null ? p.tl() : t.placed.L;
        // An odd turn swaps a plan's axes. For example, sizeX 300 and sizeZ 200 with turn 1 give
        // sx 200 and sz 300.
        int sx = p != null ? (p.turn % 2 == 1 ? p.sizeZ : p.sizeX) : t.box.sizeX;
        int sz = p != null ? (p.turn % 2 == 1 ? p.sizeX : p.sizeZ) : t.box.sizeZ;
        // The town's own square lies in the middle of the placed box, inside its margin and pad.
        int zx = t.x + (W - sx) / 2, zz = t.z + (L - sz) / 2;
        zones.add(t.world.getName(), zx, zz, sx, sz, t.x, t.z, W, L);
        java.util.Set<String> places = p != null ? p.places : t.box.places;
        java.util.Set<String> credits = p != null ? p.credits : t.box.credits;
        // A large town is set down without a terrain plan; a single piece tells how it was set in.
        String shape = p != null ? "" : t.shape.describe();
        tell(t.who, (p != null
                ? Messages.get("build.done", "buildings", p.buildings, "roads", p.roads, "trees", p.trees,
                        "water", "-", "landmarks", places.size(), "cut", p.cut)
                : Messages.get("build.done", "buildings", t.box.buildings, "roads", t.box.roads, "trees", t.box.trees,
                        "water", t.box.water, "landmarks", places.size(), "cut", t.box.cut))
                + (shape.isEmpty() ? "" : " " + shape));
        // Bukkit's title times are in ticks: 10 to fade in, 70 to stay and 20 to fade out.
        if (settings.banner && !places.isEmpty()) t.who.sendTitle(String.join(", ", places), "", 10, 70, 20);
        if (credits.isEmpty()) return;
        if (settings.credit.equals("chat")) {
            for (String c : credits) tell(t.who, Messages.get("build.credit", "credit", c));
        } else if (settings.credit.equals("sign")) {
            // At the corner of the town's own square, or for a round town at its circle's point
            // nearest that corner, where the build stands, so undo takes it away.
            int in = t.round ? (int) Math.ceil(sx / 2.0 * (1 - Math.sqrt(0.5))) : 0;
            Block b = t.world.getBlockAt(zx + in, t.street + 1, zz + in);
            b.setBlockData(Bukkit.createBlockData("minecraft:oak_sign[rotation=0]"), false);
            Sign s = (Sign) b.getState();
            List<String> lines = new ArrayList<>(credits);
            // A sign holds four lines, so any credits after the fourth are left off.
            for (int i = 0; i < 4 && i < lines.size(); i++) s.setLine(i, lines.get(i));
            s.update();
        }
    }

    /** A large town's figures, before it is confirmed. */
    private void surveyed(Town t) {
        Plan p = t.plan;
        // Turns the player's column into the corner of the whole plan's area.
        t.x += (int) Math.round(-p.tw() / 2.0);
        t.z += (int) Math.round(-p.tl() / 2.0);
        tell(t.who, Messages.get("plan.survey", "pieces", p.parts().size(), "buildings", p.buildings,
                "roads", p.roads, "trees", p.trees, "cut", p.cut,
                "places", p.places.isEmpty() ? "-" : String.join(", ", p.places),
                "credits", p.credits.isEmpty() ? "-" : String.join("; ", p.credits)));
        wait(t, "plan.confirm");
    }

    private void confirm(Player p) {
        // The build is removed before start, so a second confirm finds nothing.
        Town t = waiting.remove(p.getUniqueId());
        if (t == null) { tell(p, Messages.get("confirm.nothing")); return; }
        t.expiry.cancel();
        if (t.preview != null) t.preview.stop();
        start(t);
    }

    private void cancel(Player p) {
        Town t = waiting.remove(p.getUniqueId());
        if (t == null) { tell(p, Messages.get("confirm.nothing")); return; }
        t.expiry.cancel();
        if (t.preview != null) t.preview.clear();
        tell(p, Messages.get("confirm.cancelled"));
    }

    // ---- undo and gradient

    /** Puts the last build back, every piece, the last piece first. */
    private void undo(Player p) {
        Town t = last;
        // Nothing is undone with undo off, no last build, a build already undone, or no saved
        // copies.
        if (!settings.undo || t == null || t.undone || t.copies.isEmpty()) {
            tell(p, Messages.get("undo.nothing"));
            return;
        }
        t.undone = true;
        // A build still being placed stops first; what it placed is in its copies.
        for (Map.Entry<Job, Town> e : new ArrayList<>(running.entrySet())) if (e.getValue() == t) e.getKey().stop();
        List<UndoCopy> copies = new ArrayList<>(t.copies);
        // Copies play back newest first, so where pieces overlap the oldest saved blocks end up in
        // place.
        Collections.reverse(copies);
        undo(p, t, copies, 0);
    }

    /**
     * Works as a chain: each copy's job starts the next one when it succeeds, and a failure ends
     * the chain there. At the end the zones inside the area are removed and the copies cleared, so
     * a second undo reports nothing.
     */
    private void undo(Player p, Town t, List<UndoCopy> copies, int k) {
        if (k == copies.size()) {
            int W = t.plan != null ? t.plan.tw() : t.placed.W, L = t.plan != null ? t.plan.tl() : t.placed.L;
            zones.removeInside(t.world.getName(), t.x, t.z, W, L);
            t.copies.clear();
            tell(p, Messages.get("undo.done"));
            return;
        }
        UndoCopy u = copies.get(k);
        Job j = Job.undo(this, p, Bukkit.getWorld(u.world), u, (job, ok) -> {
            running.remove(job);
            if (ok) undo(p, t, copies, k + 1);
        });
        // The null value marks an undo job, so saveUndo keeps no copy of it.
        running.put(j, null);
        j.start();
    }

    /** Repaints the last build in place with the next material variant. */
    private void gradient(Player p) {
        Town t = last;
        // Plans cannot be repainted, and neither can a build whose own job is still running.
        if (t == null || t.undone || t.plan != null || running.containsValue(t)) {
            tell(p, Messages.get("gradient.nothing"));
            return;
        }
        // The options are copied so t.opt changes only when the repaint job is actually made.
        Generator.Options o = t.opt.copy();
        o.variant++;
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            Generator.Box b = generate(t, o);
            later(() -> {
                if (t.undone) return;
                // The saved terrain shape grades the new box exactly as the old one, so the two
                // line up block for block.
                Generator.Box now = Terrain.apply(t.shape, b);
                Generator.Box was = t.placed;
                t.placed = now;
                t.opt = o;
                Job j = Job.repaint(this, p, t.world, t.x, t.y, t.z, was, now, "gradient", (job, ok) -> {
                    running.remove(job);
                    // placed() counts the blocks that changed; zero means the new variant looks
                    // the same.
                    if (ok) tell(p, job.placed() > 0
                            ? Messages.get("gradient.done", "blocks", job.placed())
                            : Messages.get("gradient.same"));
                });
                running.put(j, null);
                j.start();
            });
        });
    }

    // ---- licence

    private void license(CommandSender s, String[] a) {
        // Both the status and the key changes need the blocktown.license permission.
        if (!s.hasPermission("blocktown.license")) { tell(s, Messages.get("command.no-permission")); return; }
        if (a.length < 2) {
            long checked = license.lastCheck();
            tell(s, Messages.get("license.status", "tier", license.tier().label, "why", license.why(),
                    "key", settings.licenseKey.isEmpty() ? Messages.get("license.none") : License.mask(settings.licenseKey),
                    "when", checked == 0 ? Messages.get("license.never") : Instant.ofEpochMilli(checked)));
            return;
        }
        if (a[1].equalsIgnoreCase("deactivate")) {
            // The key is cleared locally first, then the store is told; a null reply shows
            // license.why() instead.
            setKey("");
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                String r = license.deactivate(settings.timeoutSeconds);
                later(() -> tell(s, r == null ? license.why() : r));
            });
            return;
        }
        // Normalized before the shape check so that a typed key is compared in the same form as a
        // saved one.
        String k = License.normalize(a[1]);
        if (!License.wellFormed(k)) { tell(s, Messages.get("license.not-well-formed")); return; }
        setKey(k);
        tell(s, Messages.get("license.checking"));
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            String r = license.check(k, label(), settings.timeoutSeconds);
            later(() -> tell(s, r));
        });
    }

    /** Writes the key to config.yml and its copy in the licence folder. */
    private void setKey(String k) {
        getConfig().set("license.key", k);
        saveConfig();
        LicenseFolder.saveKey(licenseHome, k, "config.yml");
        settings.licenseKey = k;
    }

    /**
     * Runs r on the main thread at the next tick.
     */
    private void later(Runnable r) { Bukkit.getScheduler().runTask(this, r); }
}
