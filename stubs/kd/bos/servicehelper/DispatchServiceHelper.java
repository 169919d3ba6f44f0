package kd.bos.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Stand-in for the host platform: the other applications' services. Each call is recorded; a service
 * hands back the bills it is given, and verifyQuote answers from the stored inquiry.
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
        if ("verifyQuote".equals(methodName)) {
            verifyQuote(params[0], (List<?>) params[1], answer);
        }
        return answer;
    }

    /**
     * Refuses a supplier that has no shown row of the inquiry's current round when the inquiry is for
     * named suppliers (supscope 2), or whose row's deadline has passed.
     */
    private static void verifyQuote(Object inquiryId, List<?> supplierIds, Map<String, Object> answer) {
        DynamicObject inquiry = Store.loadCopy("sou_inquiry", ((Number) inquiryId).longValue());
        Date now = TimeServiceHelper.now();
        for (Object supplierId : supplierIds) {
            DynamicObject row = inquiry.getDynamicObjectCollection("entryentity").stream()
                    .filter(r -> r.getLong("supplier_id") == ((Number) supplierId).longValue() && r.getBoolean("canshow")
                            && inquiry.getString("turns").equals(r.getString("entryturns")))
                    .findFirst().orElse(null);
            DynamicObject supplier = Store.loadCopy("bd_supplier", ((Number) supplierId).longValue());
            String name = supplier == null ? String.valueOf(supplierId) : supplier.getString("name");
            String message = null;
            if (row == null && "2".equals(inquiry.getString("supscope"))) {
                message = "Supplier " + name + " is not invited to round " + inquiry.getString("turns") + " of inquiry "
                        + inquiry.getString("billno") + ".";
            } else if (row != null && row.getDate("deadline") != null && row.getDate("deadline").before(now)) {
                message = "The quote deadline of supplier " + name + " for inquiry "
                        + inquiry.getString("billno") + " has passed.";
            }
            if (message != null) {
                answer.put("succed", "false");
                answer.put("message", message);
                return;
            }
        }
    }
}
