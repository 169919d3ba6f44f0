/*
 * Tests each filter in memory against one bill, reading field paths through Paths, whereas the
 * platform's QFilter is turned into a database query condition.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;
import kd.bos.host.Values;

/**
 * Stand-in for the host platform: a filter on a field path with =, !=, <>, >, >=, <, <=, in,
 * not in, like, or another field (the four-argument form), joined with and/or.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final boolean valueIsField;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean valueIsField) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.valueIsField = valueIsField;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "or", filter });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public Object getValue() {
        return value;
    }

    /** Whether the bill (at the given current entry rows) passes this filter. */
    public boolean match(DynamicObject bill, Map<String, DynamicObject> current) {
        boolean result = matchSelf(bill, current);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).match(bill, current);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean matchAll(QFilter[] filters, DynamicObject bill, Map<String, DynamicObject> current) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.match(bill, current)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchSelf(DynamicObject bill, Map<String, DynamicObject> current) {
        String entry = valueIsField ? Paths.entryOf(bill, property) : null;
        if (entry != null && (current == null || !current.containsKey(entry))) {
            // field to field on an entry: both fields are read from the same row
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                Map<String, DynamicObject> at = current == null ? new java.util.HashMap<>() : new java.util.HashMap<>(current);
                at.put(entry, row);
                if (matchSelf(bill, at)) {
                    return true;
                }
            }
            return false;
        }
        Object expected = valueIsField ? Paths.value(bill, current, String.valueOf(value)) : value;
        List<Object> actuals = Paths.values(bill, current, property);
        if (actuals.isEmpty()) {
            actuals = new ArrayList<>();
            actuals.add(null);
        }
        for (Object actual : actuals) {
            if (test(actual, expected)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object actual, Object expected) {
        switch (cp) {
            case "=":
                return Values.same(actual, expected);
            case "!=":
            case "<>":
                return !Values.same(actual, expected);
            case ">":
                return actual != null && Values.compare(actual, expected) > 0;
            case ">=":
                return actual != null && Values.compare(actual, expected) >= 0;
            case "<":
                return actual != null && Values.compare(actual, expected) < 0;
            case "<=":
                return actual != null && Values.compare(actual, expected) <= 0;
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return actual != null && like(Values.text(actual), String.valueOf(expected));
            case "not like":
                return actual == null || !like(Values.text(actual), String.valueOf(expected));
            default:
                // Any other compare type throws here, including "is null" and "is not null", which
                // the platform's QFilter accepts. The error comes only when a bill is matched, not
                // when the filter is built.
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private static boolean in(Object actual, Object expected) {
        Collection<?> items;
        if (expected instanceof Collection) {
            items = (Collection<?>) expected;
        } else if (expected instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) expected);
        } else if (expected != null && expected.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(expected); i++) {
                list.add(java.lang.reflect.Array.get(expected, i));
            }
            items = list;
        } else {
            items = java.util.Collections.singletonList(expected);
        }
        for (Object item : items) {
            if (Values.same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches(regex.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
