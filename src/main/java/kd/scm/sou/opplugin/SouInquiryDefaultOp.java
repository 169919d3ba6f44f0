/*
 * Runs around an operation on inquiry bills only when ISCUtil.isISC() is true and no CQ SCM config
 * exists; otherwise both events return at once. Before the transaction, bills whose billno is not
 * already in sou_inquiry are copied into header and entry maps and passed to SouInquirySaveUtil,
 * beforeAddEntity first and then afterAddEntity. After the transaction, bills without a creator
 * have their creator, modifier, auditor and time fields set to null, and every bill is saved
 * again.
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
import kd.scm.common.isc.util.SouInquirySaveUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;

public class SouInquiryDefaultOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // "*" and "materialentry.*" load every header and entry field, since whole objects are
        // copied into maps below.
        e.getFieldKeys().add("*");
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("materialentry.*");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //已配置CQ协同时不处理
        if(ApiConfigUtil.hasCQScmConfig()){
            return;
        }
        if(ISCUtil.isISC()){
            DynamicObject[] dyns = e.getDataEntities();
            // Holds the incoming bill numbers for the query, then is cleared and refilled with the
            // numbers that already exist.
            Set<String> numberSet = new HashSet<>(1024);
            //收集单据编号
            for (DynamicObject obj : dyns) {
                numberSet.add(obj.getString("billno"));
            }
            QFilter billNoFilter = new QFilter("billno", "in", numberSet);
            DynamicObject[] existingBills = BusinessDataServiceHelper.load("sou_inquiry", "id,billno", new QFilter[]{billNoFilter});
            numberSet.clear();
            for (DynamicObject dyn : existingBills) {
                numberSet.add(dyn.getString("billno"));
            }
            Map<String,Map<String,Object>> entryDataMap = new HashMap<>();
            DynamicObjectCollection entryCol = null;
            List<DynamicObject> newBills = new ArrayList<>();
            for(DynamicObject dyn : dyns){
                // Only bills whose number was not found in sou_inquiry go on to the save helper.
                if(!numberSet.contains(dyn.getString("billno"))){
                    newBills.add(dyn);
                }
            }
            // With no new bills the helper is never called.
            if(newBills.size() <= 0){
                return ;

            }
            Map<String,Map<String,Object>> headDataMap = new HashMap<>((int) (newBills.size() / 0.75));
            for(int i=0;i<newBills.size();i++){
                DynamicObject dyn = newBills.get(i);
                // Map keys use the lower-cased number, e.g. billno "INQ001" gives head key
                // "inq001" and, for entry seq 1, entry key "inq001_1".
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number,DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for(DynamicObject entry : entryCol){
                    entryDataMap.put(number + "_" + entry.get("seq"),DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            SouInquirySaveUtil helper = new SouInquirySaveUtil();
            // beforeAddEntity runs before afterAddEntity on the same lists and maps.
            helper.beforeAddEntity(newBills,headDataMap,entryDataMap);
            helper.afterAddEntity(newBills,headDataMap,entryDataMap);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //已配置CQ协同时不处理
        if(ApiConfigUtil.hasCQScmConfig()){
            return;
        }
        if(ISCUtil.isISC()){
            DynamicObject[] dyns = e.getDataEntities();
            for(DynamicObject dyn : dyns){
                // Only bills with no creator have the creator, modifier, auditor and their time
                // fields cleared; all bills are still saved.
                if(null == dyn.get("creator")){
                    dyn.set("modifier",null);
                    dyn.set("creator",null);
                    dyn.set("auditor",null);
                    dyn.set("modifytime",null);
                    dyn.set("createtime",null);
                    dyn.set("auditdate",null);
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
