package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: how stored values are read as numbers, flags, dates and text,
 * and compared in filters.
 */
public final class Values {
    private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };

    private Values() {
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    /** A reference to the stored object of that entity and id, or a bare one when none is stored. */
    public static DynamicObject reference(String entity, Object id) {
        DynamicObject stored = Store.loadCopy(entity, toBigDecimal(id).longValue());
        if (stored != null) {
            return stored;
        }
        DynamicObject ref = new DynamicObject(DynamicObjectType.of(entity));
        ref.set("id", toBigDecimal(id).longValue());
        return ref;
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(s);
            } catch (ParseException ignored) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String text(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    /** Compares two values the way a filter does: as numbers, dates or text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (isNumeric(a) && isNumeric(b)) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        Object pa = plain(a);
        Object pb = plain(b);
        if (pa == null || pb == null) {
            return (pa == null || "".equals(pa)) && (pb == null || "".equals(pb));
        }
        return compare(pa, pb) == 0;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Collection) {
            return v.toString();
        }
        return v;
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        try {
            new BigDecimal(v.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
