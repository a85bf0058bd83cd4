// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit;

public class Location {
    private final World world;
    /**
     * Final here; Bukkit's Location has setters and also holds yaw and pitch.
     */
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world; this.x = x; this.y = y; this.z = z;
    }

    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
}
