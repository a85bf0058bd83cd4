/*
 * Parses map data and monument files into plain maps, lists, strings, numbers and booleans with
 * Gson's streaming JsonReader. parse drives the recursive read and then insists the document ends
 * there. Reader errors come out as IllegalArgumentException, so callers catch a single runtime
 * type.
 */
package fyi.coolapps.blocktown;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

/**
 * JSON text as plain Java values: objects become ordered maps, arrays lists, numbers Long (when
 * a whole number fits) or Double, and null stays null.
 */
final class Json {
    private Json() {}

    /** The value the text holds; anything that is not exactly one JSON value throws. */
    static Object parse(String text) {
        try {
            JsonReader r = new JsonReader(new StringReader(text));
            // Strict: no comments, no unquoted names or values. The reader also caps nesting.
            r.setStrictness(Strictness.STRICT);
            Object o = read(r);
            // For example, "{} {}" throws here after the first object is read.
            if (r.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("JSON: more after the value");
            return o;
        } catch (IOException e) {
            throw new IllegalArgumentException("JSON: " + e.getMessage(), e);
        }
    }

    private static Object read(JsonReader r) throws IOException {
        switch (r.peek()) {
            case BEGIN_OBJECT: {
                Map<String, Object> m = new LinkedHashMap<>();
                r.beginObject();
                while (r.hasNext()) m.put(r.nextName(), read(r));
                r.endObject();
                return m;
            }
            case BEGIN_ARRAY: {
                List<Object> l = new ArrayList<>();
                r.beginArray();
                while (r.hasNext()) l.add(read(r));
                r.endArray();
                return l;
            }
            case NUMBER: {
                // Numbers are read as text first, so whole numbers keep full precision. "42" gives
                // Long 42, while "1.5", "1e3" or a number beyond Long's range gives a Double.
                String n = r.nextString();
                try {
                    return Long.parseLong(n);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(n);
                }
            }
            case STRING: return r.nextString();
            case BOOLEAN: return r.nextBoolean();
            case NULL: r.nextNull(); return null;
            default: throw new IllegalArgumentException("JSON: no value");
        }
    }
}
