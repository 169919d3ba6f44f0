package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

/**
 * Stand-in for the host platform: the other applications' services. Each call is recorded; a service
 * hands back the bills it is given, and a check such as verifyQuote passes.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Store.recordCall(appId + "." + serviceName + "." + methodName, params);
        if (params.length > 0 && params[0] instanceof List) {
            return params[0];
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("succed", "true");
        answer.put("message", "");
        return answer;
    }
}
