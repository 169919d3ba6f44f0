package kd.scm.sou.common;

import java.util.HashSet;
import java.util.Map;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Common checks of sourcing bills.
 */
public class SouCommonUtil {

	private static final String PUR_ORDER = "pur_order";

	/**
	 * Whether purchase orders (pur_order) were made from the bills of the entity with these ids, as
	 * the conversion tracker links them.
	 */
	public static boolean existBelowOrders(Object[] billIds, String entityName) {
		Long[] ids = new Long[billIds.length];
		for (int i = 0; i < billIds.length; i++) {
			ids[i] = Long.valueOf(String.valueOf(billIds[i]).trim());
		}
		Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entityName, ids);
		HashSet<Long> orders = targets.get(PUR_ORDER);
		return orders != null && !orders.isEmpty();
	}
}
