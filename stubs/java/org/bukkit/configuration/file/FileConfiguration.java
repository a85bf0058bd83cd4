// Stand-in for the Bukkit/Paper server API (org.bukkit), which no reachable registry serves:
// only the members Blocktown calls, run by the stand-in server in package standin.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Settings kept as nested maps, read and written by path ("a.b.c"). */
public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Has no defaults to fall back on and returns a nested section as a plain Map, while Bukkit's
     * get falls back to set defaults and returns a ConfigurationSection.
     */
    public Object get(String path) {
        Object at = root;
        for (String k : path.split("\\.")) {
            if (!(at instanceof Map)) return null;
            at = ((Map<?, ?>) at).get(k);
        }
        return at;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] ks = path.split("\\.");
        Map<String, Object> at = root;
        for (int i = 0; i < ks.length - 1; i++) {
            Object next = at.get(ks[i]);
            if (!(next instanceof Map)) { next = new LinkedHashMap<String, Object>(); at.put(ks[i], next); }
            at = (Map<String, Object>) next;
        }
        if (value == null) at.remove(ks[ks.length - 1]);
        else at.put(ks[ks.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isList(String path) { return get(path) instanceof List; }

    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : String.valueOf(v);
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    public int getInt(String path, int def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        Object v = get(path);
        if (v instanceof List) for (Object o : (List<?>) v)
            if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(String.valueOf(o));
        return out;
    }
}
