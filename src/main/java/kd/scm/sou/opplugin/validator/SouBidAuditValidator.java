/*
 * Checks bid bills during audit. Only bills in submit status are examined. Each failed check adds
 * its own error, so one bill can collect several messages.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

public class SouBidAuditValidator extends AbstractValidator {

	public void validate() {
		// 遍历行数据包装对象集合
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // 主体数据对象
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            String biztype = dynamicObject.getString("biztype");
            String billstatus = dynamicObject.getString("billstatus");
            int bidnumber = dynamicObject.getInt("bidnumber");
            Date delidate1 = dynamicObject.getDate("delidate1");
            Date resultdate = dynamicObject.getDate("resultdate");
            //报名截止时间
            Date enrolldate = dynamicObject.getDate("enrolldate");
            if (billstatus.equals(BillStatusEnum.SUBMIT.getVal())) {
            	// A missing enrollment deadline is treated the same as a past one.
            	if(enrolldate == null || enrolldate.before(TimeServiceHelper.now())) {
            		this.addErrorMessage(rowDataEntity,
                             ResManager.loadKDString("报名截止时间不能小于当前时间。", "SouBidAuditValidator_0", "scm-sou-opplugin", new Object[0]));
            	}
            	// The two dates are compared only when both are set.
            	if(delidate1 != null && resultdate != null && delidate1.before(resultdate)) {
            		this.addErrorMessage(rowDataEntity,
                             ResManager.loadKDString("交货日期应晚于公布结果时间。", "SouBidAuditValidator_1", "scm-sou-opplugin", new Object[0]));
            	}
            	// Only biztype "2" must list at least bidnumber suppliers. For example, a
            	// bidnumber of 3 with 2 supquoentry rows fails, and a bidnumber of 0 accepts any
            	// count.
            	if (biztype.equals("2")) {
                     DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection("supquoentry");
                     if (rows==null||rows.size() < bidnumber) {
                         // MessageFormat applies locale number formatting, so a bidnumber of 1000
                         // would appear as "1,000" in the message.
                         this.addErrorMessage(rowDataEntity,
                                 MessageFormat
                                         .format(
                                                 ResManager.loadKDString("参与供应商不应小于{0}家。",
                                                		 "SouBidAuditValidator_2", "scm-sou-opplugin", new Object[0])
                                                 ,
                                                 bidnumber));
                     }
                 }
            }
        }
	}
}
