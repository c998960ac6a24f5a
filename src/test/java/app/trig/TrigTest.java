/*
 * Checks the fixed point trig helpers, where 65536 stands for 1.0 and angles are in degrees, plus
 * the integer floor square root. Cases cover wraparound, negative angles, tan symmetry, each
 * quadrant of angle and half-up rounding.
 */
package app.trig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrigTest {

    @Test
    public void cosAndSinComeFromTheTableInFiveDegreeSteps() {
        assertEquals(65536, Trig.cos(0));
        assertEquals(32768, Trig.cos(60));
        assertEquals(32768, Trig.cos(-60));
        assertEquals(32768, Trig.cos(420));
        assertEquals(0, Trig.cos(90));
        assertEquals(-65536, Trig.cos(180));
        assertEquals(-32768, Trig.cos(240));
        // 62 snaps to the 60 entry while 63 snaps to 65, so lookups go to the nearest five
        // degrees.
        assertEquals(32768, Trig.cos(62));
        assertEquals(27697, Trig.cos(63));
        assertEquals(32768, Trig.sin(30));
        assertEquals(-65536, Trig.sin(270));
        assertEquals(0, Trig.sin(0));
    }

    @Test
    public void tanIsOddAndUndefinedAtNinety() {
        assertEquals(65536, Trig.tan(45));
        assertEquals(-65536, Trig.tan(-45));
        assertEquals(-65536, Trig.tan(135));
        // Close to 90 the result is expected to be capped at 1 << 30.
        assertEquals(1 << 30, Trig.tan(88));
        try {
            Trig.tan(90);
            throw new AssertionError("tan(90) gave a value");
        } catch (IllegalArgumentException expected) {
            // undefined
        }
    }

    @Test
    public void angleFindsTheQuadrant() {
        // Rows are x, y, expected degrees; 3,1 gives 20 because about 18.4 snaps to the nearest
        // step.
        int[][] cases = {{1, 0, 0}, {1, 1, 45}, {0, 1, 90}, {-1, 1, 135}, {-1, 0, 180}, {-1, -1, 225},
            {0, -1, 270}, {1, -1, 315}, {0, 0, 90}, {100, 1, 0}, {100, -1, 0}, {1, 100, 85}, {3, 1, 20}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals(cases[i][0] + "," + cases[i][1], cases[i][2], Trig.angle(cases[i][0], cases[i][1]));
        }
        assertEquals(45, Trig.angle(1L << 40, 1L << 40));
    }

    @Test
    public void divRoundRoundsHalfUp() {
        assertEquals(1, Trig.divRound(7, 5));
        assertEquals(2, Trig.divRound(8, 5));
        assertEquals(1, Trig.divRound(5, 10));
        assertEquals(0, Trig.divRound(4, 10));
    }

    @Test
    public void intSqrtGivesTheFloorRoot() {
        assertEquals(0, IntSqrt.sqrt(0));
        assertEquals(1, IntSqrt.sqrt(1));
        assertEquals(3, IntSqrt.sqrt(15));
        assertEquals(4, IntSqrt.sqrt(16));
        // 46341 squared already exceeds the largest int.
        assertEquals(46340, IntSqrt.sqrt(Integer.MAX_VALUE));
        assertEquals(65535, IntSqrt.sqrt(65535L * 65535L));
    }
}
