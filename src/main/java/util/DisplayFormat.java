/*
 * Rounds doubles to a settable number of decimal places, held in a static default shared by every
 * caller, by formatting the value as text and parsing it back.
 */
package util;

import java.text.DecimalFormat;
import java.util.Locale;

public class DisplayFormat {
    private static DecimalFormat decimalFormat = new DecimalFormat();
    private static int defaultDecimalPoint = 6;

    public static void setDefaultDecimalPoint(int defaultDecimalPoint) {
        DisplayFormat.defaultDecimalPoint = defaultDecimalPoint;
    }

    public static int getDefaultDecimalPoint() {
        return defaultDecimalPoint;
    }

    public static double getRoundedDecimal(double value) {
        return getRoundedDecimal(value, defaultDecimalPoint);
    }

    public static double getRoundedDecimal(double value, int decimalPoints) {
        // Zero or negative places return the value unrounded, so 2.7 with 0 stays 2.7 rather than
        // becoming 3.0.
        if (decimalPoints > 0) {
            // Locale-independent format so that Double.parseDouble can read it back
            String formattedDouble = String.format(Locale.ROOT, "%." + decimalPoints + "f", value);

            // With 6 places, 1.23456789 formats as 1.234568 and parses back to that double.
            return Double.parseDouble(formattedDouble);
        } else
            return value;
    }
}
