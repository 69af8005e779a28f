/*
 * Formats and parses times with one shared yyyy-MM-dd HH:mm:ss pattern. It also splits elapsed
 * time into days, hours, minutes and seconds, and checks whether now falls between 09:00 and 18:00
 * local time. The elapsed-time split subtracts the shared serverTimeOffset from the device clock.
 * The business-hours check builds its bounds by formatting now through formatTime and reading them
 * back through parseTime.
 */
package com.quariria.customer.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间；
 */
public class DateUtil {

    /**
     * These are milliseconds subtracted from the device clock in getTimeRemaining.
     */
    public static long serverTimeOffset = 0;
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 格式化当前时间；
     */
    public static String getCurrentTime(){
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     *根据format格式格式化当前时间；
     */
    public static String formatCurrentTime(DateFormat format){
        return format.format(new Date(System.currentTimeMillis()));
    }

    /**
     * 格式化时间；
     */
    public static String formatTime(long time){
        return dateFormat.format(new Date(time));
    }

    /**
     *根据format格式格式化time；
     */
    public static String formatTime(long time, DateFormat format){
        return format.format(new Date(time));
    }

    /**
     * 解析时间；
     */
    public static long parseTime(String time){
        try{
            return dateFormat.parse(time).getTime();
        }catch (Exception e){
            // Any failure, including a null or mismatched string, yields 0 rather than an
            // exception.
            return 0;
        }
    }

    /**
     * 从time到当前时间（扣除serverTimeOffset）经过的天、时、分、秒；
     * @param time 起始时间
     * @return long[4]
     */
    public static long[] getTimeRemaining(long time){
        long[] timeRemain = new long[4];
        try{
            long current = System.currentTimeMillis() - DateUtil.serverTimeOffset;
            long timeDiff = current - time;
            // Example: a difference of 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second. A
            // future time gives parts that are zero or negative, because long division truncates
            // toward zero.
            long day = timeDiff / (24 * 60 * 60 *1000);
            long hour = (timeDiff - (24 * 60 * 60 * 1000) * day) / (60 * 60 * 1000);
            long minute = (timeDiff - (24 * 60 * 60 * 1000) * day - (60 * 60 * 1000) * hour) / (60 * 1000);
            long second = (timeDiff - (24 * 60 * 60 * 1000) * day - (60 * 60 * 1000) * hour - (60000) * minute) / 1000;
            timeRemain[0] = day;
            timeRemain[1] = hour;
            timeRemain[2] = minute;
            timeRemain[3] = second;
        }catch (Exception e){

        }
        return timeRemain;
    }

    /**
     * 判断时间是否在每天的9点到18点钟之间；
     **/
    public static boolean isBusinessHours(){
        Long curTime = System.currentTimeMillis();
        // Pattern letters format today's date, while the digits and colons are copied literally.
        // Parsing the result therefore yields today's 09:00 and 18:00 in the default time zone.
        Long nineTime = parseTime(formatTime(curTime, new SimpleDateFormat("yyyy-MM-dd 09:00:00")));
        Long eighteenTime = parseTime(formatTime(curTime, new SimpleDateFormat("yyyy-MM-dd 18:00:00")));
        // Both bounds are exclusive, so exactly 09:00:00.000 or 18:00:00.000 gives false.
        return (curTime > nineTime && curTime < eighteenTime);
    }
}
