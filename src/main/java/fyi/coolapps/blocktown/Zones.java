package fyi.coolapps.blocktown;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * The areas of the builds where players are put in adventure mode: look all
 * you want, not a block.
 *
 * <p>Zones are recorded when a build is made ({@link #add}) and kept in
 * zones.txt. Each player's real game mode, to give back on leaving, is kept
 * in modes.properties, so it survives a restart with players still inside.
 */
final class Zones {
    /** One zone: a build's square, corners included. */
    static final class Zone {
        final String world;
        /**
         * Both corners are inclusive: x0..x1 and z0..z1.
         */
        final int x0, z0, x1, z1;

        Zone(String world, int x0, int z0, int x1, int z1) {
            this.world = world;
            this.x0 = x0;
            this.z0 = z0;
            this.x1 = x1;
            this.z1 = z1;
        }

        boolean holds(String w, int x, int z, int margin) {
            // The margin widens each side: a zone 0..9 with margin 2 holds x from -2 to 11.
            return world.equals(w) && x >= x0 - margin && x <= x1 + margin
                    && z >= z0 - margin && z <= z1 + margin;
        }
    }

    private final File zonesFile, modesFile;
    private final Logger log;
    private final List<Zone> zones = new ArrayList<>();
    /** The player's real game mode, for the whole time they are inside. */
    private final Map<UUID, GameMode> before = new HashMap<>();
    /** Players who changed their own mode inside a zone: left alone until they walk out. */
    private final Set<UUID> released = new HashSet<>();

    Zones(File dataFolder, Logger log) {
        this.zonesFile = new File(dataFolder, "zones.txt");
        this.modesFile = new File(dataFolder, "modes.properties");
        this.log = log;
        load();
    }

    List<Zone> all() {
        // This is the live list, not a copy, so changes made through it are not saved.
        return zones;
    }

    /** Records the square zone of a build in {@code world}. */
    void add(String world, int x0, int z0, int side, int boxX0, int boxZ0, int W, int L) {
        add(world, x0, z0, side, side, boxX0, boxZ0, W, L);
    }

    /**
     * Records the zone of a build of any size, first dropping every older zone
     * that lies wholly inside the box that holds it.
     */
    void add(String world, int x0, int z0, int sx, int sz, int boxX0, int boxZ0, int W, int L) {
        var it = zones.iterator();
        while (it.hasNext()) {
            var z = it.next();
            // The box covers boxX0 to boxX0+W-1, hence the strict less-than. A rebuild on the same
            // spot replaces its old zone instead of stacking zones.
            if (z.world.equals(world) && z.x0 >= boxX0 && z.z0 >= boxZ0
                    && z.x1 < boxX0 + W && z.z1 < boxZ0 + L) {
                it.remove();
            }
        }
        // The far corner is inclusive: x0 100 with sx 16 gives 100..115.
        zones.add(new Zone(world, x0, z0, x0 + sx - 1, z0 + sz - 1));
        save();
    }

    /** Deletes the zones that lie wholly inside a box. */
    void removeInside(String world, int x0, int z0, int W, int L) {
        var removed = false;
        var it = zones.iterator();
        while (it.hasNext()) {
            var z = it.next();
            if (z.world.equals(world) && z.x0 >= x0 && z.z0 >= z0
                    && z.x1 < x0 + W && z.z1 < z0 + L) {
                it.remove();
                removed = true;
            }
        }
        // The file is rewritten only when a zone was actually removed.
        if (removed) save();
    }

    /** Is (x,z) inside a zone, or within {@code margin} blocks of one? */
    boolean inside(String world, int x, int z, int margin) {
        for (var zone : zones) if (zone.holds(world, x, z, margin)) return true;
        return false;
    }

    /**
     * Puts players who walk into a zone in adventure mode, gives their real mode
     * back to those who leave, and keeps the memory up to date. Players with the
     * {@code blocktown.zone.bypass} permission are never put in adventure mode;
     * if they were, they get their mode back.
     *
     * <p>A player whose mode was changed some other way while inside keeps it,
     * and is left alone until they leave the zone.
     *
     * @return the players to tell, with the message for each
     */
    Map<Player, String> check(int margin) {
        var messages = new HashMap<Player, String>();
        var changed = false;
        for (var p : Bukkit.getOnlinePlayers()) {
            var id = p.getUniqueId();
            var mode = p.getGameMode();
            var saved = before.containsKey(id);
            // Bypass is checked first, so it overrides both the spectator and the released
            // handling.
            if (p.hasPermission("blocktown.zone.bypass")) {
                if (saved) {
                    // forgotten; the saved mode is given back if still in adventure mode
                    var back = before.remove(id);
                    // A bypass player who has since moved out of adventure keeps the mode they are
                    // in.
                    if (mode == GameMode.ADVENTURE) {
                        p.setGameMode(back);
                        messages.put(p, Messages.get("zone.bypass", "mode",
                                Messages.get("gamemode." + back.name().toLowerCase(Locale.ROOT))));
                    }
                    changed = true;
                }
                continue;
            }
            // A spectator who already has a saved mode still goes through the checks below.
            if (mode == GameMode.SPECTATOR && !saved) continue; // spectators are left alone
            var loc = p.getLocation();
            // A missing location or world counts as outside.
            var within = loc != null && loc.getWorld() != null
                    && inside(loc.getWorld().getName(), loc.getBlockX(), loc.getBlockZ(), margin);
            if (released.contains(id)) {
                // changed their own mode inside: left alone until they walk out
                if (!within) released.remove(id);
                continue;
            }
            if (within && !saved) {
                // Nothing is recorded for a player already in adventure, so leaving never changes
                // their mode.
                if (mode == GameMode.ADVENTURE) continue; // already in adventure mode, nothing to save
                // The real mode is recorded before switching, and written to disk at the end of
                // this pass.
                before.put(id, mode);
                p.setGameMode(GameMode.ADVENTURE);
                messages.put(p, Messages.get("zone.enter"));
                changed = true;
            } else if (saved && mode != GameMode.ADVENTURE) {
                // the mode was changed some other way: it is theirs now, and they keep it
                before.remove(id);
                // Release lasts only while inside. Once the player is outside, the saved mode is
                // simply forgotten.
                if (within) released.add(id);
                changed = true;
            } else if (!within && saved) {
                var back = before.remove(id);
                p.setGameMode(back);
                messages.put(p, Messages.get("zone.leave", "mode",
                        Messages.get("gamemode." + back.name().toLowerCase(Locale.ROOT))));
                changed = true;
            }
        }
        // modes.properties is written at most once per pass, whatever number of players changed.
        if (changed) saveModes();
        return messages;
    }

    /** Gives their saved mode back to every online player still in adventure mode, and forgets it. */
    void giveBack() {
        var changed = false;
        for (var p : Bukkit.getOnlinePlayers()) {
            var back = before.remove(p.getUniqueId());
            if (back == null) continue;
            // The mode is only restored from adventure. A mode set some other way is kept, though
            // the entry is still forgotten.
            if (p.getGameMode() == GameMode.ADVENTURE) p.setGameMode(back);
            changed = true;
        }
        if (changed) saveModes();
    }

    // ── disk

    private void load() {
        if (zonesFile.exists()) {
            try {
                for (var l : Files.readAllLines(zonesFile.toPath(), StandardCharsets.UTF_8)) {
                    var t = l.trim();
                    if (t.isEmpty() || t.startsWith("#")) continue;
                    var f = t.split("\\s+");
                    // A zone line needs exactly five fields, so a world name containing spaces is
                    // skipped.
                    if (f.length != 5) continue; // not a zone line: skipped
                    try {
                        zones.add(new Zone(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                                Integer.parseInt(f[3]), Integer.parseInt(f[4])));
                    } catch (NumberFormatException e) {
                        log.warning("zones.txt: skipped \"" + t + "\"");
                    }
                }
            } catch (IOException e) {
                log.warning("zones.txt: " + e.getMessage());
            }
        }
        if (modesFile.exists()) {
            try (var in = new FileInputStream(modesFile)) {
                var p = new Properties();
                p.load(in);
                for (var k : p.stringPropertyNames()) {
                    try {
                        // Rejected entries are dropped from memory and disappear from the file at
                        // the next saveModes.
                        before.put(UUID.fromString(k), GameMode.valueOf(p.getProperty(k)));
                    } catch (IllegalArgumentException ignored) {
                        // UUID or game mode we do not recognize: this one is forgotten
                    }
                }
            } catch (IOException e) {
                log.warning("modes.properties: " + e.getMessage());
            }
        }
    }

    private void save() {
        var sb = new StringBuilder("# Blocktown builds whose players are in adventure mode (adventure-zones): world, then the square's corners x0 z0 x1 z1\n");
        for (var z : zones) {
            sb.append(z.world).append(' ').append(z.x0).append(' ').append(z.z0)
                    .append(' ').append(z.x1).append(' ').append(z.z1).append('\n');
        }
        try {
            var dir = zonesFile.getParentFile();
            // The parent is null for a bare file name, and then nothing is created.
            if (dir != null && !dir.exists() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
            // The whole file is rewritten from the list each time. A failure is only logged.
            Files.write(zonesFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warning("zones.txt: " + e.getMessage());
        }
    }

    private void saveModes() {
        var p = new Properties();
        for (var e : before.entrySet()) p.setProperty(e.getKey().toString(), e.getValue().name());
        try (var out = new FileOutputStream(modesFile)) {
            p.store(out, "Blocktown: the game mode each player gets back on leaving a build (adventure-zones)");
        } catch (IOException e) {
            log.warning("modes.properties: " + e.getMessage());
        }
    }
}
