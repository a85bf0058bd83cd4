// Stand-in for the Bukkit/Paper server (a host program that is not rebuilt): its one player,
// a plain stand-in that lets the plugin run.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/** The player "Alex": online, not an operator, holding only the permissions the console turned on. */
public final class Alex implements Player {
    private final List<String> messages = new CopyOnWriteArrayList<>();
    final Set<String> perms = new HashSet<>();
    Location at;
    private GameMode mode = GameMode.SURVIVAL;

    Alex(World world) { at = new Location(world, 0.5, -60, 0.5); }

    /** What the player was told and shown as titles, oldest first. */
    public List<String> messages() { return messages; }

    @Override public UUID getUniqueId() { return UUID.nameUUIDFromBytes("Alex".getBytes(StandardCharsets.UTF_8)); }
    /**
     * Only names in perms count; on Bukkit a permission's declared default, such as op or true,
     * also grants it.
     */
    @Override public boolean hasPermission(String name) { return perms.contains(name); }
    @Override public GameMode getGameMode() { return mode; }
    @Override public void setGameMode(GameMode m) { mode = m; }
    @Override public Location getLocation() { return at; }
    @Override public World getWorld() { return at.getWorld(); }
    @Override public boolean isOnline() { return true; }

    @Override public void sendMessage(String message) {
        System.out.println("[Alex] " + message);
        messages.add(message);
    }

    /**
     * fadeIn, stay and fadeOut are ignored here.
     */
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        System.out.println("[Alex title] " + title + " / " + subtitle);
        messages.add(title + " / " + subtitle);
    }

    @Override public void sendBlockChange(Location l, BlockData data) {
        ((Flat) l.getWorld()).show(l.getBlockX(), l.getBlockY(), l.getBlockZ(), data);
    }
}
