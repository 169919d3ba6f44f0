package kd.scm.sou.common;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes quantities back to the source bills of sourcing bills.
 */
public class WriteBackUtil {

	/**
	 * For each entry named in writeBackProMap, loads the bills of the entity whose rows have ids in
	 * entryIds, and changes each listed field of such a row by the quantity that qtyByEntryId gives
	 * for the row id: subtracted for "delete", added otherwise. The bills are then saved.
	 */
	public static void writeBackBill(String entityName, Map<String, List<String>> writeBackProMap, List<Long> entryIds,
			Map<String, BigDecimal> qtyByEntryId, String operation) {
		boolean subtract = "delete".equalsIgnoreCase(operation);
		for (Map.Entry<String, List<String>> entry : writeBackProMap.entrySet()) {
			String entryKey = entry.getKey();
			StringBuilder fields = new StringBuilder("id,").append(entryKey).append(".id");
			for (String field : entry.getValue()) {
				fields.append(',').append(entryKey).append('.').append(field);
			}
			QFilter filter = new QFilter(entryKey + ".id", "in", entryIds);
			DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, fields.toString(), new QFilter[] { filter });
			for (DynamicObject bill : bills) {
				for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
					BigDecimal qty = qtyByEntryId.get(String.valueOf(row.getPkValue()));
					if (qty == null) {
						continue;
					}
					for (String field : entry.getValue()) {
						BigDecimal old = row.getBigDecimal(field);
						row.set(field, subtract ? old.subtract(qty) : old.add(qty));
					}
				}
			}
			SaveServiceHelper.save(bills);
		}
	}
}
