package kd.bos.metadata.dao;

/**
 * Stand-in for the host platform: the kind of a metadata object.
 */
public enum MetaCategory {
    Entity
}
