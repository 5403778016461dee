/*
 * Recognizes the time offsets that VAST trackers carry. Absolute HH:MM:SS(.mmm) offsets can also
 * be parsed into milliseconds, while percentage offsets are only matched.
 */
package com.nordelin.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Strings {

    /**
     * VAST time offsets: HH:MM:SS or HH:MM:SS.mmm.
     */
    private static final Pattern ABSOLUTE_TRACKER = Pattern.compile("(\\d+):([0-5]\\d):([0-5]\\d)(?:\\.(\\d{1,3}))?");
    /**
     * Matches a whole or decimal number followed by a percent sign, such as 25% or 12.5%. The
     * checker trims the input first, so surrounding spaces still match.
     */
    private static final Pattern PERCENTAGE_TRACKER = Pattern.compile("\\d+(?:\\.\\d+)?%");

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isAbsoluteTracker(String string) {
        return string != null && ABSOLUTE_TRACKER.matcher(string.trim()).matches();
    }

    public static boolean isPercentageTracker(String string) {
        return string != null && PERCENTAGE_TRACKER.matcher(string.trim()).matches();
    }

    /**
     * Milliseconds of a VAST time offset, e.g. "00:01:02.5" gives 62500.
     *
     * @throws IllegalArgumentException when the string is not an HH:MM:SS(.mmm) offset
     */
    public static int parseAbsoluteOffset(String string) {
        Matcher matcher = ABSOLUTE_TRACKER.matcher(string.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid time offset: " + string);
        }
        // The fraction is padded on the right to three digits, so .5 reads as 500 ms and .05 as
        // 050, that is 50 ms.
        String millis = matcher.group(4) == null ? "0" : (matcher.group(4) + "00").substring(0, 3);
        // The pattern limits minutes and seconds to 00-59, while hours may have any number of
        // digits.
        return ((Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2))) * 60
                + Integer.parseInt(matcher.group(3))) * 1000 + Integer.parseInt(millis);
    }
}
