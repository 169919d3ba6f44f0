package kd.bos.dataentity.utils;

/**
 * Stand-in for the host platform: string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            text.append(i == 0 ? "" : separator).append(items[i] == null ? "" : items[i]);
        }
        return text.toString();
    }
}
