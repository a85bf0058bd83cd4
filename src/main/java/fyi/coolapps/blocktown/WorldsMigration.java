package fyi.coolapps.blocktown;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Migrates a config's old worlds key to the worlds section, replacing the old
 * key IN PLACE: the comment right above it goes with it, the block that
 * teaches the new one takes its place, and the rest of the hand-written file
 * keeps all its own words.
 *
 * <p>Anything that cannot be read with certainty leaves the file untouched.
 */
final class WorldsMigration {
    private WorldsMigration() {}

    /**
     * The text with the old key replaced by {@code block} (the lines that teach
     * the new key), or null if it should not be touched. Null too when there is
     * nothing to migrate.
     */
    static String migrate(String text, String oldKey, String oldComment, List<String> block) {
        if (text == null) return null;
        // The output keeps the line ending the file already uses.
        var nl = text.contains("\r\n") ? "\r\n" : "\n";
        // The -1 keeps a trailing empty string, so a final newline survives the rejoin.
        var lines = text.split("\r?\n", -1);
        var at = -1;
        for (var i = 0; i < lines.length; i++) {
            // the new key is already there: migration is dropped rather than guess which is ours
            if (!oldKey.equals("worlds") && lines[i].matches("worlds:.*")) return null;
            if (lines[i].matches(Pattern.quote(oldKey) + ":.*")) {
                if (at >= 0) return null; // the old key twice: not guessing which one counts
                at = i;
            }
        }
        if (at < 0) return null;
        // its value: inline, empty (list below) or a comment leading into one
        var value = lines[at].substring(oldKey.length() + 1).trim();
        // end is the first line kept after the old key's value, always exclusive.
        var end = at + 1;
        if (value.isEmpty() || value.startsWith("#")) {
            for (; end < lines.length; end++) {
                var l = lines[end];
                // handwritten YAML is not always indented: `- labor` at column zero is
                // as valid as indented, so it counts as the list it appears to be
                if (l.matches("[ \\t]*-([ \\t].*)?")) continue;
                // so is an indented comment sitting right above a list item
                if (l.matches("[ \\t]+#.*") && end + 1 < lines.length
                        && lines[end + 1].matches("[ \\t]*-([ \\t].*)?")) continue;
                // An indented line that is neither an item nor a comment means a mapping or block
                // value.
                if (l.matches("[ \\t]+\\S.*")) return null; // its value runs below and we do not know where: leave it be
                break;
            }
        } else if (!value.startsWith("[") || !value.contains("]")) {
            // anything but a one-line list may go on below, and cutting there would leave the YAML broken
            return null;
        }
        var start = at;
        // The comment above goes too, but only when it matches oldComment exactly once trimmed.
        if (at > 0 && oldComment != null && lines[at - 1].trim().equals(oldComment)) start = at - 1;
        var out = new ArrayList<String>();
        for (var i = 0; i < start; i++) out.add(lines[i]);
        out.addAll(block);
        for (var i = end; i < lines.length; i++) out.add(lines[i]);
        var s = new StringBuilder();
        for (var i = 0; i < out.size(); i++) {
            if (i > 0) s.append(nl);
            s.append(out.get(i));
        }
        return s.toString();
    }

    /** The `  list: [...]` line for a block of config.yml's worlds section. */
    static String listLine(List<String> worlds) {
        // An empty list yields "  list: []".
        var list = new StringBuilder("  list: [");
        for (var i = 0; i < worlds.size(); i++) {
            if (i > 0) list.append(", ");
            // Backslashes are escaped before quotes, so the added escapes are not doubled: a"b
            // becomes "a\"b".
            list.append('"').append(worlds.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return list.append(']').toString();
    }
}
