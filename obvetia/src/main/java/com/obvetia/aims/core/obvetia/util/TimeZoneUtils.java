package com.obvetia.aims.core.obvetia.util;

import java.util.TimeZone;

/**
 * TimeZoneUtils class
 */
public final class TimeZoneUtils {
    
    /**
     * Return GMT string for given time zone (java.util.timeZone)
     *
     * @param zoneId time zone id (java.util.timeZone)
     * @param isPosix Return time zone in POSIX specification
     * @return GMT string
     */
    public static String getGmt(String zoneId, boolean isPosix) {
        int offset;

        /*
            POSIX: GMT = local_time + GMT_OFFSET
            GMT_OFFSET positive value is to the west of Greenwich
            GMT_OFFSET negative value is to the east of Greenwich

            Java Time Zone API
            GMT_OFFSET positive value is to the east of Greenwich
            GMT_OFFSET negative value is to the west of Greenwich

            E.g. Venezuela CT+4 GMT-4:00   add 4 hours to GMT time 
            TZ on Venezuela CT-4:00        subtract 4 hours from GMT time
         */
        if (isPosix) {
            // The raw offset ignores daylight saving. An unknown zoneId yields the GMT zone, so
            // offset 0.
            offset = - TimeZone.getTimeZone(zoneId).getRawOffset();
        } else {
            offset = TimeZone.getTimeZone(zoneId).getRawOffset();
        }

        // The sign is taken from offset and both parts use Math.abs. So -16200000 ms (-4:30) gives
        // "GMT-4:30", and the POSIX form gives "GMT+4:30".
        return String.format("GMT%s%d:%02d",
                offset >= 0 ? "+" : "-",
                Math.abs(offset/3600000),
                Math.abs((offset/60000)%60));
    }

}
