package com.zs.chat.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Display forms of a time in milliseconds: the day, the time of day, date and time without
 * seconds, and the full date and time.
 */
public class TimeUtils {

    /**
     * SimpleDateFormat is not thread-safe, so a new one is built per call. It uses the default
     * locale and time zone.
     */
    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    //日期,如 2024-05-01
    public static String getDatas(long time) {
        return format("yyyy-MM-dd", time);
    }

    //时间,如 09:30
    public static String getDate(long time) {
        return format("HH:mm", time);
    }

    //日期和时间,不含秒,如 2024-05-01 09:30
    public static String geTimeNoS(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    //完整时间,如 2024-05-01 09:30:15
    public static String getTime(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    /**
     * True when the time falls in the current calendar year, both read in the default time zone.
     */
    public static boolean isSameYear(long time) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }
}
