/*
 * Blocks un-audit of an inquiry bill when BOTP tracking finds downstream bills, or when any
 * supplier entry already has a quote date. Both checks run for each bill, so one bill can receive
 * both errors.
 */
package kd.scm.sou.opplugin.validator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * @description:Java插件-反审核时动态表单--校验-寻源询价单
 */
public class SouInquiryUnAuditValidator extends AbstractValidator{

	@Override
	public void validate() {
		// The validator's entity key is used as the source entity for the downstream lookup.
		String sourceEntityNumber = this.getEntityKey();
		
		setOperationName(ResManager.loadKDString("反审核","SouInquiryUnAuditValidator_0", "scm-sou-opplugin"));
		
//		 若已有供应商报价，则不允许反审核
//		 若存在下游单据，则不允许反审核
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			// 查询下游单据为空才反审核，否则给出提示”存在下游单据，不允许反审核”
			Long billPkId = (Long) rowDataEntity.getBillPkId();
			// One lookup per bill; a non-empty map means at least one target entity has bills
			// linked to this one.
			Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(sourceEntityNumber, new Long[] { billPkId });
			if (targetBillIds.size() != 0) {
				this.addErrorMessage(rowDataEntity,
						ResManager.loadKDString("存在下游单据，不允许反审核。","SouInquiryUnAuditValidator_2", "scm-sou-opplugin"));
			}

			DynamicObject inquiryBillObject = rowDataEntity.getDataEntity();
			DynamicObjectCollection col = inquiryBillObject.getDynamicObjectCollection("entryentity");
			// 报价日期是否为空, 若报价日期均为空，才允许反审核，否则不允许反审核
			boolean isUnaudit = true;
			DynamicObject dynamicObject = null;

			// Stops at the first entry with a quote date; an empty entry list leaves un-audit
			// allowed.
			for (int i = 0; i < col.size(); i++) {
				dynamicObject = col.get(i);
				if (dynamicObject.getDate("quotedate") != null) {
					isUnaudit = false;
					break;
				}
			}
			if (!isUnaudit) {
				this.addErrorMessage(rowDataEntity,
						ResManager.loadKDString("已有供应商报价，不允许反审核。","SouInquiryUnAuditValidator_1", "scm-sou-opplugin"));
			}
		}
	}
}
