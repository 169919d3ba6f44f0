package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform: reads a field path ("a", "entry.b", "ref.c") of a bill. An entry
 * path reads the current row of that entry when one is given, else every row.
 */
public final class Paths {
    private Paths() {
    }

    public static List<Object> values(DynamicObject bill, Map<String, DynamicObject> current, String path) {
        String entry = entryOf(bill, path);
        if (entry != null && !path.startsWith(entry + ".")) {
            path = entry + "." + path;
        }
        List<Object> level = Collections.singletonList(bill);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : level) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject obj = (DynamicObject) o;
                Object v = obj.get(segment);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject row = current == null ? null : current.get(segment);
                    if (row != null) {
                        next.add(row);
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                    }
                } else {
                    next.add(v);
                }
            }
            level = next;
        }
        return level;
    }

    public static Object value(DynamicObject bill, Map<String, DynamicObject> current, String path) {
        List<Object> values = values(bill, current, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The entry a path reads, named by its first part or, for a bare name, found on the rows; else null. */
    public static String entryOf(DynamicObject bill, String path) {
        String first = path.split("\\.")[0];
        if (bill.get(first) instanceof DynamicObjectCollection) {
            return first;
        }
        if (bill.containsProperty(first) || bill.get(first) != null) {
            return null;
        }
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty(first) || row.get(first) != null) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }
}
