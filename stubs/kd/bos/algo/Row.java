package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.host.Values;

/**
 * Stand-in for the host platform: one row of a data set; names are read ignoring case.
 */
public class Row {
    private final Map<String, Object> values;
    private final List<String> names;

    public Row(Map<String, Object> values) {
        this.values = values;
        this.names = new ArrayList<>(values.keySet());
    }

    public Object get(String name) {
        for (String key : names) {
            if (key.equalsIgnoreCase(name)) {
                return values.get(key);
            }
        }
        return null;
    }

    /** The row's values by column name. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(int index) {
        return values.get(names.get(index));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Values.text(v);
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Values.toBigDecimal(v).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : Values.toBigDecimal(v);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }
}
