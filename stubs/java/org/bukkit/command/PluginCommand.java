// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit.command;

public final class PluginCommand extends Command {
    /**
     * Starts null here; in Bukkit it starts as the owning plugin, and null resets it to that.
     */
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
}
