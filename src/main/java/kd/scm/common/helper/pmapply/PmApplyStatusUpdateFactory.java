package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Creates the update of the upstream purchase-request status for the bills of one operation.
 */
public interface PmApplyStatusUpdateFactory {

	/**
	 * @param entityName   entity of the bills
	 * @param operationKey operation run on the bills (audit, unaudit)
	 * @param status       status to write on the upstream rows ("" clears it)
	 * @param bills        the bills of the operation
	 */
	PmApplyStatusUpdate create(String entityName, String operationKey, String status, DynamicObject[] bills);
}
