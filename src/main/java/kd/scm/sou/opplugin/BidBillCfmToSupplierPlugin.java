/*
 * Turns confirmed bid-winning bills into supply-list data and pushes it to an external service
 * before the operation's transaction. beforeExecuteOperationTransaction first indexes every entry
 * by id and cancels when nothing is left to send. Otherwise getBillParam, getParam and
 * setHeadParam build a nested map of bill id to header fields plus an "entry" map of entry id to
 * line fields. sendData posts that map, reads a per-entry status reply and flags accepted entries
 * through the shared id-to-entry map, and then the bills are saved. The source-bill helpers query
 * sou_quote by the entries' source ids and find an entry by bill id and entry id.
 */
package kd.scm.sou.opplugin;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.JacksonJsonUtil;

/**
 * 中标清单生成供货清单
 */

public class BidBillCfmToSupplierPlugin extends AbstractOperationServicePlugIn {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		// Loads the entry and header fields that getParam, setHeadParam and the reply handling
		// read, including isUpdateASInfo and seq, which sendData uses.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("entryentity.qty");
		fieldKeys.add("entryentity.taxamount");
		fieldKeys.add("entryentity.taxrate");
		fieldKeys.add("entryentity.srcbillid");
		fieldKeys.add("entryentity.srcentryid");
		fieldKeys.add("entryentity.material");
		fieldKeys.add("entryentity.material.number");
		fieldKeys.add("entryentity.unit");
		fieldKeys.add("entryentity.isUpdateASInfo");
		fieldKeys.add("entryentity.wintaxprice");
		fieldKeys.add("entryentity.winprice");
		fieldKeys.add("entryentity.winsupplier");
		fieldKeys.add("entryentity.seq");
		
		fieldKeys.add("org");
		fieldKeys.add("paycond");
		fieldKeys.add("curr");
		fieldKeys.add("loccurr");
		fieldKeys.add("person");
		fieldKeys.add("taxtype");
		fieldKeys.add("settletype");
		
