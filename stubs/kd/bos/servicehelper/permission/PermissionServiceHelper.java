package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform: permission checks, answered from stored "perm_userperm" records
 * (user, org, app, entity, permitem): 1 when the user holds the item, else 0.
 */
public class PermissionServiceHelper {

    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("org", "=", orgId).and("app", "=", appId)
                .and("entity", "=", entityNum).and("permitem", "=", permItemId);
        return QueryServiceHelper.query("perm_userperm", "id", filter.toArray()).isEmpty() ? 0 : 1;
    }
}
