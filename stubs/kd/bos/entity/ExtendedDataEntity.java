package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a bill in an operation or conversion, with its index and the
 * extra values the host keeps beside it (such as "ConvertSource").
 */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> extra = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getValue(String name) {
        return extra.containsKey(name) ? extra.get(name) : dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        extra.put(name, value);
    }
}
