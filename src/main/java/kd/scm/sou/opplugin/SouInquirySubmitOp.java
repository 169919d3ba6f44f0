/*
 * Back-end plugin for submitting inquiry bills. It loads the header, supplier-entry and
 * material-entry fields that SouInquirySubmitValidator needs and registers that validator; it
 * changes no data itself.
 */
package kd.scm.sou.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.sou.opplugin.validator.SouInquirySubmitValidator;

/**
 * 询价单提交后端插件
 */
public class SouInquirySubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Entry fields use the entryentity. or materialentry. prefix, and the supplier key is
		// listed three ways (supplier_id, supplier, supplier.name) so that both the id and the
		// name are loaded.
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("billdate");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("supscope");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("materialentry.unit");
		e.getFieldKeys().add("datefrom");
		e.getFieldKeys().add("dateto");
		e.getFieldKeys().add("delidate");
		e.getFieldKeys().add("supcurrtype");
		e.getFieldKeys().add("exchtype");
		e.getFieldKeys().add("ratedate");
		e.getFieldKeys().add("entryentity.supplier_id");
		e.getFieldKeys().add("entryentity.supplier");
		e.getFieldKeys().add("entryentity.supplier.name");
		e.getFieldKeys().add("org.id");
		e.getFieldKeys().add("org.name");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("creator_id");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("billdate");
		e.getFieldKeys().add("modifytime");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Submit checks are carried out only by this validator; entities it rejects are excluded
		// from the operation.
		e.addValidator(new SouInquirySubmitValidator());
	}
}
