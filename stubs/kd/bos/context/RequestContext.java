package kd.bos.context;

import kd.bos.host.Store;

/**
 * Stand-in for the host platform: the current request: user, org, account and client URL, read from the run's settings
 * (userId, orgId, accountId, clientUrl, traceId).
 */
public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public String getUserId() {
        return Store.setting("userId", "1");
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    public long getOrgId() {
        return Long.parseLong(Store.setting("orgId", "1"));
    }

    public String getAccountId() {
        return Store.setting("accountId", null);
    }

    public String getClientUrl() {
        return Store.setting("clientUrl", "http://localhost:8080/ierp");
    }

    public String getTraceId() {
        return Store.setting("traceId", "trace");
    }
}
