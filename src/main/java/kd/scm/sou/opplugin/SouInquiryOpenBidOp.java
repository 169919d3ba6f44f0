/*
 * Opens bids on the inquiry bills that pass validation. Before the operation transaction, each
 * bill is marked as bid-opened and stamped with the current user and time, and its shown supplier
 * rows move from quoted to opened. The quote bills linked by inquiry bill number are then set to
 * opened and saved, and both sets of bills go to InquiryUtil.updateInquiryBill in that order.
 * setContext turns the operation log on or off from the option variable writeLog.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.opplugin.validator.SouInquiryOpenBidValidator;

public class SouInquiryOpenBidOp extends AbstractOperationServicePlugIn {

	private static Log log = LogFactory.getLog(SouInquiryOpenBidOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields added here are loaded onto the data entities, and
		// beforeExecuteOperationTransaction sets bizstatus, opener, opendate and
		// entryentity.supentrystatus, so those keys appear in this list.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("bizstatus");
		fieldKeys.add("enddate");
		fieldKeys.add("opener");
		fieldKeys.add("opendate");
		fieldKeys.add("quotenum");
		fieldKeys.add("minsumamount");
		fieldKeys.add("minsupplier");
		fieldKeys.add("maxsumamount");
		fieldKeys.add("maxsupplier");
		fieldKeys.add("avgsumamount");
		fieldKeys.add("opentype");
		fieldKeys.add("entryentity.supentrystatus");
		fieldKeys.add("entryentity.quotedate");
		fieldKeys.add("entryentity.canshow");
		fieldKeys.add("org");
		fieldKeys.add("billno");
		fieldKeys.add("supquonum");
		fieldKeys.add("materialentry.srcentryid");
		fieldKeys.add("materialentry.id");
		fieldKeys.add("materialentry.validnum");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SouInquiryOpenBidValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Only the entities that passed validation, including SouInquiryOpenBidValidator, are
		// processed; entities that failed are left untouched.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		DynamicObject dynamicObject = null;
		DynamicObjectCollection supplierColl = null;
		// The three lists are filled in the same loop, so position i in each refers to the same
		// bill; each is sized to the number of valid entities.
		List<String> inquiryBillNoList = new ArrayList<String>(validExtDataEntities.size());
		List<Long> pkIds = new ArrayList<Long>(validExtDataEntities.size());
		List<DynamicObject> needDealInquiryBill = new ArrayList<DynamicObject>(validExtDataEntities.size());
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			String billNo = extendedDataEntity.getBillNo();
			dynamicObject = extendedDataEntity.getDataEntity();
			pkIds.add(dynamicObject.getLong("id"));
			needDealInquiryBill.add(dynamicObject);
			inquiryBillNoList.add(billNo);
			dynamicObject.set("bizstatus", BizStatusEnum.OPENEDTHEBID.getVal());
			dynamicObject.set("opener", RequestContext.get().getUserId());
			dynamicObject.set("opendate", TimeServiceHelper.now());
			supplierColl = dynamicObject.getDynamicObjectCollection("entryentity");
			DataEntityPropertyCollection dataEntityPropertyCollection = supplierColl.getDynamicObjectType()
					.getProperties();
			// The supentrystatus property is resolved once per bill so that each supplier row can
			// be read with getValueFast instead of looking the field up by name on every row.
			DynamicProperty supEntryStatusProp = dataEntityPropertyCollection.get("supentrystatus");
			for (DynamicObject supplierRow : supplierColl) {
				Object supplierEntryStatus = supEntryStatusProp.getValueFast(supplierRow);
				// Rows for which isShowSelect is false are skipped, so their supplier status stays
				// as it is.
				if (!InquirySupParticipateUtils.isShowSelect(supplierRow)) {
					continue;
				}
				// Only rows whose status equals the quoted value are changed; a row in any other
				// status keeps it through bid opening.
				if (SupInquiryStatusEnum.QUOTEDPRICE.getVal().equals(supplierEntryStatus.toString())) {
					supplierRow.set("supentrystatus", SupInquiryStatusEnum.OPENEDTHEBID.getVal());
				}
			}
		}
		// When there are no valid bills, no quote bills are fetched or saved.
		if (inquiryBillNoList.size() > 0) {
			log.info("定时任务执行中" + pkIds);
			// The same quote bill array is updated and saved first and then passed to
			// updateInquiryBill, so that call receives quote bills that already carry the opened
			// status.
			DynamicObject[] quoteBillObjs = InquiryUtil.getQuoteBillByInquiryBillNo(inquiryBillNoList);
			updateQuoteBill(quoteBillObjs, pkIds);
			InquiryUtil.updateInquiryBill(needDealInquiryBill.toArray(new DynamicObject[0]), quoteBillObjs);
		}
	}

	/**
	 * Sets bizstatus to opened on every quote bill and saves them in one call, using the type of
	 * the first element; an empty array returns at once, which also keeps the [0] access in range.
	 */
	private void updateQuoteBill(DynamicObject[] quoteBillObjs, List<Long> pkIds) {
		if (quoteBillObjs.length == 0) {
			return;
		}
		for (DynamicObject quoteBill : quoteBillObjs) {
			quoteBill.set("bizstatus", BizStatusEnum.OPENEDTHEBID.getVal());
		}
		log.info("定时任务执行中,处理报价单数据" + pkIds);
		SaveServiceHelper.save(quoteBillObjs[0].getDynamicObjectType(), quoteBillObjs);
	}

	@Override
	public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
		// The default is "true" and the comparison is exact and case-sensitive, so logging is
		// disabled only when writeLog is the literal "false"; it is written into operateMeta
		// before super.setContext receives the map.
		if ("false".equals(option.getVariableValue("writeLog", "true"))) {
			operateMeta.put("logEnable", false);
		} else {
			operateMeta.put("logEnable", true);
		}
		super.setContext(billEntityType, operateMeta, option);
	}

}
