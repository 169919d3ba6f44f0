package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the host platform: the properties of a type by name.
 */
public class DataEntityPropertyCollection implements Iterable<DynamicProperty> {
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public synchronized DynamicProperty get(String name) {
        return properties.get(name);
    }

    public synchronized void add(String name) {
        properties.computeIfAbsent(name, DynamicProperty::new);
    }

    @Override
    public synchronized Iterator<DynamicProperty> iterator() {
        return new ArrayList<>(properties.values()).iterator();
    }

    public synchronized boolean containsKey(String name) {
        return properties.containsKey(name);
    }
}
