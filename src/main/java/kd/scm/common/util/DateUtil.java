package kd.scm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateUtil {

    /** The date in the given pattern (SimpleDateFormat), or "" for no date. */
    public static String date2str(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
