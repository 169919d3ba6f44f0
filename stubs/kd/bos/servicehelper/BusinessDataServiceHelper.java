package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform: loads copies of whole stored bills that pass the filters. The
 * selected fields are registered on the bill type.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    /**
     * Whole copies of the matching stored bills come back here, with the selected fields only
     * registered on the type, unlike the platform, which fills just the selected fields. Each call
     * filters the in-memory store afresh.
     */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        register(entityName, selectFields);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : Store.loadAll(entityName)) {
            if (QFilter.matchAll(filters, bill, null)) {
                bills.add(bill);
            }
        }
        QueryServiceHelper.sort(bills, orderBy);
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = loadSingle(pk, type.getName());
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] bills = load(entityName, selectFields, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.loadCopy(entityName, Long.parseLong(String.valueOf(pk)));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        register(entityName, selectFields);
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    /**
     * No cache is kept in this stub: each call filters the stored bills afresh, unlike the
     * platform, which serves these reads from its data cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject bill : load(entityName, selectFields, filters)) {
            map.put(bill.getPkValue(), bill);
        }
        return map;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    /** Registers the selected fields ("a", "entry.b") as properties of the bill and entry types. */
    static void register(String entityName, String selectFields) {
        if (selectFields == null) {
            return;
        }
        for (String field : selectFields.split(",")) {
            String name = field.trim().split("\\s+")[0];
            if (name.isEmpty()) {
                continue;
            }
            int dot = name.indexOf('.');
            if (dot < 0) {
                DynamicObjectType.of(entityName).register(name);
            } else {
                DynamicObjectType.of(name.substring(0, dot)).register(name.substring(dot + 1).split("\\.")[0]);
            }
        }
    }
}
