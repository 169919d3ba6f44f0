package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

/**
 * Stand-in for the host platform: writes bills to the store by id, giving new bills and entry
 * rows their ids.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            Store.save(dataEntities[i]);
            ids[i] = dataEntities[i].getPkValue();
        }
        return ids;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
