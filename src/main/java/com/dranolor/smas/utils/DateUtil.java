/*
 * Converts the order file's HHmmssSSS clock values and combines them with today's date, using the
 * JVM's default time zone.
 */
package com.dranolor.smas.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * 当前本地时间，委托文件的格式 HHmmssSSS，如 09:30:00.000 为 93000000
     */
    public static Long getcurrentTime() {
        return Long.parseLong(new SimpleDateFormat("HHmmssSSS").format(new Date()));
    }

    /**
     * 开盘时间 93000000，系统属性 smas.openTime 可改写（0 表示任何时间都撮合）
     */
    public static Long getOpenTime() {
        // Long.getLong reads a system property. An absent or unparsable value falls back to
        // 93000000.
        return Long.getLong("smas.openTime", 93000000L);
    }

    /**
     * 当天日期加上 HHmmssSSS 时间，精确到秒：yyyyMMddHHmmss
     */
    public static Long getWholeLongTimeWithSeconds(Long time) throws ParseException {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // %09d restores the leading zeros, so 1000 becomes 000001000, which is 00:00:01.000. The
        // final format then drops the milliseconds.
        Date date = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(today + String.format("%09d", time));
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(date));
    }
}
