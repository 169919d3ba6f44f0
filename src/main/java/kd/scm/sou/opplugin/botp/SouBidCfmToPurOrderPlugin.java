/*
 * Runs when bid confirmations are converted into purchase orders. After conversion, each generated
 * purchase order goes through the default-value step and then has its material entry rows
 * recalculated, so the totals match the mapped quantities and prices.
 */
package kd.scm.sou.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scm.common.util.cal.Cal4DynamicObj;

/***
 * 中标通知书下推采购订单
 **/

public class SouBidCfmToPurOrderPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only targets of the purchase order entity are handled; any other target entities are
		// left unchanged.
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("pur_order");
		for (ExtendedDataEntity extendedDataEntity : entitys) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			this.setDefaultValue(dynamicObject);
			// This recalculation runs after the defaults are set, so it can use any values set
			// there.
			Cal4DynamicObj.reCalBill(dynamicObject, "materialentry");
		}
	}

	private void setDefaultValue(DynamicObject dynamicObject) {

	}

}
