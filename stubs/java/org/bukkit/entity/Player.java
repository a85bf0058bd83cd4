// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    Location getLocation();
    World getWorld();
    boolean isOnline();
    /** Shows this player a block that the world does not hold. */
    void sendBlockChange(Location at, BlockData data);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
}
