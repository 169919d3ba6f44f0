/*
 * Rejects submission when a material row's tax-rate record has a nonzero rate but the row's own
 * taxrate is zero, adding one error per such row with the row's seq. The message prefix names the
 * entry as quote detail for sou_compare bills and as material detail for any other entity.
 */
package kd.scm.sou.opplugin.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 检查物料明细（比价单为报价详情）的税率
 * 若税率档案的税率不为0，但是分录taxrate为0，则不允许提交
 */
public class SouSubmitTaxrateValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		// Adds the row's tax-rate record, its rate and seq, so that they are loaded for validate.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("materialentry.taxrateid");
		preparePropertys.add("materialentry.taxrate");
		preparePropertys.add("materialentry.seq");

		return preparePropertys;

	}

	@Override
	public void validate() {
		for(ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject dynamicObject = rowDataEntity.getDataEntity();
			DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
			String name = dynamicObject.getDataEntityType().getName();
			String preMessage = ResManager.loadKDString("物料明细","SouSubmitTaxrateValidator_0", "scm-sou-opplugin");
			if("sou_compare".equals(name)){
				preMessage = ResManager.loadKDString("报价详情信息","SouSubmitTaxrateValidator_1", "scm-sou-opplugin");
			}
			for (DynamicObject entry : materialentry) {
				DynamicObject taxrateid = entry.getDynamicObject("taxrateid");
				// Rows without a tax-rate record are not checked.
				if(taxrateid==null){
					continue;
				}
				BigDecimal taxrateValue = taxrateid.getBigDecimal("taxrate");
				BigDecimal taxrate = entry.getBigDecimal("taxrate");
				// Example: a record rate of 13 with a row rate of 0 fails, while a record rate of
				// 0 accepts any row rate.
				if(BigDecimal.ZERO.compareTo(taxrateValue)!=0 && BigDecimal.ZERO.compareTo(taxrate)==0){
					Object seq = entry.get("seq");
					this.addErrorMessage(rowDataEntity,
						String.format(
							ResManager.loadKDString("%1$s第%2$s行，税率值异常，请重新录入税率。","SouSubmitTaxrateValidator_2", "scm-sou-opplugin"),
							preMessage,seq));
				}


			}
		}
	}

}
