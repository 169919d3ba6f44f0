package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the host platform: one bill read from an import file, with the line it starts on.
 */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, ImportEntityMapping entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.entityMapping = entityMapping;
    }

    /** The bill's fields; entries are arrays of row objects, base data values are objects. */
    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
