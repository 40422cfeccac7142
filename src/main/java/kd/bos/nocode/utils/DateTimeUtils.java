/*
 * Returns a new Date holding the current time on each call.
 */
package kd.bos.nocode.utils;

import java.util.Date;

/**
 * 日期时间工具.
 */
public class DateTimeUtils {

    /**
     * @return 当前日期时间
     */
    public static Date getNow() {
        return new Date();
    }
}
