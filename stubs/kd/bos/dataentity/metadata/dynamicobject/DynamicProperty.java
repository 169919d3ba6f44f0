package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: one named property of a data object type.
 */
public class DynamicProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }
}
