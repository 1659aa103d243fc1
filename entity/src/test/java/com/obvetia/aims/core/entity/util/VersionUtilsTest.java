/*
 * Checks inclusive and exclusive bounds, numeric ordering of the parts and a null version.
 */
package com.obvetia.aims.core.entity.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void versionsCompareNumericallyPartByPart() {
        String[] range = {"1.2.0", "1.10"};
        // 9 lies between 2 and 10 as numbers, though "9" sorts after "10" as text.
        assertTrue(VersionUtils.isBetween(VersionUtils.Range.INCLUSIVE, "1.9.5", range));
        // "1.10" is padded to "1.10.0", so they are equal and the inclusive upper bound accepts
        // it.
        assertTrue(VersionUtils.isBetween(VersionUtils.Range.INCLUSIVE, "1.10.0", range));
        assertFalse(VersionUtils.isBetween(VersionUtils.Range.EXCLUSIVE, "1.10.0", range));
        assertFalse(VersionUtils.isBetween(VersionUtils.Range.INCLUSIVE, "1.1.9", range));
        assertFalse(VersionUtils.isBetween(VersionUtils.Range.INCLUSIVE, null, range));
    }
}
