/*
 * Pins Strings' VAST offset helpers with literal inputs: parseAbsoluteOffset turns HH:MM:SS with
 * an optional fraction into milliseconds, and the two tracker checks tell an absolute offset from
 * an NN% one, both false for null.
 */
package com.nordelin.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The VAST offset rules in Strings: HH:MM:SS(.mmm) offsets in milliseconds and NN% trackers.
 */
public class StringsTest {

    @Test
    public void absoluteOffsetsAreMilliseconds() {
        assertEquals(0, Strings.parseAbsoluteOffset("00:00:00"));
        // 1 min 2.5 s = 60000 + 2500 = 62500 ms.
        assertEquals(62500, Strings.parseAbsoluteOffset("00:01:02.5"));
        // 3600000 + 120000 + 3000 + 45 = 3723045 ms.
        assertEquals(3723045, Strings.parseAbsoluteOffset("01:02:03.045"));
        // A one-digit hour and 75 minutes: the string is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Strings.parseAbsoluteOffset("1:75:00"));
    }

    @Test
    public void trackersAreTold() {
        assertTrue(Strings.isAbsoluteTracker("00:00:05"));
        assertTrue(Strings.isAbsoluteTracker("00:00:05.250"));
        // A bare number is neither form, while a percentage may carry a fraction.
        assertFalse(Strings.isAbsoluteTracker("5"));
        assertFalse(Strings.isAbsoluteTracker("25%"));
        assertFalse(Strings.isAbsoluteTracker(null));
        assertTrue(Strings.isPercentageTracker("25%"));
        assertTrue(Strings.isPercentageTracker("12.5%"));
        assertFalse(Strings.isPercentageTracker("25"));
        assertFalse(Strings.isPercentageTracker(null));
        assertTrue(Strings.isNullOrEmpty(""));
        // Whitespace counts as content, not as empty.
        assertFalse(Strings.isNullOrEmpty(" "));
    }
}
