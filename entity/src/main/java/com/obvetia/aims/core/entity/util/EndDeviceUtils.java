package com.obvetia.aims.core.entity.util;

import com.obvetia.aims.core.entity.EndDevice;

import java.util.Arrays;

/**
 * Label codes: 8 hex digits of the MAC address, a 3-character type code and a checksum digit (12 characters),
 * or the same after the 2-digit production year (14 characters).
 */
public final class EndDeviceUtils {
    /**
     * First 8 hex digits of every MAC built from a code; the code itself holds only the last 8.
     */
    public static final String MAC_ADDRESS_PREFIX = "C8BA94FF";

    private static final int CODE_LENGTH = 12;
    private static final int CODE_WITH_YEAR_LENGTH = 14;
    private static final int MAC_LENGTH = 8;
    private static final int TYPE_CODE_LENGTH = 3;

    private EndDeviceUtils() {
    }

    /**
     * For "0A1B2C3DA215" the MAC digits are 0A1B2C3D, the type code is A21 and the checksum is 5.
     */
    public static EndDevice.EndDeviceType getEndDeviceType(String code) {
        int start = getMacStart(code) + MAC_LENGTH;
        return getEndDeviceTypeByTypeCode(code.substring(start, start + TYPE_CODE_LENGTH));
    }

    /**
     * For "240A1B2C3DE2C1" the 2-digit year is skipped, giving "C8-BA-94-FF-0A-1B-2C-3D".
     * Lowercase digits are upper-cased.
     */
    public static String getMacAddressByCode(String code) {
        int start = getMacStart(code);
        return hyphenateMacAddress(MAC_ADDRESS_PREFIX + code.substring(start, start + MAC_LENGTH).toUpperCase());
    }

    /**
     * @return the MAC as the access point knows it: the last 8 hex digits for an N-system label, else all 16
     */
    public static String getMacByMacAddressAndType(String macAddress, EndDevice.EndDeviceType type) {
        // For an N-system type, "C8-BA-94-FF-2C-3D-4E-5F" becomes "2C3D4E5F".
        String mac = macAddress.replace("-", "");
        return type.getClassType() == EndDevice.EndDeviceType.ClassType.N_SYSTEM ? mac.substring(mac.length() - MAC_LENGTH) : mac;
    }

    public static boolean isReactive(EndDevice.EndDeviceType type) {
        return type.getClassType() != EndDevice.EndDeviceType.ClassType.NORMAL;
    }

    /**
     * Exact, case-sensitive match, whereas getEndDeviceType upper-cases the type code first.
     */
    public static boolean isNSystem(String typeCode) {
        return Arrays.stream(EndDevice.EndDeviceType.values())
                .anyMatch(type -> type.getClassType() == EndDevice.EndDeviceType.ClassType.N_SYSTEM
                        && Arrays.asList(type.getTypeCode()).contains(typeCode));
    }

    /**
     * @return the checksum digit of a code without it: the sum of its hex digits, modulo 10
     */
    public static int generateCodeChecksum(String subCode) {
        // For "0A1B2C3DA21": 0+10+1+11+2+12+3+13+10+2+1 = 65, and 65 % 10 = 5.
        return subCode.chars().map(c -> Character.digit(c, 16)).sum() % 10;
    }

    public static String hyphenateMacAddress(String mac) {
        // "C8BA94FF" becomes "C8-BA-94-FF"; the lookahead keeps a hyphen off the last pair.
        return mac.replaceAll("(..)(?!$)", "$1-");
    }

    private static EndDevice.EndDeviceType getEndDeviceTypeByTypeCode(String typeCode) {
        return Arrays.stream(EndDevice.EndDeviceType.values())
                .filter(type -> Arrays.asList(type.getTypeCode()).contains(typeCode.toUpperCase()))
                .findAny()
                .orElseThrow(() -> new EndDeviceTypeNotFoundException("EndDeviceType not found: typeCode=" + typeCode));
    }

    /**
     * 14-character codes start after the 2-digit year. Any other length throws.
     */
    private static int getMacStart(String code) {
        if (code.length() == CODE_LENGTH)
            return 0;
        if (code.length() == CODE_WITH_YEAR_LENGTH)
            return CODE_WITH_YEAR_LENGTH - CODE_LENGTH;
        throw new EndDeviceTypeCodeDigitNotFoundException("Invalid code length: code=" + code);
    }
}
