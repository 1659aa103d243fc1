package com.obvetia.aims.core.obvetia.util;

import java.util.regex.Pattern;

/**
 * ValidatorUtils class
 */
public final class ValidatorUtils {

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /**
     * Return whether the given string is an IPv4 address in dotted decimal notation
     *
     * @param ip string to check
     * @return true if the string is a valid IPv4 address
     */
    public static boolean isValidIP(String ip) {
        return ip != null && IPV4_PATTERN.matcher(ip).matches();
    }

}