		fieldKeys.add("billno");
		fieldKeys.add("supplier");
		fieldKeys.add("billstatus");

    }
  
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    	DynamicObject[] objs = e.getDataEntities();
    	
    	String entityType = null;
    	// With no bills there is nothing to check or send, so the method returns before reading
    	// the entity type from the first bill; sendData sends that type as billtype and uses it to
    	// decide whether to call the remote service.
    	if (objs.length == 0) {
			return;
		}else {
			entityType = objs[0].getDataEntityType().getName();
		}
		DynamicObject obj = null;
		DynamicObjectCollection entrys = null;
		DynamicObject entry = null;
		Map<String, DynamicObject> idEntryMap = new HashMap<String, DynamicObject>();
		//判断是否已推单
		boolean allSentToSupplier = true;
		// The operation is cancelled only when every entry with a winning supplier already has
		// isUpdateASInfo set; entries without one are never sent, so they never count. One
		// unflagged entry anywhere sends the whole batch again, including entries already flagged.
		// If no bill has such an entry, the flag stays true and the "already generated" message is
		// shown.
		for (int i = 0; i < objs.length; i++) {
			obj = objs[i];
			entrys = obj.getDynamicObjectCollection("entryentity");
			for (int j = 0; j < entrys.size(); j++) {
				entry = entrys.get(j);
				// Keys are the entry id as text and entries from all bills share this one map;
				// sendData looks reply keys up here to flag or number the matching entry.
				idEntryMap.put(String.valueOf(entry.getLong("id")), entry);
				if (entry.getDynamicObject("winsupplier") != null && !entry.getBoolean("isUpdateASInfo")) {
					allSentToSupplier = false;
				}
			}
		}
		if (allSentToSupplier) {
			e.setCancelMessage(ResManager.loadKDString("已生成供货清单，不允许多次生成。", 
					"BidBillCfmToSupplierPlugin_0", "scm-sou-opplugin", new Object[0]));
			e.setCancel(true);
			return;
		}

		// The result has the shape bill id -> {purorg, settlecurr, ..., entry -> {entry id -> line
		// fields}}; a bill whose entries all lack a winning supplier still contributes its header,
		// with an empty entry map.
		Map<String, Map<String, Object>> billInfoMap = getBillParam(objs);
		
    	//推送第三方
		if (billInfoMap.size() > 0) {
			Map<String, Object> param=new HashMap<String, Object>();
			param.put("data", billInfoMap);
			sendData(param, entityType, e, idEntryMap);
			// Saving runs after sendData whether or not it cancelled the operation, so
			// isUpdateASInfo flags set on entries the service accepted are kept even when other
			// entries failed.
			SaveServiceHelper.save(objs);
		}
    	
    }

    /**
     * 发送第三方
     * @param param
     * @param entityType
     * @param e
     * @param idEntryMap
     */
	private void sendData(Map<String, Object> param, String entityType, BeforeOperationArgs e,
			Map<String, DynamicObject> idEntryMap) {
        // Adds the routing fields next to data; only the sou_bidbillcfm entity type reaches the
        // remote call, and any other type lets the operation continue without sending.
        if (param.isEmpty())
            return;
        param.put("billtype", entityType);
        param.put("action", "toOrder");
        param.put("code", "200");
        
		if (entityType.equals("sou_bidbillcfm")) {
			String msg = ApiUtil.souCompareUpdateSupp(param);
			if (!msg.isEmpty()) {
				// The reply is read as a map keyed by entry id, each value holding status and
				// optionally error; for {11: {status: 200}, 12: {status: 500, error: bad unit}}
				// entry 11 is flagged, and if entry 12 has seq 3 the message gets the line 第3行bad
				// unit.
				Map<String, Object> map = (Map<String, Object>) JacksonJsonUtil.fromJson(msg, Map.class);
				boolean isSuccess = true;
				StringBuilder errorStr = new StringBuilder();
				for (Object obj : map.entrySet()) {
					Map<String, Object> msgmap = (Map<String, Object>) ((Map.Entry<?, ?>) obj).getValue();
					String status = msgmap.get("status").toString();
					if ("200".equals(status)) {
						//修改是否已推供应商清单
						DynamicObject matchedEntry = idEntryMap.get((String)((Map.Entry<?, ?>) obj).getKey());
						if (matchedEntry!=null)
							matchedEntry.set("isUpdateASInfo", "1");//已推供货清单
						continue;
					}
					// Any non-200 status cancels the whole operation after the loop, but accepted
					// entries earlier or later in the reply still get flagged.
					isSuccess = false;
					DynamicObject matchedEntry = idEntryMap.get((String)((Map.Entry<?, ?>) obj).getKey());
					if (null != msgmap.get("error")) {
						if (null != matchedEntry) {
							errorStr.append(MessageFormat.format(ResManager.loadKDString("第{0}行{1}", 
									"BidBillCfmToSupplierPlugin_1", "scm-sou-opplugin", new Object[0]), 
									matchedEntry.getInt("seq"),msgmap.get("error").toString())).append('\n');
						}else {
							// A reply key that matches no loaded entry adds the raw error text
							// without a row number; failures without error text add nothing and
							// fall back to the generic message below.
							errorStr.append(msgmap.get("error")).append('\n');
						}
					}
				}
				
				if (!isSuccess) {
					if (errorStr.length() > 0) {
						e.setCancelMessage(errorStr.toString());
					}else {
						e.setCancelMessage(ResManager.loadKDString("生成失败，请联系管理员。", 
							"BidBillCfmToSupplierPlugin_2", "scm-sou-opplugin", new Object[0]));
					}
					e.setCancel(true);
					return ;
				
				}
			}else {
				// An empty reply string is treated as a failed call and cancels the operation.
				e.setCancelMessage(ResManager.loadKDString("返回数据异常", 
						"BidBillCfmToSupplierPlugin_3", "scm-sou-opplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
        }

	}
	
	/**
	 * 获取单据参数
	 * @param objs
	 * @return
	 */
	private  Map<String, Map<String, Object>> getBillParam(DynamicObject[] objs) {
		// A capacity of length / .75 lets one entry per bill fit under the default load factor; 4
		// bills give an initial capacity of 5 (5.33 truncated).
		Map<String, Map<String, Object>> billMap = new HashMap<String, Map<String, Object>>((int) (objs.length / .75));
		Map<String, Object> detailMap = new HashMap<String, Object>();
		for (DynamicObject obj : objs) {
			detailMap = getParam(obj);

			// Keyed by the bill's primary key as text, so the same bill appearing twice in objs
			// ends up as one entry.
			String billIdStr = String.valueOf(obj.getPkValue());
			billMap.put(billIdStr, detailMap);
		}

		return billMap;
	}

	/**
	 * 单据参数
	 * @param bill
	 * @return
	 */
	private  Map<String, Object> getParam(DynamicObject bill) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
        DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("entryentity");
        setHeadParam(paramMap, bill);
		Map<String, Object> entryParamMap = new HashMap<String, Object>();
		// index numbers only the entries that are sent, starting at 1: with entries A (no winning
		// supplier), B and C, B gets seq 1 and C gets seq 2, whatever the entries' own seq values
		// are.
		int index = 1;
        for (DynamicObject entryCol : entryCols) {
			String entryIdStr = String.valueOf(entryCol.getPkValue());
        	Map<String, Object> entryMap = new HashMap<String, Object>();
			
			DynamicObject supplier = entryCol.getDynamicObject("winsupplier");
	        //供应商供货清单中的信息
	        //供应商
	        if(supplier == null)
	        	continue;

	        // Entries without a winning supplier were skipped just above, so each sent line
	        // carries that supplier's number.
	        entryMap.put("supplier", supplier == null ? "" : supplier.getString("number"));
	        entryMap.put("confirmqty", entryCol.get("qty"));

	        //计量单位
	        entryMap.put("unit", entryCol.getDynamicObject("unit").getString("number"));
	    	// unit and material are read without a null check, so both must be filled on every
	    	// entry that has a winning supplier.
	    	entryMap.put("material", entryCol.getDynamicObject("material").getString("number"));
	    	// Both price and confirmtaxprice take the tax-inclusive winning price.
	    	entryMap.put("price", entryCol.get("wintaxprice"));
			entryMap.put("confirmtaxprice", entryCol.get("wintaxprice"));
			entryMap.put("taxrate", entryCol.get("taxrate"));
			entryMap.put("seq", String.valueOf(index));
			// Each line repeats the bill number, so a line can be tied to its bill without the
			// header.
			entryMap.put("number", bill.getString("billno"));
			index++;
		    entryParamMap.put(entryIdStr, entryMap);
		}	
        paramMap.put("entry", entryParamMap);
		return paramMap;
	}

	/**
	 * 单据抬头信息
	 * @param headMap
	 * @param bill
	 */
	private void setHeadParam(Map<String, Object> headMap , DynamicObject bill) {

		//采购组织
        DynamicObject org = bill.getDynamicObject("org");
        // A missing header reference is sent as an empty string rather than left out, so the
        // receiver always gets all seven header keys; taxtype alone is sent as its stored text
        // value.
        headMap.put("purorg", org == null ? "" : org.getString("number"));
        //结算币种
        DynamicObject curr = bill.getDynamicObject("curr");
        headMap.put("settlecurr", curr == null ? "" : curr.getString("number"));
        //本位币
        DynamicObject loccurr = bill.getDynamicObject("loccurr");
        headMap.put("localcurr", loccurr == null ? "" : loccurr.getString("number"));
        //支付条件
        DynamicObject payCond = bill.getDynamicObject("paycond");
        headMap.put("paycond", payCond == null ? "" : payCond.getString("number"));
        //采购员
        DynamicObject person = bill.getDynamicObject("person");
        headMap.put("purperson", person == null ? "" : person.getString("number"));
        //计税类型
        String taxType = bill.getString("taxtype");
        headMap.put("taxtype", taxType);
        //结算方式
        DynamicObject settleType = bill.getDynamicObject("settletype");
        headMap.put("settletype", settleType == null ? "" : settleType.getString("number"));
	}

	/**
     * 根据单据分录查询上一张单据的信息
     * @param entryCol 单据分录集合
     * @return
     */
    private DynamicObject[] querySrcBillInfo(DynamicObjectCollection entryCol, String entryEntity) {
    	// Loads the sou_quote bills whose ids appear as srcbillid on the given entries, with their
    	// materialentry ids and source links, filtering by id in the set from getIdList.
    	String selectFields = "id,billno,materialentry.id,materialentry.srcbillid,materialentry.srcentryid";
    	
    	Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String, Object>>(); // query 参数
		Map<String, Object> idMap = new HashMap<String, Object>(); // 主键参数
    	idMap.put("in", getIdList(entryCol, entryEntity));
    	paramMap.put("id", idMap);
    	return ORMUtil.query("sou_quote", selectFields, paramMap);
		
    }
    
    /**
     * 获取上游单据Id集合
     * @param entryCol 单据分录集合
     * @param entryEntity 寻源单据分录
     * @return
     */
    private Set<Object> getIdList(DynamicObjectCollection entryCol, String entryEntity) {
		// A set, so several entries from the same source bill add its id once; entries missing
		// either srcbillid or srcentryid are skipped, and a non-numeric srcbillid makes
		// Long.valueOf throw NumberFormatException.
		Set<Object> idList = new HashSet<Object>();
		for (DynamicObject entry : entryCol) {
			Object srcBillIdVal = null;
			Object srcEntryIdVal = null;
			
			srcBillIdVal = entry.get("srcbillid");
			srcEntryIdVal = entry.get("srcentryid");
			
			if (srcEntryIdVal == null || srcEntryIdVal.toString().trim().isEmpty()
					|| srcBillIdVal == null || srcBillIdVal.toString().trim().isEmpty())
				continue;
			
			Long srcBillId = Long.valueOf(srcBillIdVal.toString());
			
			idList.add(srcBillId);
		}
		
		return idList;
	}
    
    /**
     * 根据单据Id、分录Id获取上游单据分录
     * @param srcBillObjs 上游单据
     * @param srcBillId 上游单据Id
     * @param srcBillEntryId 上游单据分录Id
     * @return
     */
	private DynamicObject getSrcBillEntry(DynamicObject[] srcBillObjs, Object srcBillId, Object srcBillEntryId) {
		// Compares the given ids with the primary keys as text, so srcBillId and srcBillEntryId
		// must be Strings for equals to match; returns the first matching row of entryentity, or
		// null when no bill or row matches.
		for (DynamicObject srcBill : srcBillObjs) {
			String billId = String.valueOf(srcBill.getPkValue());
			//先判断单据Id是否满足
			if (srcBillId.equals(billId)) {
				DynamicObjectCollection entryCols = srcBill.getDynamicObjectCollection("entryentity");
				//再判断分录Id是否满足
				for (DynamicObject entryCol : entryCols) {
					String billEntryId = String.valueOf(entryCol.getPkValue());
					if (srcBillEntryId.equals(billEntryId)) {
						return entryCol;
					}
				}
			}
		}
		return null;
	}
    
}
