package com.obrovik.imagealgorithm.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    /** The time as "yyyy-MM-dd HH:mm:ss.SSS", for logs. */
    public static String getCurrentTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
