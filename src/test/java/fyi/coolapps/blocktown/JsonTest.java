/*
 * Checks that Json.parse keeps key order, reads whole numbers as Long, reads decimals, exponents
 * and integers too large for a long as Double, and keeps keys whose value is null. Empty text,
 * unquoted keys, trailing data, unclosed arrays and single quotes must throw
 * IllegalArgumentException.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void valuesKeepTheirTypesAndNesting() {
        var m = (Map<?, ?>) Json.parse("{\"id\": 138935052, \"a\": [2.5, 1e2, 12345678901234567890, \"s\", true, null, {}], \"n\": null}");
        assertEquals(List.of("id", "a", "n"), List.copyOf(m.keySet()));
        assertEquals(138935052L, m.get("id"));
        assertEquals(Arrays.asList(2.5, 100.0, 1.2345678901234567e19, "s", true, null, Map.of()), m.get("a"));
        assertTrue(m.containsKey("n"));
    }

    @Test
    void invalidTextThrows() {
        for (String bad : new String[] { "", "{a: 1}", "[1] 2", "[1,", "'s'" })
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
    }
}
