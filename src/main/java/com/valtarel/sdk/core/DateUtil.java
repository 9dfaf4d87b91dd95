/*
 * Formats and compares dates held as compact strings: yyyyMMdd for days and kk-based hours for
 * times. The current-time formatters fix the zone to Asia/Seoul, while the parsing and comparison
 * methods use the device's default zone. Pattern kk counts hours 1 to 24, so the midnight hour
 * prints as 24. replaceLeadingHour turns a leading 24 into 00 for the time-only getters, and a
 * leading 00 back into 24 before secondsBetween parses.
 */
package com.valtarel.sdk.core;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateTime() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        // Times in the midnight hour keep 24 as their hour here; only getCurrentTime and
        // getCurrentHourMinute rewrite it.
        formatter.applyPattern("yyyyMMddkkmmss");
        formatter.setTimeZone( TimeZone.getTimeZone( "Asia/Seoul" ) );
        return formatter.format(new Date().getTime());
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTimestamp(Long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyyMMddkkmmss");
        formatter.setTimeZone( TimeZone.getTimeZone( "Asia/Seoul" ) );
        return formatter.format( new Date( timestamp ) );
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDate() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyyMMdd");
        formatter.setTimeZone( TimeZone.getTimeZone( "Asia/Seoul" ) );
        return formatter.format(new Date().getTime());
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentTime() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("kkmmss");
        formatter.setTimeZone( TimeZone.getTimeZone( "Asia/Seoul" ) );
        // At 00:05:09 Seoul time the formatter gives 240509, which is returned as 000509.
        return replaceLeadingHour( formatter.format(new Date().getTime()), "24", "00" );
    }

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentHourMinute() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("kkmm");
        formatter.setTimeZone( TimeZone.getTimeZone( "Asia/Seoul" ) );
        return replaceLeadingHour( formatter.format(new Date().getTime()), "24", "00" );
    }

    @SuppressLint("SimpleDateFormat")
    public static String getNextDate(String inputYMD) {
        // Parses in the default zone, adds exactly 86,400,000 milliseconds and reformats as
        // yyyyMMdd.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date d1 = null;

        try {
            d1 = sdf.parse(inputYMD);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        long past = d1.getTime();

        long oneDayMillis = 60 * 60 * 24 * 1000;

        Date d2 = new Date(past + oneDayMillis);

        return sdf.format(d2);
    }

    @SuppressLint("SimpleDateFormat")
    public static long daysBetween(String begin, String end) {

        SimpleDateFormat sdf = null;
        Date beginDate = null;
        Date endDate = null;

        long oneDayMillis = 60 * 60 * 24 * 1000;
        long days = 0;

        try {
            sdf = new SimpleDateFormat("yyyyMMdd");
            beginDate = sdf.parse(begin);
            endDate = sdf.parse(end);
            // Division truncates toward zero; a parse failure leaves days at 0.
            days = (endDate.getTime() - beginDate.getTime()) / oneDayMillis;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return days;

    }

    @SuppressLint("SimpleDateFormat")
    public static long secondsBetween(String begin, String end, String baseDate) {

        SimpleDateFormat sdf = null;
        Date beginDate = null;
        Date endDate = null;

        long millis = 0;

        try {

            sdf = new SimpleDateFormat("yyyyMMddkkmmss");

            // begin and end are time strings appended to baseDate, and a leading 00 becomes 24 to
            // match the kk pattern, so 003000 parses as 243000 on the base day. The result is end
            // minus begin in seconds, negative when end is earlier, and 0 if either fails to
            // parse.
            beginDate = sdf.parse( baseDate + replaceLeadingHour(begin, "00", "24"));
            endDate = sdf.parse(baseDate + replaceLeadingHour(end, "00", "24"));

            millis = endDate.getTime() - beginDate.getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return millis / 1000;

    }

    private static String replaceLeadingHour(String hm, String toReplace, String replace) {
        String result = hm;

        // Only a match at the start counts: 1200 contains 00 at index 2 and is returned unchanged.
        int index = result.indexOf(toReplace);
        if (index == 0) {
            result = replace + result.substring(2);
        }

        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static boolean isAfterDate(String sBaseDate, String sDstDate) throws Exception {

        boolean result = false;

        SimpleDateFormat baseDateSdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat dstSdf = new SimpleDateFormat("yyyyMMdd");

        Date baseDate = null;
        Date dstDate = null;

        try {
            baseDate = baseDateSdf.parse(sBaseDate);
            dstDate = dstSdf.parse(sDstDate);

            // The check is strict, so equal dates give false; parse errors are rethrown as a plain
            // Exception.
            result = dstDate.after(baseDate);
        } catch (Exception e) {
            throw new Exception("error " + e);
        }

        return result;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(long timestamp) {
        // hh is a 12-hour clock and the pattern has no AM/PM marker; the device's default zone is
        // used rather than Seoul.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return formatter.format(new Date(timestamp));
    }
}
