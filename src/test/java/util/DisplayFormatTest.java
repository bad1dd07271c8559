/*
 * Checks DisplayFormat.getRoundedDecimal with explicit and default decimal places, and that 0
 * places returns the value unrounded.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DisplayFormatTest {
    @Test
    void roundsToGivenOrDefaultDecimalPlaces() {
        assertEquals(2.346, DisplayFormat.getRoundedDecimal(2.3456789, 3));
        assertEquals(2.3456789, DisplayFormat.getRoundedDecimal(2.3456789, 0));
        assertEquals(2.345679, DisplayFormat.getRoundedDecimal(2.3456789));
        DisplayFormat.setDefaultDecimalPoint(2);
        try {
            assertEquals(2.35, DisplayFormat.getRoundedDecimal(2.3456789));
        } finally {
            // The default is static, so it is set back to 6 even when the assert fails.
            DisplayFormat.setDefaultDecimalPoint(6);
        }
    }
}
