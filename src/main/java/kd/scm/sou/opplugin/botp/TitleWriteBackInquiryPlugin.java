/*
 * Fills defaults on sales outbound targets produced by a conversion. It sets the delivery date to
 * now and the org to the current request's org when they are empty. It then copies the header
 * settlement org onto every material entry. Separately, it cancels the operation when it receives
 * no data entities.
 */
package kd.scm.sou.opplugin.botp;

import java.util.Date;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 标题寻源单反写插件
 */
public class TitleWriteBackInquiryPlugin extends AbstractOperationServicePlugIn {
	public void afterConvert(AfterConvertEventArgs e) {    
		    //设置目标单默认值  	
	        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
	        // Only entities keyed "scp_saloutstock" are touched; other target types pass through
	        // unchanged.
	        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");
	        for (ExtendedDataEntity extendedDataEntity : entitys) {
	        	DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
	        	setDefaultValue(dynamicObject);
	        	Object settleOrg = dynamicObject.get("settleorg");
	        	// The instanceof test also rejects null. Entries therefore get entrysettleorg only
	        	// when the header holds a DynamicObject, and any values already on the entries are
	        	// overwritten.
	        	if(null != settleOrg && settleOrg instanceof DynamicObject){
	        		DynamicObjectCollection materialEntries = dynamicObject.getDynamicObjectCollection("materialentry");
		        	for (DynamicObject materialEntry : materialEntries) {
		    			materialEntry.set("entrysettleorg", settleOrg);
					}
	        	}
        	}
	}
	
	/**
	 * 销售出库单里的日期字段没有赋默认值
	 * @param dynamicObject
	 */
	private void setDefaultValue(DynamicObject dynamicObject) {
		//交货日期
		if(dynamicObject.get("delidate")==null) {
			dynamicObject.set("delidate", new Date());
		}
		//销售组织
		if(dynamicObject.get("org")==null) {
			// The org is set to the raw org id from the request context, not to a loaded
			// DynamicObject.
			dynamicObject.set("org", RequestContext.get().getOrgId());
		}
	}

	/**
	 * 没有单据时取消操作
	 */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();
		HashSet<Object> billIds = new HashSet<Object>();
		if (null != dynamicObjects && dynamicObjects.length > 0) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				Object billId = dynamicObject.getPkValue();
				if (billId != null)
					billIds.add(billId);
			}
		} else {
			// A null or empty data-entity array cancels the operation before its transaction
			// starts.
			e.setCancelOperation(true);
		} 
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

	}
}
