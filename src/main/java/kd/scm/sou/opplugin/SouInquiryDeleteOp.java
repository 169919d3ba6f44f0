/*
 * Operation plug-in for deleting inquiry bills. It asks the platform to load each material entry's
 * source bill ID and source entry ID, and it registers a delete validator. When an EAS interface
 * configuration exists, it also gathers those IDs across every bill being deleted and sends them
 * in a single call before the delete transaction runs.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.sou.opplugin.validator.SouInquiryDeleteValidator;

public class SouInquiryDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These two entry fields are added to the loaded properties so that doClearEasInfo can
		// read them from the data entities.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("materialentry.srcbillid");
		fieldKeys.add("materialentry.srcentryid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// 删除询价单验证插件
		e.addValidator(new SouInquiryDeleteValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// The EAS call runs in the pre-transaction hook, so it happens before the delete executes.
		// Without the EAS configuration, nothing is sent.
		if(ApiConfigUtil.hasEASConfig()) {
			doClearEasInfo(e);
		}
	}

	/**
	 * 如果有EAS接口配置，将来源单据及来源分录ID发送给EAS删除
	 * @param e
	 */
	private void doClearEasInfo(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObject inquiry = null;
		DynamicObject inquiryEntry = null;
        // Sets collapse duplicates, so several entries that share a source bill contribute its ID
        // only once.
        Set<String> srcBillidSet = new HashSet<>(1024);
        Set<String> srcBillEntryidSet = new HashSet<>(1024);
		for (int i = 0; i < dataEntities.length; i++) {
			inquiry = dataEntities[i];
			DynamicObjectCollection inquiryCol = inquiry.getDynamicObjectCollection("materialentry");
			for (int j = 0; j < inquiryCol.size(); j++) {
				inquiryEntry = inquiryCol.get(j);
				srcBillidSet.add(inquiryEntry.getString("srcbillid"));
				srcBillEntryidSet.add(inquiryEntry.getString("srcentryid"));
			}
		}
		// Payload shape is {data: {inquiry: source bill IDs, inquirysrcentry: source entry IDs},
		// code: 200}. Both sets span all selected bills, so one call covers the whole batch.
		Map<String, Object> param = new HashMap<String, Object>();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("inquiry", srcBillidSet);
		dataMap.put("inquirysrcentry", srcBillEntryidSet);
		param.put("data", dataMap);
		param.put("code", 200);
		ApiUtil.souBillDeleteEAS(param);
	}

}
