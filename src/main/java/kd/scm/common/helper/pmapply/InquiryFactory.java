package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Inquiries (sou_inquiry): the upstream entity is the inquiry's own header "srcbilltype".
 */
public class InquiryFactory implements PmApplyStatusUpdateFactory {

	@Override
	public PmApplyStatusUpdate create(String entityName, String operationKey, String status, DynamicObject[] bills) {
		return new PmApplyStatusUpdate(operationKey, status, bills, bill -> bill.getString("srcbilltype"));
	}
}
