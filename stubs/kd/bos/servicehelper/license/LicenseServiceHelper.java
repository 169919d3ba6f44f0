package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for the host platform: the licence service. It always refuses: no module is licensed.
 */
public class LicenseServiceHelper {

    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }
}
