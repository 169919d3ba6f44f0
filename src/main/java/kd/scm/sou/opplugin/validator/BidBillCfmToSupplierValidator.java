/*
 * Rejects the confirm-to-supplier push for any bid bill whose billstatus is not the audit value.
 */
package kd.scm.sou.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;

/**
 * bidbillCfmToSupplier操作参数校验
 */
public class BidBillCfmToSupplierValidator extends AbstractValidator {

    /**
     * 校验方法
     */
    @Override
    public void validate() {
        
        // 遍历行数据包装对象集合
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 主体数据对象
            DynamicObject dynamicObject = rowDataEntity.getDataEntity();
            String status = dynamicObject.getString("billstatus");
            // Calling equals on the enum value means a null billstatus is also rejected rather
            // than throwing.
            if (!BillStatusEnum.AUDIT.getVal().equals(status)) {
                this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("非审核状态的单据不能下推供货清单。",
                        		"BidBillCfmToSupplierValidator_0", "scm-sou-opplugin", new Object[0]));
            }
        }
    }
}
