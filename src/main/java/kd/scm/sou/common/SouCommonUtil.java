package kd.scm.sou.common;

import java.util.HashSet;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * Common checks of sourcing bills.
 */
public class SouCommonUtil {

	private static final String PUR_ORDER = "pur_order";

	/**
	 * Whether purchase orders (pur_order) were made from the bills of the entity with these ids:
	 * either the conversion tracker links one to them, or a stored order with that header
	 * "srcbilltype" has a "materialentry" row whose "srcbillid" is one of the ids.
	 */
	public static boolean existBelowOrders(Object[] billIds, String entityName) {
		Long[] ids = new Long[billIds.length];
		for (int i = 0; i < billIds.length; i++) {
			ids[i] = Long.valueOf(String.valueOf(billIds[i]).trim());
		}
		Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(entityName, ids);
		HashSet<Long> orders = targets.get(PUR_ORDER);
		if (orders != null && !orders.isEmpty()) {
			return true;
		}
		QFilter filter = new QFilter("srcbilltype", "=", entityName);
		filter.and("materialentry.srcbillid", "in", ids);
		return QueryServiceHelper.exists(PUR_ORDER, new QFilter[] { filter });
	}
}
