package fyi.coolapps.blocktown;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;

/** Cancels mobs spawning by themselves inside towns, unless mob spawns are allowed. */
final class Spawns implements Listener {
    /** Spawn reasons that count as a mob spawning by itself. */
    static final Set<String> BY_ITSELF = new HashSet<>(Arrays.asList(
            "NATURAL", "CHUNK_GEN", "JOCKEY", "MOUNT", "REINFORCEMENTS",
            "PATROL", "RAID", "VILLAGE_INVASION", "TRAP", "NETHER_PORTAL",
            "SILVERFISH_BLOCK", "DROWNED", "LIGHTNING"));

    private final Blocktown plugin;

    Spawns(Blocktown plugin) { this.plugin = plugin; }

    @EventHandler
    public void onSpawn(CreatureSpawnEvent e) {
        // Cheap checks run first; a spawn another plugin already cancelled is left as it is.
        if (plugin.settings.mobSpawns) return;
        if (e.isCancelled()) return;
        // Reasons are compared by name, so a reason missing from this server is simply never
        // matched.
        if (!BY_ITSELF.contains(e.getSpawnReason().name())) return;
        Location l = e.getLocation();
        if (l == null || l.getWorld() == null) return;
        // The town's border counts as inside.
        if (plugin.zones().inside(l.getWorld().getName(), l.getBlockX(), l.getBlockZ(), plugin.settings.border))
            e.setCancelled(true);
    }
}
