package kd.scm.common.util;

import kd.bos.host.Store;

/**
 * Stand-in for an outside system: whether the external interfaces are configured. None is,
 * unless the run's settings say "eas" or "cqscm" is true.
 */
public class ApiConfigUtil {

    public static boolean hasEASConfig() {
        return Boolean.parseBoolean(Store.setting("eas", "false"));
    }

    public static boolean hasCQScmConfig() {
        return Boolean.parseBoolean(Store.setting("cqscm", "false"));
    }
}
