/*
 * Converts between Unix timestamps in whole seconds, held as decimal strings, and date text, using
 * SimpleDateFormat with the default time zone and locale.
 */
package com.cyrano.tvlauncher.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetTimeStamp {


    public static void main(String[] args) {
        timeStamp2Date(timeStamp(), "yyyy-MM-dd HH:mm:ss");
    }

    //日期转时间戳
    public static String date2TimeStamp(String date_str, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // getTime is in milliseconds, and dividing by 1000 truncates to whole seconds. Any
            // parse failure returns an empty string.
            return String.valueOf(sdf.parse(date_str).getTime() / 1000);
        } catch (Exception e) {
            Logger.e("捕获异常", e);
        }
        return "";
    }


    //时间戳转日期
    public static String timeStamp2Date(String seconds, String format) {
        if (seconds == null || seconds.isEmpty() || seconds.equals("null")) {
            return "";
        }
        if (format == null || format.isEmpty()) {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        // Appends "000" to turn seconds into milliseconds as text, so "12" becomes "12000".
        // Non-numeric input makes Long.valueOf throw NumberFormatException to the caller.
        seconds += "000";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(Long.valueOf(seconds)));
    }


    //获取 秒级时间戳
    public static String timeStamp() {
        // Milliseconds divided by 1000, truncating to whole seconds.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

}
