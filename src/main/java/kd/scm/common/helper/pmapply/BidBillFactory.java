package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Bid bills (sou_bidbill): the upstream entity is the bid bill's own header "srcbilltype".
 */
public class BidBillFactory implements PmApplyStatusUpdateFactory {

	@Override
	public PmApplyStatusUpdate create(String entityName, String operationKey, String status, DynamicObject[] bills) {
		return new PmApplyStatusUpdate(operationKey, status, bills, bill -> bill.getString("srcbilltype"));
	}
}
