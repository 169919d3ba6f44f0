package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Values;

/**
 * Stand-in for the host platform: a data object, a property map with a type. Dotted names read
 * through references; "x_id" reads, and writes, the id of reference "x". Names ignore case.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values this object holds, by property name. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (sameName(name) != null) {
            return values.get(sameName(name));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        name = values.containsKey(name) || sameName(name) == null ? name : sameName(name);
        // Any new name is added to the type here, so this stub accepts a property the type never
        // defined; the platform's DynamicObject rejects setting a property that its type's
        // metadata lacks.
        type.register(name);
        if (!values.containsKey(name) && name.endsWith("_id")) {
            String refName = name.substring(0, name.length() - 3);
            Object old = values.get(refName);
            String refType = old instanceof DynamicObject ? ((DynamicObject) old).getDynamicObjectType().getName() : refName;
            values.put(refName, Values.isEmptyId(value) ? null : Values.reference(refType, value));
            return;
        }
        values.put(name, value);
    }

    /** The held property whose name differs only in case: the host's property names ignore case. */
    private String sameName(String name) {
        return values.keySet().stream().filter(name::equalsIgnoreCase).findFirst().orElse(null);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? "" : Values.text(v);
    }

    public long getLong(String name) {
        return Values.toBigDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return Values.toBigDecimal(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(Values.text(v));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(DynamicObjectType.of(name), this);
        if (!name.contains(".")) {
            type.register(name);
            values.put(name, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
