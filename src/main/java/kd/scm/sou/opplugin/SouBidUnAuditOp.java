/*
 * Reverses approval of a bid bill. Before the transaction it cancels the operation if a valid bill
 * has any supplier entry with a non-blank status; otherwise it clears bidstatus on each bill.
 * After the transaction, BidBillFactory builds a PmApplyStatusUpdate from the entity name, the
 * operation key and the processed bills, and then runs it.
 */
package kd.scm.sou.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.helper.pmapply.BidBillFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;

/**
 * 开标界面反审核操作，清空单据状态
 */
public class SouBidUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 取出反审核所需字段。
     * 
     * @param e
     *            参数
     */
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        // Besides the status and supplier-entry fields checked here, the source and pr keys are
        // loaded onto the entities that are later handed to the status update.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidstatus");
        fieldKeys.add("enrolldate");
        fieldKeys.add("supquoentry.entrysupplier");
        fieldKeys.add("supquoentry.supentrystatus");
        fieldKeys.add("srcbilltype");
        fieldKeys.add("srcbillid");
        fieldKeys.add("billdate");
        fieldKeys.add("prbillid");
        fieldKeys.add("prentryid");

    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 供应商分录已有状态时取消反审核
        final List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (final ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            final DynamicObject bidObject = extendedDataEntity.getDataEntity();
            // The first bill with a started supplier entry cancels with a message and returns, so
            // bills later in the list are not examined and keep their bidstatus.
            if (!isSupEntryStatusNull(bidObject)) {
                e.cancel = true;
                e.setCancelMessage(ResManager.loadKDString("项目已经开始进行，不能反审核。", "SouBidUnAuditOp_0", "scm-sou-opplugin",
                        new Object[0]));
                return;
            }
            bidObject.set("bidstatus", null);
        }
    }

    // 判断供应商分录状态是否全部为空
    private boolean isSupEntryStatusNull(final DynamicObject bidObject) {
        final DynamicObjectCollection supEntrys = bidObject.getDynamicObjectCollection("supquoentry");
        for (final DynamicObject supEntry : supEntrys) {
            final String supEntryStatus = supEntry.getString("supentrystatus");
            // A whitespace-only status counts as empty after trim, while any visible text makes
            // the method return false at once. A bill with no supplier entries returns true.
            if (supEntryStatus != null && supEntryStatus.trim().length() > 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        final PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new BidBillFactory();
        // Runs after the transaction, so the status update receives the same data entities whose
        // bidstatus was cleared beforehand.
        final PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create(billEntityType.getName(), e.getOperationKey(), "", e.getDataEntities());
        pmApplyStatusUpdate.execute();
    }

}
