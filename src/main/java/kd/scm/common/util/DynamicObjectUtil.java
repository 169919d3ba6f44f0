package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers for data objects: plain values as a map, entry row numbers, and the field lists of an
 * entity for loading. Field lists come from the properties of the entity's type; a property is an
 * entry when a stored bill of the entity holds rows under it.
 */
public class DynamicObjectUtil {

    /**
     * The plain values of the object by property name: a reference is given as its id, entries are
     * left out.
     */
    public static Map<String, Object> plainObject2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String name : fieldNames(obj.getDynamicObjectType())) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            map.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return map;
    }

    /** Numbers the rows of the entry 1, 2, 3... in their order ("seq"). */
    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        int seq = 1;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            row.set("seq", seq++);
        }
    }

    /**
     * The header fields of the entity, comma-separated; with includeEntries, also the fields of its
     * entries as "entry.field".
     */
    public static String getSelectfields(String entityName, boolean includeEntries) {
        Set<String> entries = entryNames(entityName);
        List<String> fields = new ArrayList<>();
        for (String name : fieldNames(DynamicObjectType.of(entityName))) {
            if (!entries.contains(name)) {
                fields.add(name);
            } else if (includeEntries) {
                addEntryFields(fields, name, entries, true);
            }
        }
        return String.join(",", fields);
    }

    /**
     * The given field list with the fields of the entity's entry appended as "entry.field"; with
     * includeSubEntries, also the fields of the entry's own entries.
     */
    public static String getEntrySelectfields(String selectFields, String entityName, String entryKey,
            boolean includeSubEntries) {
        List<String> fields = new ArrayList<>();
        if (selectFields != null && !selectFields.trim().isEmpty()) {
            fields.add(selectFields);
        }
        addEntryFields(fields, entryKey, entryNames(entityName), includeSubEntries);
        return String.join(",", fields);
    }

    private static void addEntryFields(List<String> fields, String entryKey, Set<String> entries, boolean includeSubEntries) {
        for (String name : fieldNames(DynamicObjectType.of(entryKey))) {
            if (!entries.contains(name)) {
                fields.add(entryKey + "." + name);
            } else if (includeSubEntries) {
                addEntryFields(fields, name, entries, true);
            }
        }
    }

    /** The property names of the type, without dotted names and without "x_id" where "x" is there. */
    private static List<String> fieldNames(DynamicObjectType type) {
        List<String> all = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            all.add(property.getName());
        }
        List<String> names = new ArrayList<>();
        for (String name : all) {
            boolean idOfReference = name.endsWith("_id") && all.contains(name.substring(0, name.length() - 3));
            if (!name.contains(".") && !idOfReference) {
                names.add(name);
            }
        }
        return names;
    }

    /** The names under which stored bills of the entity hold entry rows, at any depth. */
    private static Set<String> entryNames(String entityName) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityName, "id", null)) {
            collectEntryNames(bill, names);
        }
        return names;
    }

    private static void collectEntryNames(DynamicObject obj, Set<String> names) {
        for (String name : fieldNames(obj.getDynamicObjectType())) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                names.add(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    collectEntryNames(row, names);
                }
            }
        }
    }
}
