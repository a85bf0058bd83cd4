// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    /** "minecraft:name[key=value,...]"; throws IllegalArgumentException for a malformed or unknown text. */
    BlockData createBlockData(String text);
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    PluginManager getPluginManager();
    World getWorld(String name);
}
