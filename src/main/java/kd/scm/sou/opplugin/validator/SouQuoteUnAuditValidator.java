/*
 * Blocks un-auditing a quote bill in two cases, each checked per bill: its quote deadline enddate
 * is already before the server's current time, or any material row has entry status "B".
 */
package kd.scm.sou.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 报价单反审核
 */
public class SouQuoteUnAuditValidator extends AbstractValidator {

	@Override
	public String getEntityKey() {
		return this.entityKey;
	}

	@Override
	public void initializeConfiguration() {
		super.initializeConfiguration();
		this.entityKey = "sou_quote";
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void validate() {
		for (ExtendedDataEntity obj : this.getDataEntities()) {
			DynamicObject model= obj.getDataEntity();
			// 截止时间检查
			Date enddate = model.getDate("enddate");

			// A null end date passes the deadline check.
			if (enddate != null && enddate.before(TimeServiceHelper.now())) {
				this.addErrorMessage(obj,
						ResManager.loadKDString("截止报价时间已过,不允许反审核。","SouQuoteUnAuditValidator_1", "scm-sou-opplugin"));
			}
			DynamicObjectCollection entryCol = model.getDynamicObjectCollection("materialentry");
			for(DynamicObject entry : entryCol){
				String entrystatus = entry.getString("entrystatus");
				if("B".equals(entrystatus)){
					this.addErrorMessage(obj,
							ResManager.loadKDString("非本次最新报价，不允许反审核。","SouQuoteUnAuditValidator_2", "scm-sou-opplugin"));
					// break keeps this to one message per bill, however many rows have status B.
					break;
				}

			}
		}
	}
}
