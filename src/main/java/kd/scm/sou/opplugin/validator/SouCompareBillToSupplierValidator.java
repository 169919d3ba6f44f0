/*
 * Blocks pushing a comparison bill down to a supply list unless the bill is audited, adding one
 * error for each bill that is not.
 */
package kd.scm.sou.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 比价单下推供货清单的校验器
 *
 */
public class SouCompareBillToSupplierValidator extends AbstractValidator {
    /**
     * 校验
     */
    @Override
    public void validate()
    {
        for (final ExtendedDataEntity extendDataEntity : this.getDataEntities())
        {
            DynamicObject dynamicObject=extendDataEntity.getDataEntity();
            String status = dynamicObject.getString("billstatus");
            
            // The audit value's equals is called, so a null status or any other status fails with
            // the error.
            if (!(BillStatusEnum.AUDIT.getVal().equals(status)))
            {
                this.addErrorMessage(extendDataEntity,
                        ResManager.loadKDString("非审核状态的单据不能下推供货清单。", "SouCompareBillToSupplierValidator_0", "scm-sou-opplugin"));
            }
            
        }
    }
}
