package kd.bos.url;

import kd.bos.host.Store;

/**
 * Stand-in for the host platform: the addresses of the host, read from the run's settings (domainContextUrl).
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return Store.setting("domainContextUrl", "http://localhost:8080/ierp");
    }
}
