package kd.scm.common.isc.util;

import kd.bos.host.Store;

/**
 * Stand-in for an outside system: whether the integration service (ISC) is on. It is off,
 * unless the run's settings say "isc" is true.
 */
public class ISCUtil {

    public static boolean isISC() {
        return Boolean.parseBoolean(Store.setting("isc", "false"));
    }
}
