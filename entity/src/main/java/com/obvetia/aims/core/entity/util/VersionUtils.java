/*
 * Tells whether a dotted version lies within a {min, max} pair, such as
 * AccessPointType.getVersionRange returns, by comparing the numbers part by part from the left.
 */
package com.obvetia.aims.core.entity.util;

import java.util.Arrays;

/**
 * Compares dotted version numbers, such as "1.10.2", part by part.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    public static boolean isBetween(Range range, String version, String[] versionRange) {
        if (version == null)
            return false;
        int lower = compare(version, versionRange[0]);
        int upper = compare(version, versionRange[1]);
        // INCLUSIVE accepts both ends and EXCLUSIVE accepts neither. The range "1.2.0" to "1.10"
        // includes "1.10.0" only when inclusive.
        return range == Range.INCLUSIVE ? lower >= 0 && upper <= 0 : lower > 0 && upper < 0;
    }

    private static int compare(String version, String other) {
        int[] parts = toParts(version);
        int[] otherParts = toParts(other);
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // A missing part counts as 0, so "1.10" equals "1.10.0". Comparing "1.10" with "1.9.5"
            // gives 10 - 9 = 1, so "1.10" is the later version.
            int difference = (i < parts.length ? parts[i] : 0) - (i < otherParts.length ? otherParts[i] : 0);
            if (difference != 0)
                return difference;
        }
        return 0;
    }

    private static int[] toParts(String version) {
        // Surrounding spaces are trimmed, and a part that is not a number throws
        // NumberFormatException.
        return Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    public enum Range {
        INCLUSIVE,
        EXCLUSIVE,
    }
}
