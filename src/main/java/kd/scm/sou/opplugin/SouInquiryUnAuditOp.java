/*
 * Handles unaudit of inquiry bills. Before the transaction, it clears each bill's business status
 * and resets the round, count, deadline and supplier status fields on participating supplier rows,
 * so these resets are saved together with the unaudit. After the transaction, it builds a status
 * updater through InquiryFactory to update the source bills, and then sets every material entry of
 * the related normal quote bills to status "B" and saves them.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.pmapply.InquiryFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.opplugin.validator.SouInquiryUnAuditValidator;

/**
 * 询价单-反审操作
 *
 */
public class SouInquiryUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys load the supplier-entry fields that are cleared below, along with the source
        // and purchase-request fields used by the status update after the transaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizstatus");
        fieldKeys.add("enddate");
        fieldKeys.add("entryentity");
        fieldKeys.add("srcbilltype");
        fieldKeys.add("srcbillid");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.quotedate");
        fieldKeys.add("entryentity.entrycount");
        fieldKeys.add("entryentity.entryturns");
        fieldKeys.add("entryentity.canshow");
        fieldKeys.add("entryentity.deadline");
        fieldKeys.add("entryentity.supplierbizstatus");
        fieldKeys.add("prbillid");
        fieldKeys.add("prentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouInquiryUnAuditValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // 逐行处理数据
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Clearing bizstatus makes the unaudited bill carry no business status.
            dynamicObject.set("bizstatus", null);
            DynamicObjectCollection supplierEntries = dynamicObject.getDynamicObjectCollection("entryentity");
            // A bill with no loaded supplier entry collection is skipped here rather than
            // dereferenced.
            if (supplierEntries != null) {
                supplierEntries.forEach(info -> {
                    // Only rows for which isShowSelect is true are reset; the other supplier rows
                    // keep their round, count, deadline and status values.
                    if (InquirySupParticipateUtils.isShowSelect(info)) {
                        info.set("entrycount", "");
                        info.set("entryturns", "");
                        info.set("deadline", null);
                        info.set("supplierbizstatus", "");
                    }
                });
            }
        }
    }

    /**
     * 操作事务提交之后：更新来源单据状态，并禁用关联报价单
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 更新来源单据状态
        PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new InquiryFactory();
        // The updater is chosen from the bill entity name and the operation key, with an empty
        // string as the third argument, and it receives all the data entities of the operation;
        // execute applies the update.
        PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create(billEntityType.getName(),
                e.getOperationKey(), "", e.getDataEntities());
        pmApplyStatusUpdate.execute();
        // 关联报价单禁用
        invalidQuoBill(e.getDataEntities());
    }

    /**
     * Collects the bill numbers of the given inquiry bills, loads their normal quote bills through
     * InquiryUtil, and saves every quote bill with all of its material entries set to "B".
     */
    public void invalidQuoBill(DynamicObject[] dataEntities) {
        List<String> billnos = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            billnos.add(dataEntity.getString("billno"));
        }
        // The quote bills are matched by inquiry bill number and not by id.
        DynamicObject[] quoteBills = InquiryUtil.getNormalQuoteBillByInquiryBill(billnos);
        for (DynamicObject quoteBill : quoteBills) {
            DynamicObjectCollection materialEntries = quoteBill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : materialEntries) { // 物料分录
                // Every material entry is set to "B", whatever status it had before.
                entry.set("entrystatus", "B");
            }
        }
        // All affected quote bills are saved together in one call.
        SaveServiceHelper.save(quoteBills);
    }
}
