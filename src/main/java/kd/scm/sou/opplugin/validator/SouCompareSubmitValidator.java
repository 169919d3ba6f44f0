/*
 * Validates comparison bills on submit. It first collects the non-blank inquiry numbers of the
 * batch and then runs one query to find which of those inquiry bills have the END business status.
 * A second pass over the same bills adds errors. A bill in status "A" whose price validity start
 * is later than its end gets an error, and so does any bill whose inquiry is in the terminated
 * set. The first pass and the query must finish before the second pass, because that pass only
 * reads the set they fill.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;

public class SouCompareSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        List<String> inquirynos = new ArrayList<>();
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
            String inquiryno = compareBillObject.getString("inquiryno");
            if (StringUtils.isNotBlank(inquiryno)) {
                inquirynos.add(inquiryno);
            }
        }
        // Sized to the number of collected inquiry numbers; at most that many bill numbers can
        // come back from the query.
        Set<String> terminatedInquiryNos = new HashSet<>(inquirynos.size());
        // With no inquiry numbers the query is skipped, so no "in" filter is built on an empty
        // list and the set stays empty.
        if (inquirynos.size() > 0) {
            QFilter qFilter = new QFilter("billno", "in", inquirynos);
            qFilter.and("bizstatus", "=", BizStatusEnum.END.getVal());
            // The DataSet is closed by try-with-resources. Only billno is selected, because the
            // set needs nothing else.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_inquiry", "billno", new QFilter[]{qFilter}, null)) {
                dataSet.forEach(row -> {
                    terminatedInquiryNos.add(row.getString("billno"));
                });
            }
        }
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
            String billstatus = compareBillObject.getString("billstatus");
            Date datefrom = compareBillObject.getDate("datefrom");
            Date dateto = compareBillObject.getDate("dateto");
            // Set for each bill before any error is added, so that getOperationName in the
            // terminated-inquiry message returns this submit label.
            this.setOperationName(ResManager.loadKDString("提交", "SouCompareSubmitValidator_0", "scm-sou-opplugin"));
            // The order check runs only when both dates are present. For example, a bill in status
            // "A" with a validity start of day 10 and an end of day 1 fails.
            if (datefrom != null && dateto != null) {
                if ("A".equals(billstatus) && datefrom.after(dateto)) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("价格有效期至不能早于“价格有效期从”。", "SouInquiryAuditValidator_2", "scm-sou-opplugin"));
                }
            }
            String inquiryno = compareBillObject.getString("inquiryno");
            // Blank inquiry numbers were never queried, so they cannot match, and a bill without
            // an inquiry passes this check.
            if (terminatedInquiryNos.contains(inquiryno)) {
                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("该询价单已经终止，不允许%1$s", "SouCompareValidator_1", "scm-sou-opplugin"), getOperationName()));
            }
        }
    }
}
