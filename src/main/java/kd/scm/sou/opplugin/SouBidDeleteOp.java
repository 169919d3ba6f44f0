/*
 * Before the delete transaction runs, the code gathers the source bill ids and source entry ids
 * from every material entry of the bills being deleted. It passes them to
 * ApiUtil.souBillDeleteEAS, but only when ApiConfigUtil.hasEASConfig reports a configuration.
 * onPreparePropertys has to load the two source fields first, because the loop reads them from the
 * material entries.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;

/**
 * 协同招标单 操作插件
 */
public class SouBidDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * 取出来源单据及来源分录字段。
     *
     * @param e
     *            参数
     */
    public void onPreparePropertys(final PreparePropertysEventArgs e) {

        // Adding these keys makes the framework load the two entry fields that
        // beforeExecuteOperationTransaction reads; a key left out here is not loaded for this
        // operation.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("materialentry.srcbillid");
        fieldKeys.add("materialentry.srcentryid");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 判断是否配置了EAS
        if (!ApiConfigUtil.hasEASConfig()) {
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();

        //使用公共方法反写EAS
        DynamicObject bidBill = null;
        DynamicObject bidEntry = null;
        // HashSet drops duplicates, so several entries pointing to the same source bill contribute
        // its id once; 1024 is only the initial capacity.
        Set<String> srcBillidSet = new HashSet<>(1024);
        Set<String> srcBillEntryidSet = new HashSet<>(1024);
        //获取需要的数据
        for (int i = 0; i < dataEntities.length; i++) {
            bidBill = dataEntities[i];
            DynamicObjectCollection materialEntries = bidBill
                .getDynamicObjectCollection("materialentry");
            for (int j = 0; j < materialEntries.size(); j++) {
                bidEntry = materialEntries.get(j);
                srcBillidSet.add(bidEntry.getString("srcbillid"));
                srcBillEntryidSet
                    .add(bidEntry.getString("srcentryid"));
            }
        }

        // Both id sets sit under "data" next to a fixed "code" of 200. An empty selection still
        // makes the call, with two empty sets.
        Map<String, Object> param = new HashMap<>();
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("soubid", srcBillidSet);
        dataMap.put("soubidsrcentry", srcBillEntryidSet);
        param.put("data", dataMap);
        param.put("code", 200);
        ApiUtil.souBillDeleteEAS(param);
    }
}
