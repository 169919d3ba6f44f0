/*
 * Guards operations on comparison bills. For the "unaudit" operation only, a bill is refused when
 * any material line is flagged as having updated supply info. It is also refused when
 * SouCommonUtil reports downstream orders for its id. For every operation, the batch's inquiry
 * numbers are then checked in a single query against inquiry bills with the END business status,
 * and bills tied to a terminated inquiry get an error. Messages are filled with getOperationName,
 * so they name whichever operation this validator is attached to.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.sou.common.SouCommonUtil;

public class SouCompareValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> inquirynos = new ArrayList<>();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // The supply-list and downstream-order checks apply only to unaudit; any other operation
        // goes straight to the terminated-inquiry check.
        if (this.getOperateKey().equals("unaudit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                DynamicObjectCollection materialCol = dynamicObject.getDynamicObjectCollection("materialentry");
                boolean hasSupplyList = false;
                // One flagged material line is enough to refuse the bill, so the scan stops at the
                // first flagged line.
                for (DynamicObject entry : materialCol) {
                    boolean isupdateasinfo = entry.getBoolean("isupdateasinfo");
                    if (isupdateasinfo) {
                        hasSupplyList = isupdateasinfo;
                        break;
                    }
                }
                if (hasSupplyList) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已生成供货清单，不允许%1$s", "SouCompareValidator_2", "scm-sou-opplugin"), getOperationName()));
                }
                //校验下游订单生成的情况
                Object pkId = dataEntity.getValue("id");
                // existBelowOrders takes an array, but it is called with one id per bill, so each
                // bill costs one lookup.
                Object[] objects = {pkId};
                if (SouCommonUtil.existBelowOrders(objects, "sou_compare")){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已生成采购订单，不允许%1$s", "SouCompareValidator_3", "scm-sou-opplugin"), getOperationName()));
                }

            }
        }

        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
            String inquiryno = compareBillObject.getString("inquiryno");
            if (StringUtils.isNotBlank(inquiryno)) {
                inquirynos.add(inquiryno);
            }
        }
        Set<String> terminatedInquiryNos = new HashSet<>(inquirynos.size());
        // An empty list skips the query, and no bill can then match the terminated set.
        if (inquirynos.size() > 0) {
            QFilter qFilter = new QFilter("billno", "in", inquirynos);
            qFilter.and("bizstatus", "=", BizStatusEnum.END.getVal());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_inquiry", "billno", new QFilter[]{qFilter}, null)) {
                dataSet.forEach(row -> {
                    terminatedInquiryNos.add(row.getString("billno"));
                });
            }
        }
        // On unaudit, this pass can add a third error to a bill that already failed both earlier
        // checks.
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
            String inquiryno = compareBillObject.getString("inquiryno");
            if (terminatedInquiryNos.contains(inquiryno)) {
                this.addErrorMessage(rowDataEntity, String.format(ResManager.loadKDString("该询价单已经终止，不允许%1$s", "SouCompareValidator_1", "scm-sou-opplugin"), getOperationName()));
            }
        }
    }
}
