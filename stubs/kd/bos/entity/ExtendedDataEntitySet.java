package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the target bills of a conversion, by entity.
 */
public class ExtendedDataEntitySet {
    private final List<ExtendedDataEntity> entities = new ArrayList<>();

    public void add(ExtendedDataEntity entity) {
        entities.add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.stream()
                .filter(e -> e.getDataEntity().getDynamicObjectType().getName().equals(entityKey))
                .toArray(ExtendedDataEntity[]::new);
    }

    /** Replaces the bills of that type with the given ones, keeping each index's extra values. */
    public void Parse(DynamicObject[] dataEntities, MainEntityType type) {
        List<ExtendedDataEntity> old = new ArrayList<>();
        entities.removeIf(e -> e.getDataEntity().getDynamicObjectType().getName().equals(type.getName()) && old.add(e));
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity entity = new ExtendedDataEntity(dataEntities[i], i, 0);
            if (i < old.size()) {
                entity.setValue("ConvertSource", old.get(i).getValue("ConvertSource"));
            }
            entities.add(entity);
        }
    }
}
