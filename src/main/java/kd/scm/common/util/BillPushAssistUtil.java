package kd.scm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers for bills pushed from an inquiry.
 */
public class BillPushAssistUtil {

    /**
     * Fills the round ("turns") and participation count ("count") of each quote's supplier from the
     * inquiry's supplier rows (entryentity: supplier, entryturns, entrycount), taking the supplier's
     * row of the latest round. A quote without a supplier takes the first of supIds. A supplier with
     * no row gets the inquiry's round and keeps its count.
     */
    public static void processTurnsCountInfo(String inquiryEntity, DynamicObject[] bills, String inquiryNo,
            List<Long> supIds) {
        DynamicObject inquiry = BusinessDataServiceHelper.loadSingle(inquiryEntity,
                "turns,entryentity.supplier,entryentity.entryturns,entryentity.entrycount",
                new QFilter[] { new QFilter("billno", "=", inquiryNo) });
        if (inquiry == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            long supplierId = bill.getLong("supplier_id");
            if (supplierId == 0 && supIds != null && !supIds.isEmpty()) {
                supplierId = supIds.get(0);
            }
            DynamicObject latest = null;
            for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("supplier_id") == supplierId
                        && (latest == null || row.getInt("entryturns") >= latest.getInt("entryturns"))) {
                    latest = row;
                }
            }
            if (latest == null) {
                bill.set("turns", inquiry.getString("turns"));
            } else {
                bill.set("turns", latest.getString("entryturns"));
                bill.set("count", latest.getString("entrycount"));
            }
        }
    }
}
