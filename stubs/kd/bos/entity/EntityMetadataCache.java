package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: the runtime type of an entity by name.
 */
public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return (MainEntityType) DynamicObjectType.of(entityName);
    }
}
