// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event implements Cancellable {
    public enum SpawnReason { NATURAL, SPAWNER_EGG }

    private final Location location;
    private final SpawnReason reason;
    private boolean cancelled;

    /**
     * Built from a bare Location; Bukkit builds it from the spawning LivingEntity.
     */
    public CreatureSpawnEvent(Location location, SpawnReason reason) {
        this.location = location; this.reason = reason;
    }

    public Location getLocation() { return location; }
    public SpawnReason getSpawnReason() { return reason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
