/*
 * Audit operation for sourcing notices: it requests the notice fields to be loaded, registers
 * SouNoticeValidator, and before the transaction stamps each valid notice with the current server
 * time as its bill date and sets every entry's reply status to "2".
 */
package kd.scm.sou.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.sou.opplugin.validator.SouNoticeValidator;

/**
 * 寻源通知单审核
 */
public class SouNoticeAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Keys added here are loaded onto the notice entities; billdate and
		// entryentity.replystatus are the ones written below.
		fieldKeys.add("biztype");
		fieldKeys.add("billdate");
		fieldKeys.add("duedate");
		fieldKeys.add("supscope");
		fieldKeys.add("entryentity");
		fieldKeys.add("entryentity.replystatus");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		//更新单据日期，记录当前时间
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		// Only entities that passed validation are stamped.
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			dynamicObject.set("billdate", TimeServiceHelper.now());
			
			// 重置分录回复状态
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				entry.set("replystatus", "2");
			}
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SouNoticeValidator());
	}
}
