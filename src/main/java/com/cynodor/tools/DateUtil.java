/*
 * Converts date-time strings between SimpleDateFormat patterns and formats Date objects, creating
 * a new formatter on each call with the default locale and time zone. The string methods are thin
 * wrappers over convertDateFormat, which parses with one pattern, formats with another and returns
 * the input unchanged when parsing fails. toChineseDate also asks isCurrentYear whether to keep
 * the year.
 */
package com.cynodor.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * 格式化日期为yyyy-MM-dd
     *
     * @param date 目标日期
     * @return 格式化后的日期
     */
    public static String formatDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }

    /**
     * 日期格式转换
     *
     * @param datetime yyyy-MM-dd hh:mm:ss
     *                 出错时返回原值
     */
    public static String normalizeDateTime(String datetime) {
        // Parsing is lenient and stops where the pattern ends. Single-digit fields gain leading
        // zeros, a day of 30 in February rolls into March, and trailing milliseconds are dropped.
        return convertDateFormat(datetime, "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 日期格式化
     *
     * @param datetime yyyy-MM-dd hh:mm:ss
     *                 出错时返回原值
     */
    public static String toShortDateTime(String datetime) {
        return convertDateFormat(datetime, "yyyy-MM-dd HH:mm:ss",
                "MM-dd HH:mm:ss");
    }

    /**
     * 日期格式化
     *
     * @param datetime yyyy-MM-dd hh:mm:ss.SSS
     *                 出错时返回原值
     */
    public static String toMillisDateTime(String datetime) {
        // Input without the .SSS part fails to parse and is returned as given.
        return convertDateFormat(datetime, "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * 日期格式化
     *
     * @param datetime yyyy-MM-dd hh:mm:ss
     *                 出错时返回原值
     */
    public static String toChineseDate(String datetime) {
        // A time of 13:04:05 in the current year becomes MM月dd日 13:04, and other years keep the
        // year. For unparsable input isCurrentYear gives false, the second conversion also fails,
        // and the input comes back unchanged.
        return isCurrentYear(datetime) ?
                convertDateFormat(datetime, "yyyy-MM-dd HH:mm:ss", "MM月dd日 HH:mm") :
                convertDateFormat(datetime, "yyyy-MM-dd HH:mm:ss", "yyyy年MM月dd日 HH:mm");
    }

    /**
     * 日期格式转换
     *
     * @param datetime       日期字符
     * @param originalFormat 原始日期格式
     * @param requiredFormat 要转换的日期格式
     * @return String 出错时返回原值
     */
    public static String convertDateFormat(String datetime, String originalFormat, String requiredFormat) {
        SimpleDateFormat oriSdf = new SimpleDateFormat(originalFormat);
        SimpleDateFormat reqSdf = new SimpleDateFormat(requiredFormat);

        // Starting from the input means any ParseException leaves the original string as the
        // result. An invalid pattern throws from the constructors above, outside the try.
        String returnValue = datetime;
        try {
            Date dReq = oriSdf.parse(datetime);
            returnValue = reqSdf.format(dReq);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return returnValue;
    }

    /**
     * 判断是否是当年
     *
     * @param datetime yyyy-MM-dd HH:mm:ss
     */
    public static boolean isCurrentYear(String datetime) {
        Calendar calBegin = Calendar.getInstance();
        int calByear = calBegin.get(Calendar.YEAR);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");    //设置时间格式
        int calyear = 0;
        try {
            Date date = sdf.parse(datetime);
            // Date.getYear counts from 1900, hence the offset. If parsing failed, calyear stays 0
            // and the comparison returns false.
            calyear = date.getYear() + 1900;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calByear == calyear;
    }
}
