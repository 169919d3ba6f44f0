/*
 * Blocks deletion of bills that already have downstream bills. For each bill,
 * BFTrackerServiceHelper is asked for target bills of this entity and primary key, and any
 * non-empty result adds an error. Each bill gets its own lookup.
 */
package kd.scm.sou.opplugin.validator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class SouInquiryDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String sourceEntityNumber = this.getEntityKey();
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // The primary key is cast to Long because the tracker lookup takes a Long array.
            final Long billPkId = (Long) rowDataEntity.getBillPkId();
            final Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(sourceEntityNumber, new Long[]{billPkId});
            if (targetBillIds.size() != 0) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("存在下游单据，不允许删除。", "SouInquiryDeleteValidator_0", "scm-sou-opplugin"));
            }
        }
    }
}
