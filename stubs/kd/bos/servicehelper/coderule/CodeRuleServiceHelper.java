package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Stand-in for the host platform: code rules: numbers from a counter, after the prefix set in the
 * "coderule.<entity>" setting (the entity name by default).
 */
public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return Store.setting("coderule." + entityNumber, entityNumber.toUpperCase() + "-") + String.format("%06d", Store.newId());
    }
}
