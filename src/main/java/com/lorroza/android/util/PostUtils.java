/*
 * Builds a new formatter on each call, so threads share no formatter state; the named zone applies
 * daylight saving.
 */
package com.lorroza.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PostUtils {

    // Formats the date in US Eastern time
    public static String convertToEst(Date d) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return df.format(d);
    }

}
