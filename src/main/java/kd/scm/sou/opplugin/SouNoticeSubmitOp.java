/*
 * Submit operation for sourcing notices: it requests the listed notice fields and registers
 * SouNoticeValidator, the same validator the audit uses, and unlike audit it changes no data
 * itself.
 */
package kd.scm.sou.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.sou.opplugin.validator.SouNoticeValidator;

/**
 * 寻源通知单提交
 */
public class SouNoticeSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("billdate");
		fieldKeys.add("duedate");
		fieldKeys.add("supscope");
		fieldKeys.add("entryentity");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SouNoticeValidator());
	}
}
