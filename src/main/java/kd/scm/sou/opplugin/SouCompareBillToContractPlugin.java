/*
 * Builds, for each comparison bill in the operation, a payload of header fields and per-entry
 * prices, and sends it to ApiUtil.souCompareToContract before the operation's transaction runs.
 * onPreparePropertys loads the fields that are read later. beforeExecuteOperationTransaction calls
 * getBillParam, which calls getParam for each bill; getParam queries the linked sou_quote bills
 * through querySrcBillInfo and getIdList, then matches each entry with getSrcBillEntry. Each entry
 * that is sent carries the quote entry's own source ids. A reply that refuses any entry cancels
 * the operation.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.JacksonJsonUtil;

/**
 * 比价单数据连同源报价单信息传递给合同接口
 */
public class SouCompareBillToContractPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds the header and entry fields that setHeadParam and getParam read, so they are loaded
		// with the bills.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("materialentry.qty");
		fieldKeys.add("materialentry.taxamount");
		fieldKeys.add("materialentry.taxrate");
		fieldKeys.add("materialentry.srcbillid");
		fieldKeys.add("materialentry.srcentryid");
		fieldKeys.add("materialentry.supplier");
		fieldKeys.add("materialentry.price");
		fieldKeys.add("materialentry.taxprice");
		
		fieldKeys.add("org");
		fieldKeys.add("paycond");
		fieldKeys.add("curr");
		fieldKeys.add("loccurr");
		fieldKeys.add("person");
		fieldKeys.add("taxtype");
		fieldKeys.add("settletype");
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] objs = e.getDataEntities();
        String entityType = null;
        if(objs.length ==0 ){
            return;
        }else{
            // Only the first bill's entity name is read, and it stands for the whole batch;
            // sendData acts only when it is sou_compare.
            entityType = objs[0].getDataEntityType().getName();
        }
        Map<String, Map<String, Object>> billInfoMap = getBillParam(objs);
        // getBillParam puts one key per bill, so with at least one bill this map is never empty;
        // the payload nests it under data, keyed by bill id.
        if (billInfoMap.size()>0) {
        	Map<String, Object> param = new HashMap<String, Object>();
			param.put("data", billInfoMap);
            sendData(param,entityType,e);
        }
	}

    /**
     * 通过ApiUtil发送比价单数据
     */
    private void sendData(Map<String, Object> param,String entityType,BeforeOperationArgs e) {
        if (param.isEmpty()) {
            return;
        }
        // These keys sit beside data at the top level of the payload.
        param.put("billtype", entityType);
        param.put("action", "toOrder");
		param.put("code", "200");
        // For any other entity type nothing is sent and the operation goes on.
        if(entityType.equals("sou_compare")){
        	String msg = ApiUtil.souCompareToContract(param);
        	// A null or empty reply lets the operation go on.
        	if(msg != null && !msg.isEmpty()){
        		// The reply maps each entry id to its "status" and, for a refused entry, its
        		// "error". Any status but 200 cancels the operation with the errors.
        		StringBuilder errorStr = new StringBuilder();
        		for (Object reply : JacksonJsonUtil.fromJson(msg, Map.class).values()) {
        			Map<?, ?> msgmap = (Map<?, ?>) reply;
        			// String.valueOf lets both a numeric 200 and the text "200" pass; a missing
        			// status becomes "null" and counts as a refusal.
        			if (!"200".equals(String.valueOf(msgmap.get("status")))) {
        				// A refused entry with no error still appends a bare newline, so it also
        				// cancels.
        				errorStr.append(Objects.toString(msgmap.get("error"), "")).append('\n');
        			}
        		}
        		if (errorStr.length() > 0) {
        			e.setCancelMessage(errorStr.toString());
        			e.setCancel(true);
        		}
        	}
        }
    }


	private Map<String, Map<String, Object>> getBillParam(DynamicObject[] objs) {
		// Sized as length / 0.75 so that all bills fit without rehashing at the default load
		// factor: 3 bills give (int)(3 / 0.75) = 4.
		Map<String, Map<String, Object>> billMap = new HashMap<String,Map<String, Object>>((int) (objs.length / 0.75));
		Map<String,Object>  detailMap = new HashMap<String, Object>();
		for (DynamicObject obj : objs) {
			detailMap = getParam(obj);
			// Bills are keyed by the text of their primary key, so two bills with equal keys leave
			// only the later one.
			String billIdStr = String.valueOf(obj.getPkValue());
			billMap.put(billIdStr, detailMap);
		}
		return billMap;
		
	}

	private Map<String,Object> getParam(DynamicObject bill) {
		Map<String,Object> paramMap = new HashMap<String, Object>();
		DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("materialentry");
		// One sou_quote query runs for each bill and covers only the quotes that this bill's
		// entries point to.
		DynamicObject[] srcBillObjs = querySrcBillInfo(entryCols,"materialentry");
		if(srcBillObjs.length ==0){
			
		}
		// Header fields go into the same map as entry, at the top level of each bill's payload.
		setHeadParam(paramMap,bill);
		Map<String,Object> entryParamMap = new HashMap<String, Object>();
		for (DynamicObject entryCol : entryCols) {
			String entryIdStr = String.valueOf(entryCol.getPkValue());
			Map<String,Object> entryMap = new HashMap<String, Object>();
			String srcBillEntryId = entryCol.getString("srcentryid");
			String srcBillId = entryCol.getString("srcbillid");
			DynamicObject supplier = entryCol.getDynamicObject("supplier");
			// Supplier is sent by number, or as empty text when unset; qty, prices and tax rate
			// are passed as raw values.
			entryMap.put("supplier", supplier==null?"":supplier.getString("number"));/***供应商*****/
			entryMap.put("confirmqty", entryCol.get("qty"));/**数量**/
			entryMap.put("price", entryCol.get("price"));/**不含税单价**/
			entryMap.put("confirmtaxprice", entryCol.get("taxprice"));/**含税单价**/
			entryMap.put("taxrate", entryCol.get("taxrate"));/**税率***/
			
			DynamicObject srcObjEntry = getSrcBillEntry(srcBillObjs, srcBillId, srcBillEntryId);
			// An entry with no source entry id, or whose quote entry was not loaded, is left out
			// of the payload entirely even though its map was filled.
			if(null == srcBillEntryId || srcObjEntry == null){
				continue;
            }
			// These are the quote entry's own source ids, read from fields that querySrcBillInfo
			// selected, not the comparison entry's ids.
			String srcBid = srcObjEntry.getString("srcbillid");
			String srcBeid = srcObjEntry.getString("srcentryid");
			entryMap.put("srcbillid", srcBid);/**报价单分录的源单据ID**/
			entryMap.put("srcbillentryid", srcBeid);/**报价单分录的源单分录ID**/
			entryParamMap.put(entryIdStr, entryMap);
		}
		paramMap.put("entry", entryParamMap);
		return paramMap;
	}

	private void setHeadParam(Map<String, Object> headMap, DynamicObject bill) {
		DynamicObject org = bill.getDynamicObject("org");
		// Each base-data reference is sent by its number, or as empty text when unset.
		headMap.put("purorg", org==null?"":org.getString("number"));/*采购组织*/
		
		DynamicObject curr = bill.getDynamicObject("curr");
		headMap.put("settlecurr", curr==null?"":curr.getString("number"));/*结算币*/
		
		DynamicObject loccurr = bill.getDynamicObject("loccurr");
		headMap.put("localcurr", loccurr==null?"":loccurr.getString("number"));/*本位币*/

		DynamicObject payCond = bill.getDynamicObject("paycond");
		headMap.put("paycond", payCond==null?"":payCond.getString("number"));/*付款条件*/
		
		DynamicObject person = bill.getDynamicObject("person");
		headMap.put("purperson", person==null?"":person.getString("number"));/*采购人员*/

		String taxType = bill.getString("taxtype");
		// taxtype is a plain value and is sent as is, null included.
		headMap.put("taxtype", taxType);/*税类型*/
		
		DynamicObject settleType = bill.getDynamicObject("settletype");
		headMap.put("settletype", settleType==null?"":settleType.getString("number"));/*结算类型*/
		
	}

    /*** 查询源单报价单信息 ****/
	private DynamicObject[] querySrcBillInfo(DynamicObjectCollection entryCol, String entryEntity) {
		// Only the quote id, bill number and the entry id and source ids are fetched, which is all
		// that getSrcBillEntry and getParam read.
		String selectFields = "id,billno,materialentry.id,materialentry.srcbillid,materialentry.srcentryid";
		Map<String,Map<String,Object>> paramMap = new HashMap<String, Map<String,Object>>();
		Map<String,Object> idMap  = new HashMap<String, Object>();
		// The filter selects quotes whose id is in the set from getIdList.
		idMap.put("in", getIdList(entryCol, entryEntity));
		paramMap.put("id", idMap);
		return ORMUtil.query("sou_quote", selectFields, paramMap);
	}	
	private Set<Object> getIdList(DynamicObjectCollection entryCol, String entryEntity) {
		Set<Object> idList = new HashSet<Object>();
		for(DynamicObject entry : entryCol){
			Object srcBillIdVal=null;
            Object srcEntryIdVal=null;
			srcBillIdVal = entry.get("srcbillid");
			srcEntryIdVal = entry.get("srcentryid");
			// A source bill id is taken only when both it and the source entry id are non-null and
			// non-blank after trimming.
			if(srcEntryIdVal != null &&!srcEntryIdVal.toString().trim().isEmpty()){
				if(srcBillIdVal != null &&!srcBillIdVal.toString().trim().isEmpty()){
					// The untrimmed text is parsed, so it must be plain digits in long range or
					// Long.valueOf throws NumberFormatException; the set keeps each quote once, so
					// three entries from one quote give one id.
					Long srcBillId = Long.valueOf(srcBillIdVal.toString());
					idList.add(srcBillId);
				}
			}
		}
		return idList;
	}
	/**
	 * 在报价单中查找比价单分录对应的源分录
	 * @param srcBillObjs
	 * @param srcBillId
	 * @param srcBillEntryId
	 * @return
	 */
	private DynamicObject getSrcBillEntry(DynamicObject[] srcBillObjs, Object srcBillId, Object srcBillEntryId) {
		// Scans quotes and then their entries, returning the first entry whose key text equals
		// srcBillEntryId inside a quote whose key text equals srcBillId; returns null when nothing
		// matches.
		for(DynamicObject srcBill : srcBillObjs){
			String billId = String.valueOf(srcBill.getPkValue());/** 报价单Id **/
			// Ids are compared as text, and a missing id matches nothing. A primary key of 1001L
			// becomes "1001" and matches only the string "1001".
			if(billId.equals(srcBillId)){
				DynamicObjectCollection entryCols = srcBill.getDynamicObjectCollection("materialentry");
				for(DynamicObject entryCol : entryCols){
					String billEntryId = String.valueOf(entryCol.getPkValue());/** 分录Id **/
					if(billEntryId.equals(srcBillEntryId)){
						return entryCol;
					}
				}
			}
		}
		return null;
	}
}
