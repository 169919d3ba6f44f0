/*
 * Rows come from a scan of the bills held in the run's in-memory store, and filters and the order
 * are applied in memory, not by a database query. Each bill gives one row, or one row per row of
 * the first entry that a selected field reaches.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Paths;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: flat rows of stored bills, named by the selected fields
 * ("a.b" or "a.b alias"), one row per entry row when entry fields are selected.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        String[][] fields = parse(selectFields);
        DynamicObjectType rowType = DynamicObjectType.of(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject bill : Store.loadAll(entityName)) {
            String entry = null;
            for (String[] field : fields) {
                String e = Paths.entryOf(bill, field[0]);
                entry = entry == null ? e : entry;
            }
            if (entry == null) {
                if (QFilter.matchAll(filters, bill, null)) {
                    rows.add(row(rowType, bill, null, fields));
                }
                continue;
            }
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                Map<String, DynamicObject> current = new HashMap<>();
                current.put(entry, entryRow);
                if (QFilter.matchAll(filters, bill, current)) {
                    rows.add(row(rowType, bill, current, fields));
                }
            }
        }
        sort(rows, orderBy);
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entityName, "id", filters, orderBy)) {
            if (ids.size() < top && !ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (DynamicObject row : query(entityName, selectFields, filters, orderBy)) {
            maps.add(new java.util.LinkedHashMap<>(row.values()));
        }
        return new DataSet(maps);
    }

    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Values.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = Collections.reverseOrder(c);
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static String[][] parse(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length > 2 && "as".equalsIgnoreCase(words[1]) ? words[2] : words[words.length - 1];
            fields.add(new String[] { words[0], alias });
        }
        return fields.toArray(new String[0][]);
    }

    private static DynamicObject row(DynamicObjectType rowType, DynamicObject bill, Map<String, DynamicObject> current, String[][] fields) {
        DynamicObject row = new DynamicObject(rowType);
        for (String[] field : fields) {
            Object v = Paths.value(bill, current, field[0]);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            row.values().put(field[1], v);
        }
        return row;
    }
}
