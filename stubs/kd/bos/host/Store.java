package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.message.MessageInfo;

/**
 * Stand-in for the host platform: the one in-memory store of a run, keyed by entity name and id,
 * seeded from JSON. It also holds the run's settings and records what was sent: messages,
 * payloads to outside systems, and the links between converted bills.
 */
public final class Store {
    private static final int MAX_DEPTH = 4;
    private static final Map<String, Map<Long, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, String> SETTINGS = new HashMap<>();
    private static final List<MessageInfo> MESSAGES = new ArrayList<>();
    private static final List<String> PAYLOADS = new ArrayList<>();
    private static final List<Object[]> CALLS = new ArrayList<>();
    /** source entity -> source id -> target entity -> target ids */
    private static final Map<String, Map<Long, Map<String, HashSet<Long>>>> LINKS = new HashMap<>();
    private static long nextId = 100000L;

    private Store() {
    }

    /** Empties the store and seeds it: "settings" holds the settings, each other key an entity's rows. */
    public static synchronized void seed(JSONObject json) {
        DATA.clear();
        SETTINGS.clear();
        MESSAGES.clear();
        PAYLOADS.clear();
        CALLS.clear();
        LINKS.clear();
        nextId = 100000L;
        for (String key : json.keySet()) {
            if ("settings".equals(key)) {
                JSONObject settings = json.getJSONObject(key);
                settings.forEach((k, v) -> SETTINGS.put(k, String.valueOf(v)));
                continue;
            }
            Map<Long, DynamicObject> rows = table(key);
            for (Object item : json.getJSONArray(key)) {
                DynamicObject bill = fromJson(key, (JSONObject) item);
                rows.put(bill.getLong("id"), bill);
            }
        }
        for (Map<Long, DynamicObject> rows : DATA.values()) {
            rows.values().forEach(Store::giveIds);
        }
        for (Map<Long, DynamicObject> rows : DATA.values()) {
            rows.replaceAll((id, bill) -> copy(bill, MAX_DEPTH, false));
        }
        // a seeded bill converted from another (header srcbilltype and srcbillid, as a conversion leaves them) is linked to it
        DATA.forEach((entity, rows) -> rows.values().stream()
                .filter(b -> !b.getString("srcbilltype").isEmpty() && !Values.isEmptyId(b.get("srcbillid")))
                .forEach(b -> link(b.getString("srcbilltype"), b.getLong("srcbillid"), entity, b.getLong("id"))));
    }

    public static synchronized String setting(String key, String defaultValue) {
        return SETTINGS.getOrDefault(key, defaultValue);
    }

    public static synchronized void putSetting(String key, String value) {
        SETTINGS.put(key, value);
    }

    /** A copy of the stored object, with its references read from the store, or null. */
    public static synchronized DynamicObject loadCopy(String entity, long id) {
        return loadCopy(entity, id, 0);
    }

    private static DynamicObject loadCopy(String entity, long id, int depth) {
        Map<Long, DynamicObject> rows = DATA.get(entity);
        DynamicObject stored = rows == null ? null : rows.get(id);
        return stored == null ? null : copy(stored, depth, true);
    }

