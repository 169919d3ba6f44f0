package kd.scm.common.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Store;

/**
 * Stand-in for an outside system: the external interface. Each payload is recorded, and the
 * answer is made from it: status 200 for each entry sent ("data" -> bill -> "entry" -> entry id),
 * or status 400 with an error for the entry ids listed in the "api.refuse" setting.
 */
public class ApiUtil {

    public static String souCompareUpdateSupp(Map<String, Object> param) {
        return send("souCompareUpdateSupp", param);
    }

    public static String souCompareToOrder(Map<String, Object> param) {
        return send("souCompareToOrder", param);
    }

    public static String souCompareToContract(Map<String, Object> param) {
        return send("souCompareToContract", param);
    }

    public static String souBillDeleteEAS(Map<String, Object> param) {
        return send("souBillDeleteEAS", param);
    }

    @SuppressWarnings("unchecked")
    private static String send(String api, Map<String, Object> param) {
        Store.recordPayload(api + " " + JSON.toJSONString(param));
        List<String> refused = Arrays.asList(Store.setting("api.refuse", "").split(","));
        Map<String, Object> answer = new LinkedHashMap<>();
        Object data = param.get("data");
        if (data instanceof Map) {
            for (Object bill : ((Map<String, Object>) data).values()) {
                Object entries = bill instanceof Map ? ((Map<String, Object>) bill).get("entry") : null;
                if (entries instanceof Map) {
                    for (Object entryId : ((Map<String, Object>) entries).keySet()) {
                        Map<String, Object> status = new LinkedHashMap<>();
                        boolean refuse = refused.contains(String.valueOf(entryId));
                        status.put("status", refuse ? 400 : 200);
                        if (refuse) {
                            status.put("error", "refused by " + api);
                        }
                        answer.put(String.valueOf(entryId), status);
                    }
                }
            }
        }
        return answer.isEmpty() ? "" : JSON.toJSONString(answer);
    }
}
