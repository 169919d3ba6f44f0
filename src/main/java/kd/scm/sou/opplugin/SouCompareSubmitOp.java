/*
 * Before submit runs, removes from the batch each compare bill whose inquiry number is already
 * held by a submitted or audited compare bill, or by a bill kept earlier in the same batch. An
 * error is reported for each removed bill. The operation is cancelled when no bill is left. Inside
 * the transaction, pushresult is set to "0" unless it is already "1".
 */
package kd.scm.sou.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.sou.opplugin.validator.SouCompareSubmitValidator;

public class SouCompareSubmitOp extends AbstractOperationServicePlugIn {

    private static final String INQUIRY_NO = "inquiryno";

    /**
     * Loads the dates, pushresult and inquiry number used by this plugin and its validator.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("datefrom");
        e.getFieldKeys().add("dateto");
        e.getFieldKeys().add("delidate");
        e.getFieldKeys().add("pushresult");
        e.getFieldKeys().add(INQUIRY_NO);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>(128);

        Set<String> existInquirynos = new HashSet<>(1024);

        List<String> status = new ArrayList<>(2);
        status.add(BillStatusEnum.SUBMIT.getVal());
        status.add(BillStatusEnum.AUDIT.getVal());

        QFilter filter = new QFilter("billstatus", "in", status);
        // Collects the inquiry numbers of all compare bills in submit or audit status, with no
        // other filter.
        DynamicObjectCollection compareBillColl = QueryServiceHelper.query("sou_compare", INQUIRY_NO, new QFilter[] {filter});
        compareBillColl.forEach(compareBill -> existInquirynos.add(compareBill.getString(INQUIRY_NO)));

        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        // Bills are sorted by bill number, highest first, so within the batch the highest number
        // keeps a shared inquiry number. For example, CB002 passes and CB001 gets an error.
        validExtDataEntities.sort(Comparator.comparing(ExtendedDataEntity::getBillNo).reversed());

        for (ExtendedDataEntity validExtDataEntity : validExtDataEntities) {

            DynamicObject dynamicObject = validExtDataEntity.getDataEntity();

            String inquiryno = dynamicObject.getString(INQUIRY_NO);

            // A blank inquiry number always passes. A passing number is added to the set, so later
            // bills in the batch with the same number are rejected.
            if (inquiryno == null || "".equals(inquiryno) || !existInquirynos.contains(inquiryno)) {

                passDataEntitys.add(validExtDataEntity);

                existInquirynos.add(inquiryno);

                continue;
            }

            Object pkId = validExtDataEntity.getDataEntity().getPkValue();

            int dataIndex = validExtDataEntity.getDataEntityIndex();

            String billNo = dynamicObject.getString("billno");

            String content = MessageFormat.format(ResManager.loadKDString("{0}：请检查对应询价单是否已有“已提交”或“已审核”的比价单。",
                    "SouCompareSubmitOp_0", "scm-sou-opplugin", new Object[0]), billNo);

            // The error is tied to the bill's primary key and its index in the batch.
            ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, 0, "QuoteAuditOp", "", content, ErrorLevel.Error);

            this.operationResult.addErrorInfo(errInfo);

        }

        // The valid list is cleared and refilled with only the passing bills, so the rejected ones
        // drop out of the rest of the operation.
        e.getValidExtDataEntities().clear();

        if (passDataEntitys.isEmpty()) {

            e.cancel = true;

        } else {

            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dyns = e.getDataEntities();
        String pushresult;
        for(DynamicObject dyn:dyns)
        {
            pushresult = dyn.getString("pushresult");
            // Any value other than "1", including null, is stored as "0".
            if(!"1".equals(pushresult)) dyn.set("pushresult", "0");//推送供货清单默认值为0
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouCompareSubmitValidator());
    }
}
