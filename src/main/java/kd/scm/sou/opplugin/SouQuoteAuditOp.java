/*
 * Audit operation for supplier quotes. It requests the listed header and material-entry fields,
 * and before the transaction it sets each valid quote's business status according to its open
 * type. After the transaction it hands all audited quotes to the quote service for the follow-up
 * logic. Only the operation key audit triggers that call.
 */
package kd.scm.sou.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.SouOpenTypeEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;

/**
 * 供应商报价.审核
 *
 */
public class SouQuoteAuditOp extends AbstractOperationServicePlugIn {
	/**
	 * 字段预处理事件
	 * @param e PreparePropertysEventArgs 字段预处理事件参数
	 */
	@Override
    public final void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Header, status and material-entry fields requested here are loaded onto the entities
        // that the transaction steps and the quote service receive.
        e.getFieldKeys().add("inquiryno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("bizpartner");
        e.getFieldKeys().add("opentype");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("exchtype");
        e.getFieldKeys().add("turns");
        e.getFieldKeys().add("materialentry.taxamount");
        e.getFieldKeys().add("materialentry.material");
        e.getFieldKeys().add("materialentry.entrystatus");
		e.getFieldKeys().add("materialentry.quoturns");
		e.getFieldKeys().add("materialentry.lastwinprice");
		e.getFieldKeys().add("materialentry.lastwinbillid");
    }

    /**
	 * 审核前事务执行事件
	 * @param e BeforeOperationArgs 参数
	 */
    @Override
    public final void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject quoteBillObject = extendedDataEntity.getDataEntity();
            // equals is called on the stored open type, so each quote must carry an opentype
            // value; that field is requested in onPreparePropertys.
            String openType = quoteBillObject.getString("opentype");
            if (openType.equals(SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal())) {
                quoteBillObject.set("bizstatus", SupInquiryStatusEnum.OPENEDTHEBID.getVal());
            } else {
                quoteBillObject.set("bizstatus", SupInquiryStatusEnum.QUOTEDPRICE.getVal());
            }
        }
    }

    /**
	 * 审核后事务执行事件
	 * @param e AfterOperationArgs参数
	 */
	@Override
    public final void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] quoteBillObs = e.getDataEntities();
        // Other operation keys bound to this plugin pass through without calling the service.
        switch (operationKey) {
        case "audit":
            //调用报价服务执行审核后续逻辑
            DispatchServiceHelper
                    .invokeBizService("scm", "quo", "IQuoteOperateService", "afterQuoteAuditOp",
                            new Object[]{Arrays.asList(quoteBillObs)});
            break;
        default:
            break;
        }
    }
}
