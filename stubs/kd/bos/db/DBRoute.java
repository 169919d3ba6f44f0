package kd.bos.db;

/**
 * Stand-in for the host platform: the key of a database route; every route reaches the one
 * in-memory database of the run.
 */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
