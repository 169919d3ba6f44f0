/*
 * Checks inquiry bills in submitted status before audit; bills in any other status pass without
 * checks. A submitted bill can collect up to four errors. It fails when the quote deadline is
 * missing or already past. It also fails when the price validity start is later than its end, or
 * when the delivery date is earlier than the quote deadline. Finally, it fails when the supplier
 * scope is "2" (specified suppliers) and the participant entry list is empty.
 */
package kd.scm.sou.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 询价单审核校验器
 *
 */
public class SouInquiryAuditValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject inquiryBillObject = rowDataEntity.getDataEntity();
            String billstatus = inquiryBillObject.getString("billstatus");
            Date endDate = inquiryBillObject.getDate("enddate");
            Date datefrom = inquiryBillObject.getDate("datefrom");
            Date dateto = inquiryBillObject.getDate("dateto");
            Date delidate = inquiryBillObject.getDate("delidate");
            Date enddate = inquiryBillObject.getDate("enddate");
            String supscope = inquiryBillObject.getString("supscope");
            this.setOperationName(ResManager.loadKDString("提交", "SouInquiryAuditValidator_0", "scm-sou-opplugin"));
            DynamicObjectCollection col = inquiryBillObject.getDynamicObjectCollection("entryentity");
            // Only bills whose status equals the SUBMIT value are checked.
            if (billstatus.equals(BillStatusEnum.SUBMIT.getVal())) {

                // A missing deadline counts as a failure here, unlike the other date checks, where
                // a missing date skips the check.
                if (endDate == null || endDate.before(TimeServiceHelper.now())) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("报价截止时间不能小于当前时间。", "SouInquiryAuditValidator_1", "scm-sou-opplugin"));
                }
                if (datefrom != null && dateto != null) {
                    if (datefrom.after(dateto)) {
                        this.addErrorMessage(rowDataEntity, ResManager.loadKDString("价格有效期至不能早于“价格有效期从”。", "SouInquiryAuditValidator_2", "scm-sou-opplugin"));
                    }
                }
                // Date.before is strict, so a delivery date equal to the deadline passes.
                if (delidate != null && enddate != null) {
                    if (delidate.before(enddate)) {
                        this.addErrorMessage(rowDataEntity, ResManager.loadKDString("交货日期应晚于报价截止时间。", "SouInquiryAuditValidator_3", "scm-sou-opplugin"));
                    }
                }
                // An empty entryentity with scope "2" fails; any other scope allows no suppliers.
                if("2".equals(supscope) && col.size() <= 0) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("询价范围为“指定供应商”时，参与供应商不能为空。", "SouInquiryAuditValidator_4", "scm-sou-opplugin"));
                }
            }
        }
    }


}
