/*
 * For the submit operation, the code registers SouBidSubmitValidator and asks the framework to
 * load status, date, supplier-entry, creator and org fields. Before the transaction it resets
 * pushresult to "0" on every bill whose pushresult is not "1".
 */
package kd.scm.sou.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.sou.opplugin.validator.SouBidSubmitValidator;

/**
 *         开标页面--提交操作
 */
public class SouBidSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * 取出提交所需字段。
     * 
     * @param e
     *            参数
     */
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        // A field not added here is not loaded for this operation, so any field read later during
        // submit has to appear in this list.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bidstatus");
        fieldKeys.add("biztype");
        fieldKeys.add("billdate");
        fieldKeys.add("enrolldate");
        fieldKeys.add("bidnumber");
        fieldKeys.add("delidate1");
        fieldKeys.add("resultdate");
        fieldKeys.add("supquoentry.entrysupplier");
        fieldKeys.add("supquoentry.supentrystatus");
        fieldKeys.add("creator");
        fieldKeys.add("creator_id");
        fieldKeys.add("createtime");
        fieldKeys.add("billdate");
        e.getFieldKeys().add("modifytime");
        fieldKeys.add("supquoentry.entrysupplier.name");
        fieldKeys.add("supquoentry.entrysupplier_id");

        fieldKeys.add("org_id");
        fieldKeys.add("org.name");
        fieldKeys.add("pushresult");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // Any value other than "1", including null or empty, becomes "0", while a bill already
            // at "1" keeps it. Example: pushresult "2" is rewritten to "0".
            String pushresult = bill.getString("pushresult");
            // 未推送成功的单据重置推送结果
            if (!"1".equals(pushresult)) {
                bill.set("pushresult", "0");
            }
        }
    }

    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new SouBidSubmitValidator());
    }

}
