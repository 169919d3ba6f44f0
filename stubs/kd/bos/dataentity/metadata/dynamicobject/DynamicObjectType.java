package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.BillEntityType;

/**
 * Stand-in for the host platform: the type of a data object, named after its entity or entry. Its
 * properties grow as values are set or fields are selected.
 */
public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The one type of this name in the run. */
    public static synchronized DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, BillEntityType::new);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(kd.bos.host.Store.setting("displayname." + name, name));
    }

    @Override
    public String toString() {
        return name;
    }

    /** Adds the property when it is new. */
    public void register(String propertyName) {
        properties.add(propertyName);
    }
}
