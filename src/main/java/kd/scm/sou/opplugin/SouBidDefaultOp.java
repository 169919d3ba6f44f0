/*
 * Import operation for bid bills: it sets pushresult on every bill and then stops when
 * ApiConfigUtil.hasCQScmConfig is true. Otherwise, when ISCUtil.isISC holds, it hands the bills
 * whose number is not yet used by an inquiry bill to SouBidBillSaveUtil, calling beforeAddEntity
 * and then afterAddEntity with header and entry maps built from those bills. After the
 * transaction, under the same two conditions, bills with no creator have their audit and timestamp
 * fields cleared and are saved again.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.isc.util.ISCUtil;
import kd.scm.common.isc.util.SouBidBillSaveUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 竞价单列表导入
 * 
 */

public class SouBidDefaultOp extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads every header and material-entry field because whole bills and entries are
		// flattened into maps below.
		e.getFieldKeys().add("*");
		e.getFieldKeys().add("materialentry.*");

    }
  
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	
    	//编码集合
    	DynamicObject[] dyns = e.getDataEntities();
    	Set<String> numberSet=new HashSet<String>((int) (dyns.length / .75));
    	for (DynamicObject obj : dyns) {
    		numberSet.add(obj.getString("billno"));
        	String pushresult=obj.getString("pushresult");
        	// Any pushresult other than 1, including empty or null, becomes 0; this runs before
        	// the configuration check, so it applies in every configuration.
        	if(!"1".equals(pushresult)) {
        		obj.set("pushresult", "0");
        	}
    	}
    	if (ApiConfigUtil.hasCQScmConfig()) {
			return;
		}
    	
    	// 只处理询价单中不存在相同编码的单据
    	if (ISCUtil.isISC()) {
        	QFilter billNoFilter=new QFilter("billno","in",numberSet);
			DynamicObject[] existingBills = BusinessDataServiceHelper.load("sou_inquiry", "id,billno", new QFilter[] { billNoFilter });
			// numberSet is reused: from here it holds only numbers already present on sou_inquiry,
			// and bills matching one exactly (case-sensitive) are left out of newBills.
			numberSet.clear();
			for (DynamicObject dyn : existingBills) {
				numberSet.add(dyn.getString("billno"));
			}
    		Map<String, Map<String, Object>> entryDataMap = new HashMap<String, Map<String, Object>>();
    		DynamicObjectCollection entryCol = null;
    		List<DynamicObject> newBills=new ArrayList<DynamicObject>();
    		for (DynamicObject dyn : dyns) {
    			if(!numberSet.contains(dyn.getString("billno"))) {
    				newBills.add(dyn);
    			}
    		}
    		if(newBills.size()<=0)
    			return;
    		Map<String, Map<String, Object>> headDataMap = new HashMap<String, Map<String, Object>>((int) (newBills.size() / .75));
    		for(int i=0;i<newBills.size();i++) {
    			DynamicObject dyn=newBills.get(i);
    			// Map keys use the lower-cased bill number, and entry keys add an underscore and
    			// the entry seq: bill BJ-01 with entry seq 2 gives bj-01_2.
    			String number=dyn.getString("billno").toLowerCase();

    			headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
    			entryCol = dyn.getDynamicObjectCollection("materialentry");
    			for (DynamicObject entry : entryCol) {
    				entryDataMap.put(number+"_"+entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
    			}
    		}
			// Called in this order, beforeAddEntity and then afterAddEntity, with the same new
			// bills and maps.
			SouBidBillSaveUtil helper = new SouBidBillSaveUtil();
			/**
			 * 加工单据新增前操作
			 */
			helper.beforeAddEntity(newBills, headDataMap, entryDataMap);

			/**
			 * 单据新增后操作
			 */
			helper.afterAddEntity(newBills, headDataMap, entryDataMap);
    	}
	}
	
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    	if (ApiConfigUtil.hasCQScmConfig()) {
			return;
		}
    	if (ISCUtil.isISC()) {
			DynamicObject[] dyns = e.getDataEntities();
			for (DynamicObject dyn : dyns) {
				// Only bills with no creator are changed, with their creator, modifier, auditor
				// and related times set to null; the whole batch is then saved again, including
				// bills left unchanged.
				if (null == dyn.get("creator")) {
					dyn.set("modifier", null);
					dyn.set("creator", null);
					dyn.set("auditor", null);
					dyn.set("modifytime", null);
					dyn.set("createtime", null);
					dyn.set("auditdate", null);
				}
			}
			SaveServiceHelper.save(dyns);
		}
    	
    }
    
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouBillTplImportValidator());	
    }

}
