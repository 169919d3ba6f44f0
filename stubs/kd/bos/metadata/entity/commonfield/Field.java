package kd.bos.metadata.entity.commonfield;

/**
 * Stand-in for the host platform: a designed field of an entity.
 */
public class Field {
    private final String key;

    public Field(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
