package kd.scm.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Licence checks of features.
 */
public class FeatureCheckUtil {

    /** Whether the quote module (QUO) is licensed, as "hasLicense" (Boolean). */
    public static Map<String, Object> checkQuoFeature() {
        Set<String> modules = LicenseServiceHelper.getLicenseModules();
        boolean hasLicense = modules != null && (modules.contains("QUO") || modules.contains("quo"));
        Map<String, Object> result = new HashMap<>(1);
        result.put("hasLicense", hasLicense);
        return result;
    }
}
