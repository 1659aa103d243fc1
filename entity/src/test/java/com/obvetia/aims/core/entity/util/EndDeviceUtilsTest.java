/*
 * Checks how EndDeviceUtils reads the type and the MAC from a label code, computes the checksum,
 * and rejects a wrong length or an unknown type.
 */
package com.obvetia.aims.core.entity.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvetia.aims.core.entity.EndDevice;

import org.junit.jupiter.api.Test;

class EndDeviceUtilsTest {

    @Test
    void codeGivesTypeAndMacAddress() {
        // The 12-character code splits into the MAC digits 0A1B2C3D, the type code A21 and the
        // checksum 5.
        assertEquals(EndDevice.EndDeviceType.GRAPHIC_2_1, EndDeviceUtils.getEndDeviceType("0A1B2C3DA215"));
        assertEquals("C8-BA-94-FF-0A-1B-2C-3D", EndDeviceUtils.getMacAddressByCode("0A1B2C3DA215"));
        // In a 14-character code the first two characters are skipped, so E2C is read, and it maps
        // to GRAPHIC_2_6_N.
        assertEquals(EndDevice.EndDeviceType.GRAPHIC_2_6_N, EndDeviceUtils.getEndDeviceType("240A1B2C3DE2C1"));
        assertEquals("C8-BA-94-FF-0A-1B-2C-3D", EndDeviceUtils.getMacAddressByCode("240A1B2C3DE2C1"));
    }

    @Test
    void codeOfWrongLengthOrUnknownTypeIsRefused() {
        // 11 characters match neither accepted length.
        assertThrows(EndDeviceTypeCodeDigitNotFoundException.class, () -> EndDeviceUtils.getEndDeviceType("0A1B2C3DA21"));
        // No type lists FFF.
        assertThrows(EndDeviceTypeNotFoundException.class, () -> EndDeviceUtils.getEndDeviceType("0A1B2C3DFFF5"));
    }

    @Test
    void checksumIsTheSumOfTheHexDigitsModuloTen() {
        // The hex digits sum to 0+10+1+11+2+12+3+13+10+2+1 = 65, and 65 mod 10 is 5, the last
        // digit of the full code used above.
        assertEquals(5, EndDeviceUtils.generateCodeChecksum("0A1B2C3DA21"));
    }

    @Test
    void accessPointMacDependsOnTheClassOfTheType() {
        // For an N-system type, only the last 8 hex digits remain after the hyphens are removed.
        assertEquals("2C3D4E5F", EndDeviceUtils.getMacByMacAddressAndType("C8-BA-94-FF-2C-3D-4E-5F", EndDevice.EndDeviceType.GRAPHIC_2_6_N));
        assertEquals("C8BA94FF2C3D4E5F", EndDeviceUtils.getMacByMacAddressAndType("C8-BA-94-FF-2C-3D-4E-5F", EndDevice.EndDeviceType.GRAPHIC_2_1));
        assertTrue(EndDeviceUtils.isNSystem("E2C"));
        assertFalse(EndDeviceUtils.isNSystem("A21"));
    }
}
