/*
 * Tests Monuments. turned rotates a block state string by quarter turns, positive clockwise seen
 * from above, and changes facing, axis, sixteen-step rotation, side connections and rail shapes,
 * leaving other states as they are. scaled resizes a Model by a factor, each new cell taking an
 * old one. get reads a model by file name and gives null when there is none.
 */
package fyi.coolapps.blocktown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class MonumentsTest {

    private static String turned(String state, int t) { return Monuments.turned(state, t); }

    @Test
    void turnsClockwiseSeenFromAbove() {
        assertEquals("minecraft:oak_stairs[facing=east,half=bottom,shape=inner_left]",
            turned("minecraft:oak_stairs[facing=north,half=bottom,shape=inner_left]", 1));
        assertEquals("ladder[facing=west]", turned("ladder[facing=north]", -1));
        assertEquals("hopper[facing=down]", turned("hopper[facing=down]", 1));
        assertEquals("oak_log[axis=z]", turned("oak_log[axis=x]", 1));
        // An axis swaps x and z only on odd turns, so two quarter turns leave it at x.
        assertEquals("oak_log[axis=x]", turned("oak_log[axis=x]", 2));
        // Rotation counts sixteen steps per full turn, so a quarter turn adds 4: 14 + 4 = 18,
        // which wraps to 2.
        assertEquals("oak_sign[rotation=2]", turned("oak_sign[rotation=14]", 1));
        assertEquals("iron_bars[south=true,north=false,up=true]", turned("iron_bars[east=true,west=false,up=true]", 1));
        assertEquals("stone", turned("stone", 1));
    }

    @Test
    void turnsRailShapes() {
        assertEquals("rail[shape=east_west]", turned("rail[shape=north_south]", 1));
        assertEquals("rail[shape=north_south]", turned("rail[shape=east_west]", 1));
        assertEquals("rail[shape=ascending_south]", turned("rail[shape=ascending_east]", 1));
        assertEquals("rail[shape=south_west]", turned("rail[shape=south_east]", 1));
        assertEquals("rail[shape=north_east]", turned("rail[shape=south_west]", 2));
    }

    @Test
    void scalesNearestCell() {
        // A row of four cells holding palette indices 1 to 4, with index 0 being air; scaled by
        // 1.5 the 4 by 1 by 1 model becomes 6 by 2 by 2.
        var m = new Monuments.Model(4, 1, 1, new int[] { 1, 2, 3, 4 }, new String[] { "air", "a", "b", "c", "d" });
        var up = Monuments.scaled("t", m, 1.5);
        assertEquals(6, up.W); assertEquals(2, up.H); assertEquals(2, up.L);
        int[] row = new int[6];
        for (int x = 0; x < 6; x++) row[x] = up.at(x, 1, 1);
        // The expected row matches taking old cell floor((x + 0.5) / 1.5): for x = 0..5 that gives
        // 0, 1, 1, 2, 3, 3, read as 1, 2, 2, 3, 4, 4. At 0.5, x = 0 and 1 give old cells 1 and 3,
        // hence 2 and 4.
        assertEquals("[1, 2, 2, 3, 4, 4]", java.util.Arrays.toString(row));
        var down = Monuments.scaled("t", m, 0.5);
        assertEquals(2, down.W); assertEquals(1, down.H);
        assertEquals(2, down.at(0, 0, 0)); assertEquals(4, down.at(1, 0, 0));
        assertEquals("d", down.block(4));
    }

    @Test
    void readsAModelFile() {
        // The model test-step.json is 2 by 2 by 1, with air at (0,1,0) and an east-facing stair at
        // (1,1,0).
        var m = Monuments.get("test-step.json");
        assertEquals(2, m.W); assertEquals(2, m.H); assertEquals(1, m.L);
        assertEquals(0, m.at(0, 1, 0));
        assertEquals("oak_stairs[facing=east,half=bottom,shape=straight]", m.block(m.at(1, 1, 0)));
        assertNull(Monuments.get("no-such-model.json"));
    }
}
