package kd.scm.common.helper.pmapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Comparisons (sou_compare): their rows come from quotes, so the upstream entity is the header
 * "srcbilltype" of the inquiry (sou_inquiry) whose bill number is the comparison's "inquiryno".
 */
public class CompareFactory implements PmApplyStatusUpdateFactory {

	@Override
	public PmApplyStatusUpdate create(String entityName, String operationKey, String status, DynamicObject[] bills) {
		return new PmApplyStatusUpdate(operationKey, status, bills, CompareFactory::inquirySrcBillType);
	}

	private static String inquirySrcBillType(DynamicObject compareBill) {
		String inquiryNo = compareBill.getString("inquiryno");
		if (inquiryNo.trim().isEmpty()) {
			return "";
		}
		DynamicObject inquiry = QueryServiceHelper.queryOne("sou_inquiry", "srcbilltype",
				new QFilter[] { new QFilter("billno", "=", inquiryNo) });
		return inquiry == null ? "" : inquiry.getString("srcbilltype");
	}
}
