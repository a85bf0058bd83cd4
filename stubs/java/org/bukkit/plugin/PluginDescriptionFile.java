// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What plugin.yml says of a plugin. */
public final class PluginDescriptionFile {
    private final String name, version, main;
    private final Map<String, Object> commands;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> m = new Yaml().load(in);
        // A missing name, version or main becomes the text "null" here, where Bukkit's constructor
        // throws an InvalidDescriptionException instead.
        name = String.valueOf(m.get("name"));
        version = String.valueOf(m.get("version"));
        main = String.valueOf(m.get("main"));
        Object c = m.get("commands");
        commands = c instanceof Map ? (Map<String, Object>) c : new LinkedHashMap<>();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public Map<String, Object> getCommands() { return commands; }
}
