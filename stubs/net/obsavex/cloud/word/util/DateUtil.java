// Stand-in for the platform's date helpers.
package net.obsavex.cloud.word.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

public class DateUtil {

    private static final String CHINESE_DIGITS = "〇一二三四五六七八九";

    public static String dateToString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String dateToString(Date date) {
        return dateToString(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** yyyy-MM-dd */
    public static String toShortDate(Date date) {
        return dateToString(date, "yyyy-MM-dd");
    }

    /** Today, without the time of day. */
    public static Date getNowDateShort() {
        return java.sql.Date.valueOf(LocalDate.now());
    }

    /** Each digit as a Chinese numeral, as a year is written. */
    public static String getChineseYear(String year) {
        StringBuilder sb = new StringBuilder();
        for (char ch : year.toCharArray()) {
            sb.append(Character.isDigit(ch) ? CHINESE_DIGITS.charAt(ch - '0') : ch);
        }
        return sb.toString();
    }

    /** The month, 1 to 12, in Chinese numerals. */
    public static String getChineseMonth(int month) {
        if (month < 10) {
            return String.valueOf(CHINESE_DIGITS.charAt(month));
        }
        return "十" + (month > 10 ? String.valueOf(CHINESE_DIGITS.charAt(month - 10)) : "");
    }
}
