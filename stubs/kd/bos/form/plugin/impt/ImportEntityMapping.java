package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host platform: how the columns of an import file map onto an entity's fields,
 * with one mapping per entry.
 */
public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    /** Reads {"cols": {field: {"mustInput": b, "basedataProp": p}}, "entries": {entry: {same shape}}}. */
    public static ImportEntityMapping fromJson(JSONObject json) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        if (json == null) {
            return mapping;
        }
        JSONObject cols = json.getJSONObject("cols");
        if (cols != null) {
            for (String key : cols.keySet()) {
                JSONObject col = cols.getJSONObject(key);
                mapping.cols.put(key, new ColInfo(col.getBooleanValue("mustInput"), col.getString("basedataProp")));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                mapping.entries.put(key, fromJson(entries.getJSONObject(key)));
            }
        }
        return mapping;
    }

    public Map<String, ColInfo> getCols() {
        return cols;
    }

    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    /** A mapped column: whether it must be filled, and the property a base data value is named by. */
    public static class ColInfo {
        private final boolean mustInput;
        private final String basedataProp;

        public ColInfo(boolean mustInput, String basedataProp) {
            this.mustInput = mustInput;
            this.basedataProp = basedataProp;
        }

        public boolean isMustInput() {
            return mustInput;
        }

        public String getBasedataProp() {
            return basedataProp;
        }
    }
}
