/*
 * Looks up player and log texts by key in bundled properties files and fills in their {name}
 * placeholders. ENGLISH is loaded with the class, and use swaps the chosen table, whose Properties
 * defaults fall back to English. getProperty's default falls back further to the key itself.
 * chosen is volatile, so a language set in onEnable is seen by async tasks that call get.
 */
package fyi.coolapps.blocktown;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Texts for players and the log, from /messages_&lt;language&gt;.properties. A key missing in the
 * chosen language falls back to English, and one missing there to the key itself.
 */
final class Messages {
    private Messages() {}

    /**
     * A name is made of word characters, dots and hyphens.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.-]+)}");
    private static final Properties ENGLISH = load("en", null);
    private static volatile Properties chosen = ENGLISH;

    /** Picks the language; one with no file reads as English. */
    static void use(String language) {
        chosen = load(language, ENGLISH);
    }

    /** The text for a key, with each {name} replaced by the value after that name. */
    static String get(String key, Object... nameValuePairs) {
        String text = chosen.getProperty(key, key);
        // With fewer than two arguments the text is returned as is, braces included.
        if (nameValuePairs.length < 2) return text;
        // One pass, so a value holding "{...}" is not filled in again.
        return PLACEHOLDER.matcher(text).replaceAll(m -> {
            for (int i = 0; i + 1 < nameValuePairs.length; i += 2)
                if (m.group(1).equals(nameValuePairs[i]))
                    return Matcher.quoteReplacement(String.valueOf(nameValuePairs[i + 1]));
            return Matcher.quoteReplacement(m.group());
        });
    }

    private static Properties load(String language, Properties fallback) {
        Properties p = new Properties(fallback);
        // A missing resource leaves an empty table whose lookups all go to the fallback.
        try (InputStream in = Messages.class.getResourceAsStream("/messages_" + language + ".properties")) {
            if (in != null) p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // an unreadable file leaves its keys to the fallback
        }
        return p;
    }
}