    /** Copies of every stored object of the entity. */
    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (Long id : table(entity).keySet()) {
            list.add(loadCopy(entity, id, 0));
        }
        return list;
    }

    /** Writes the object by id; a new object and its new entry rows get ids. */
    public static synchronized void save(DynamicObject bill) {
        giveIds(bill);
        table(bill.getDynamicObjectType().getName()).put(bill.getLong("id"), copy(bill, MAX_DEPTH, false));
    }

    public static synchronized void delete(String entity, long id) {
        table(entity).remove(id);
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static synchronized void recordMessage(MessageInfo message) {
        MESSAGES.add(message);
    }

    public static synchronized List<MessageInfo> messages() {
        return new ArrayList<>(MESSAGES);
    }

    public static synchronized void recordPayload(String payload) {
        PAYLOADS.add(payload);
    }

    public static synchronized List<String> payloads() {
        return new ArrayList<>(PAYLOADS);
    }

    /** Records a call to another application's service: its name and arguments. */
    public static synchronized void recordCall(String service, Object[] args) {
        CALLS.add(new Object[] { service, args });
    }

    public static synchronized List<Object[]> calls() {
        return new ArrayList<>(CALLS);
    }

    public static synchronized void link(String sourceEntity, long sourceId, String targetEntity, long targetId) {
        LINKS.computeIfAbsent(sourceEntity, k -> new HashMap<>()).computeIfAbsent(sourceId, k -> new HashMap<>())
                .computeIfAbsent(targetEntity, k -> new HashSet<>()).add(targetId);
    }

    /** The stored targets converted from the source bill, by target entity. */
    public static synchronized Map<String, HashSet<Long>> targets(String sourceEntity, long sourceId) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        LINKS.getOrDefault(sourceEntity, new HashMap<>()).getOrDefault(sourceId, new HashMap<>()).forEach((entity, ids) -> {
            HashSet<Long> stored = new HashSet<>();
            ids.stream().filter(id -> table(entity).containsKey(id)).forEach(stored::add);
            if (!stored.isEmpty()) {
                result.put(entity, stored);
            }
        });
        return result;
    }

    /** Each stored object as JSON text, keyed "entity id". */
    public static synchronized Map<String, String> snapshot() {
        Map<String, String> snapshot = new LinkedHashMap<>();
        DATA.forEach((entity, rows) -> rows.forEach((id, bill) -> snapshot.put(entity + " " + id, toJson(bill, 0).toJSONString())));
        return snapshot;
    }

    public static JSONObject toJson(DynamicObject obj, int depth) {
        JSONObject json = new JSONObject(true);
        obj.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                ((DynamicObjectCollection) v).forEach(row -> rows.add(toJson(row, depth)));
                json.put(k, rows);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                json.put(k, depth > 0 ? ref.getPkValue() : toJson(ref, depth + 1));
            } else if (v instanceof Date) {
                json.put(k, Values.text(v));
            } else {
                json.put(k, v);
            }
        });
        return json;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void giveIds(DynamicObject obj) {
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", newId());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::giveIds);
            }
        }
    }

    private static DynamicObject copy(DynamicObject src, int depth, boolean resolve) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        src.values().forEach((k, v) -> copy.values().put(k, copyValue(v, copy, depth, resolve)));
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject parent, int depth, boolean resolve) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            src.forEach(row -> rows.add(copy(row, depth, resolve)));
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            String entity = ref.getDynamicObjectType().getName();
            if (!resolve && DATA.containsKey(entity) && !Values.isEmptyId(ref.getPkValue())
                    && DATA.get(entity).containsKey(ref.getLong("id"))) {
                // a stored object is kept as a bare reference; loads read it from the store
                DynamicObject bare = new DynamicObject(ref.getDynamicObjectType());
                bare.values().put("id", ref.getPkValue());
                return bare;
            }
            if (resolve && depth < MAX_DEPTH && DATA.containsKey(entity) && !Values.isEmptyId(ref.getPkValue())) {
                DynamicObject stored = loadCopy(entity, ref.getLong("id"), depth + 1);
                if (stored != null) {
                    return stored;
                }
            }
            return copy(ref, depth + 1, resolve && depth < MAX_DEPTH);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** A data object from JSON: objects are references (typed by "$entity" or their key), arrays are entry rows. */
    public static DynamicObject fromJson(String typeName, JSONObject json) {
        DynamicObject obj = new DynamicObject(DynamicObjectType.of(typeName));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if ("$entity".equals(key)) {
                continue;
            }
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(key), obj);
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson(key, (JSONObject) row));
                }
                obj.set(key, rows);
            } else if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                obj.set(key, fromJson(ref.containsKey("$entity") ? ref.getString("$entity") : key, ref));
            } else if (v instanceof Integer) {
                obj.set(key, ((Integer) v).longValue());
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                obj.set(key, Values.toDate(v)); // a date as the data file writes it holds a date, as on the host
            } else if (v instanceof JSONArray) {
                obj.set(key, new ArrayList<>((JSONArray) v));
            } else {
                obj.set(key, v instanceof Double ? BigDecimal.valueOf((Double) v) : v);
            }
        }
        return obj;
    }

    /** The entities and ids that a set of snapshot keys name. */
    public static Set<String> changedKeys(Map<String, String> before, Map<String, String> after) {
        Set<String> keys = new HashSet<>();
        after.forEach((k, v) -> {
            if (!v.equals(before.get(k))) {
                keys.add(k);
            }
        });
        before.keySet().stream().filter(k -> !after.containsKey(k)).forEach(keys::add);
        return keys;
    }
}
