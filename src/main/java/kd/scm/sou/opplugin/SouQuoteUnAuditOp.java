/*
 * Runs while quote bills are un-audited: it loads the fields the operation needs, registers a
 * validator, blanks each valid bill's business status inside the transaction, and then passes
 * every processed bill to a remote quote service. The status is cleared in the before-transaction
 * step so it is saved together with the un-audit, and the service call comes only after the
 * transaction ends.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.sou.opplugin.validator.SouQuoteUnAuditValidator;

public class SouQuoteUnAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public final void onPreparePropertys(final PreparePropertysEventArgs e) {
		// Only these fields are loaded onto the bills, so any field read here or in the validator
		// must be added to this list.
		e.getFieldKeys().add("opentype");
		e.getFieldKeys().add("inquiryno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("bizstatus");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("materialentry");
		e.getFieldKeys().add("entrystatus");	
	}

	@Override
	public final void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
		List<ExtendedDataEntity>  validExtDataEntities=e.getValidExtDataEntities();
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			 DynamicObject quoteBillObject = extendedDataEntity.getDataEntity();
			 // Every bill that passed validation gets an empty business status, which is saved by
			 // the same transaction as the un-audit.
			 quoteBillObject.set("bizstatus", "");
		}
	}
	
 
	@Override
	public final void endOperationTransaction(final EndOperationTransactionArgs e) {
		final DynamicObject[] dataEntities = e.getDataEntities();
		// The array is copied into a list because the service call below takes one list argument.
		List<DynamicObject> infos = new ArrayList<DynamicObject>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			infos.add(dataEntity);
		}
		// This runs after the transaction has ended, so the remote follow-up cannot roll back the
		// un-audit it follows.
		DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoteOperateService", "afterQuoteUnAuditOp",
				new Object[] { infos });
	}
	
	@Override
	public final void onAddValidators(final AddValidatorsEventArgs e) {
		// Bills the validator rejects are left out of the valid entities seen in
		// beforeExecuteOperationTransaction.
		e.addValidator(new SouQuoteUnAuditValidator());	
	}

}
