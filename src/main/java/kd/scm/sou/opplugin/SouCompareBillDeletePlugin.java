/*
 * Before a comparison bill is deleted, returns the compared quantities it held on its source quote
 * entries. The delete hook cancels an empty request. For each bill, writeBackSrcBill then sums the
 * row quantities per source entry and passes them to WriteBackUtil for sou_quote in delete mode.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.CommonUtil;
import kd.scm.sou.common.WriteBackUtil;

/*
 * 比价：删除操作插件
 */
public class SouCompareBillDeletePlugin extends AbstractOperationServicePlugIn {

	private static final String ENTRYENTITY = "materialentry";
	private static final String QTY = "qty";
	
	/**
	 * The field on the source quote's material entry that receives the written-back quantity.
	 */
	private static final String SUM_COMPAREQTY = "sumcompareqty";
	
	private static final String SRCBILLTYPE = "srcbilltype";
	
	private static final String SRCBILLID = "srcbillid";
	private static final String SRCENTRYID = "srcentryid";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("materialentry.qty");
		fieldKeys.add("inquiryno");
		fieldKeys.add("materialentry.srcbilltype");
		fieldKeys.add("materialentry.srcbillid");
		fieldKeys.add("materialentry.srcentryid");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] compareObjs = e.getDataEntities();
		if ("delete".equalsIgnoreCase(key)) {
			// An empty selection cancels the operation before anything is written back.
			if (compareObjs.length == 0) {
				e.cancel = true;
				return;
			}
			// An empty suffix means the plain field names, such as srcentryid and qty, are read.
			writeBackSrcBill(compareObjs,ENTRYENTITY,"");
		}
	}
	
	private void writeBackSrcBill(DynamicObject[] compareObjs,String entryKey,String suffix) {
		// 存储来源分录id
		List<Long> entryIdList = new ArrayList<Long>();
		// 以来源分录id为key，以来源分录被比价数量的总和为value
		Map<String,BigDecimal> sumCompareQtyMap = new HashMap<String, BigDecimal>();
		
		for (DynamicObject compareObj : compareObjs) {
			DynamicObjectCollection entrys = compareObj.getDynamicObjectCollection(entryKey);
			for (DynamicObject entry : entrys) {
				// 收集来源分录id
				String srcEntryIdStr = entry.getString(SRCENTRYID + suffix);
				// Rows without a source entry id are not written back.
				if(srcEntryIdStr == null || srcEntryIdStr.trim().isEmpty()) {
					continue;
				}
				
				Long srcEntryId = Long.valueOf(srcEntryIdStr);
				entryIdList.add(srcEntryId);
				// 被比价数量
				BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get(QTY + suffix));
				
				// 若为来源单据已存在，则将entryid作为key存入，若存在重复，则取和，
				if(sumCompareQtyMap.get(srcEntryIdStr) != null) {
					sumCompareQtyMap.put(srcEntryIdStr, qty.add(sumCompareQtyMap.get(String.valueOf(srcEntryId))));
				}else {
					sumCompareQtyMap.put(srcEntryIdStr, qty);
				}
			}
			// 收集完成后，更新来源单据的被比价数量
			if(entrys.size() >0) {
				// 需要更新的来源单据字段
				Map<String, List<String>> writeBackProMap = new HashMap<String, List<String>>(1);
				List<String> proList = new ArrayList<String>();
				proList.add(SUM_COMPAREQTY);
				writeBackProMap.put("materialentry", proList);
				// 回写来源单据
				WriteBackUtil.writeBackBill("sou_quote",writeBackProMap,entryIdList,sumCompareQtyMap,"delete");
				entryIdList.clear();
				sumCompareQtyMap.clear();
			}
		}
	}

}
