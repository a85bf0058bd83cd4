package fyi.coolapps.blocktown;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A worlds rule: which worlds a limit applies to, either all except the
 * listed ones or only the listed ones.
 *
 * <p>Worlds are matched by name, case-insensitive, with * standing for any run
 * of characters: labor* matches labor and labor_88 alike.
 */
final class WorldRule {
    enum Mode { EXCEPT, ONLY }

    final Mode mode;
    /** The names as they were written, trimmed, blanks left out. */
    final List<String> names;
    private final List<Pattern> patterns;

    WorldRule(Mode mode, List<String> names) {
        this.mode = mode;
        var trimmed = new ArrayList<String>();
        var compiled = new ArrayList<Pattern>();
        for (var n : names) {
            // Null and blank names are dropped from both lists, so names and patterns stay in
            // step.
            if (n == null || n.trim().isEmpty()) continue;
            trimmed.add(n.trim());
            compiled.add(glob(n.trim()));
        }
        this.names = Collections.unmodifiableList(trimmed);
        this.patterns = compiled;
    }

    /** Does the limit which owns this rule get enforced in this world? */
    boolean applies(String world) {
        // A null world is never enforced, whichever the mode.
        if (world == null) return false;
        var listed = listed(world);
        // With an empty list, ONLY applies nowhere and EXCEPT applies everywhere.
        return mode == Mode.ONLY ? listed : !listed;
    }

    /** Is the world matched by any name in the list, wildcards included? */
    boolean listed(String world) {
        for (var p : patterns) if (p.matcher(world).matches()) return true;
        return false;
    }

    /** True when the name is in the list exactly as written, ignoring case. */
    boolean holds(String world) {
        // There is no wildcard matching here: "labor*" holds only the text labor*, not labor_88.
        for (var n : names) if (n.equalsIgnoreCase(world)) return true;
        return false;
    }

    /** Which mode the word asks for; null when it is not a known one. */
    static Mode mode(String raw) {
        if (raw == null) return null;
        // Underscores become hyphens, so all_except and ALL-EXCEPT both read as all-except.
        var m = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (m.equals("except") || m.equals("exclude") || m.equals("blacklist")
                || m.equals("all-except") || m.equals("excepto") || m.equals("menos")
                || m.equals("excluir")) {
            return Mode.EXCEPT;
        }
        if (m.equals("only") || m.equals("include") || m.equals("whitelist")
                || m.equals("solo") || m.equals("sólo") || m.equals("incluir")) {
            return Mode.ONLY;
        }
        return null;
    }

    /** A world name with * as a wildcard, any case: labor* finds labor_88 and laboratorio alike. */
    static Pattern glob(String name) {
        // The -1 keeps empty trailing parts. Without it, "labor*" would lose its star and match
        // only labor.
        var parts = name.split("\\*", -1);
        var r = new StringBuilder();
        for (var i = 0; i < parts.length; i++) {
            if (i > 0) r.append(".*");
            // Each literal part is quoted, so dots and other regex characters in names match
            // themselves.
            if (!parts[i].isEmpty()) r.append(Pattern.quote(parts[i]));
        }
        // Callers use matches(), so the whole name has to fit: labor* does not match my_labor.
        return Pattern.compile(r.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
