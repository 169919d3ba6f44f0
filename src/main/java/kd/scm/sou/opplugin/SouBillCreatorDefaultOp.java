/*
 * Fills in defaults before the transaction. A bill without a creator gets the current user's id
 * from RequestContext, and a bill without createtime gets the current time from new Date(). Values
 * that are already present are kept.
 */
package kd.scm.sou.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 创建人及创建时间如果不采集，则默认
 */
public class SouBillCreatorDefaultOp extends AbstractOperationServicePlugIn {
    /**
     * 取出数据。
     * 
     * @param e
     *            参数
     */
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        // Both fields must be loaded, or the null checks below could not see an existing creator
        // or time on the bill.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("creator");
        fieldKeys.add("createtime");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            if (null == bill.getDynamicObject("creator")) {
                bill.set("creator_id", RequestContext.get().getUserId());
            }
            if (null == bill.getDate("createtime")) {
                bill.set("createtime", new Date());
            }
        }
    }
}
