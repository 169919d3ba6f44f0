package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

/**
 * Stand-in for the host platform: reads entity metadata; a metadata id is the entity's number.
 */
public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
