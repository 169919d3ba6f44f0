package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * Stand-in for the host platform: the designed metadata of an entity; its fields are the
 * properties its type has in this run.
 */
public class EntityMetadata {
    private final String number;

    public EntityMetadata(String number) {
        this.number = number;
    }

    /** The field of that key, or null when the entity has no such property. */
    public Field getFieldByKey(String key) {
        return DynamicObjectType.of(number).getProperty(key) == null ? null : new Field(key);
    }
}
