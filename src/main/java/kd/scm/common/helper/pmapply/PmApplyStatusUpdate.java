package kd.scm.common.helper.pmapply;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes a sourcing status onto the upstream purchase-request rows of bills. Each "materialentry"
 * row of a bill names its upstream bill by "prbillid" and upstream row by "prentryid"; the
 * upstream bill is loaded from the entity the factory resolves for the bill, its "materialentry"
 * row of that id gets "sourcestatus" set to the given status, and the bill is saved. Only the
 * audit and unaudit operations change upstream bills; rows without both ids are skipped.
 */
public class PmApplyStatusUpdate {

	/** Status field on the upstream entry row. */
	public static final String STATUS_FIELD = "sourcestatus";

	private final String operationKey;
	private final String status;
	private final DynamicObject[] bills;
	private final Function<DynamicObject, String> upstreamEntity;

	public PmApplyStatusUpdate(String operationKey, String status, DynamicObject[] bills,
			Function<DynamicObject, String> upstreamEntity) {
		this.operationKey = operationKey;
		this.status = status;
		this.bills = bills;
		this.upstreamEntity = upstreamEntity;
	}

	public void execute() {
		if (!"audit".equalsIgnoreCase(operationKey) && !"unaudit".equalsIgnoreCase(operationKey)) {
			return;
		}
		// upstream entity -> upstream bill id -> upstream entry ids
		Map<String, Map<String, Set<String>>> targets = new LinkedHashMap<>();
		for (DynamicObject bill : bills) {
			String entity = upstreamEntity.apply(bill);
			if (entity == null || entity.trim().isEmpty()) {
				continue;
			}
			for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
				String billId = row.getString("prbillid").trim();
				String entryId = row.getString("prentryid").trim();
				if (billId.isEmpty() || entryId.isEmpty()) {
					continue;
				}
				targets.computeIfAbsent(entity.trim(), k -> new HashMap<>())
						.computeIfAbsent(billId, k -> new HashSet<>()).add(entryId);
			}
		}
		for (Map.Entry<String, Map<String, Set<String>>> target : targets.entrySet()) {
			Map<String, Set<String>> entryIdsByBill = target.getValue();
			QFilter filter = new QFilter("id", "in", entryIdsByBill.keySet());
			DynamicObject[] upstreamBills = BusinessDataServiceHelper.load(target.getKey(),
					"id,materialentry.id,materialentry." + STATUS_FIELD, new QFilter[] { filter });
			for (DynamicObject upstreamBill : upstreamBills) {
				Set<String> entryIds = entryIdsByBill.get(String.valueOf(upstreamBill.getPkValue()));
				if (entryIds == null) {
					continue;
				}
				for (DynamicObject row : upstreamBill.getDynamicObjectCollection("materialentry")) {
					if (entryIds.contains(String.valueOf(row.getPkValue()))) {
						row.set(STATUS_FIELD, status);
					}
				}
			}
			SaveServiceHelper.save(upstreamBills);
		}
	}
}
