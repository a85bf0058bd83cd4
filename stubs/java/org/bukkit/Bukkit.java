// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    /**
     * Replaces the server on every call in this stub, unlike Bukkit, which throws
     * UnsupportedOperationException once one is set.
     */
    public static void setServer(Server s) { server = s; }

    public static BlockData createBlockData(String text) { return server.createBlockData(text); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static World getWorld(String name) { return server.getWorld(name); }
}
