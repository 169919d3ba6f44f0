/*
 * Checks on submit that, for each material and quote source row, the confirmed quantities in a
 * bill's material rows add up to no more than the inquiry quantity. validate first gathers
 * srcentryid from every row of every bill and queries sou_quote once for those quote rows' ids and
 * their own srcentryid. It then groups each bill's rows by material number plus that quote source
 * id and sums qty. getMessage lists the groups whose sum exceeds inquiryqty, and the list becomes
 * one error per bill. Bills whose controlqty is "1" are not checked.
 */
package kd.scm.sou.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 确认数量需要小于等于询价单的采购数量
 */
public class SouSubmitCfmqtyValidator extends AbstractValidator {
	@Override
	public Set<String> preparePropertys() {
		// Adds the header flag and the row fields that validate reads, so that they are loaded
		// with the bills.
		Set<String> preparePropertys = super.preparePropertys();
		preparePropertys.add("controlqty");
		preparePropertys.add("materialentry.qty");
		preparePropertys.add("materialentry.srcentryid");
		preparePropertys.add("materialentry.id");
		preparePropertys.add("materialentry.seq");

		return preparePropertys;

	}

	@Override
	public void validate() {
		//比价单的报价详情明细行们的ID放在list中用于对报价单进行单据查询
		ArrayList<Long> srcentryidList = new ArrayList<>();
		for(ExtendedDataEntity rowDataEntity : this.getDataEntities()){
			DynamicObject dynamicObject = rowDataEntity.getDataEntity();
			DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject entry : materialentry) {
				String srcentryid = entry.getString("srcentryid");
				if(!StringUtils.isEmpty(srcentryid)){
					// Long.parseLong throws if a non-empty srcentryid is not numeric.
					srcentryidList.add(Long.parseLong(srcentryid));
				}
			}

		}
		//通过比价单的srcentryid对多个报价单单据进行查询
		QFilter filter = new QFilter("materialentry.id","in",srcentryidList);
		//返回查询所有的行ID和对应的源头行ID
		DynamicObjectCollection quoteinfo = QueryServiceHelper.query("sou_quote",
			"materialentry.id entryid, materialentry.srcentryid srcentryid", filter.toArray());

		// With no matching quote rows, nothing is checked for any bill.
		if(quoteinfo== null || quoteinfo.isEmpty()){
			return;
		}
		//用于存储entryid和srcentryid
		HashMap<String, String> idSrcIdMap = new HashMap<>();
		for (DynamicObject quote : quoteinfo) {
			// Keys are the quote rows' entry ids as strings, the same form as the srcentryid
			// strings read from each bill's rows.
			idSrcIdMap.put(quote.getString("entryid"),quote.getString("srcentryid"));
		}

		for(ExtendedDataEntity dataEntity : this.getDataEntities()){
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			String controlqty = dynamicObject.getString("controlqty");
			if("1".equals(controlqty)){
				continue;
			}
			DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
			//临时map，用于比较采购数量和确认数量
			HashMap<String, BigDecimal> inquiryqtyMap = new HashMap<>();
			// The maps are created per bill, so sums and row lists never cross bills.
			// inquiryqtyMap keeps the inquiry quantity of the last row seen for each key.
			HashMap<String, BigDecimal> cfmqtyMap = new HashMap<>();
			HashMap<String, List<String>> linenumberMap = new HashMap<>();

			for (DynamicObject compareEntry : materialentry) {
				//获取物料编号和源行Id,没有源行的明细行不参与比较
				String srcentryid = compareEntry.getString("srcentryid");
				// Rows whose srcentryid is empty, or points to no queried quote row, are left out.
				String quoteSrcentryid = idSrcIdMap.get(srcentryid);
				if(StringUtils.isEmpty(srcentryid)||StringUtils.isEmpty(quoteSrcentryid)){
					continue;
				}
				String materialNo = compareEntry.getDynamicObject("material").getString("number");
				// 在这里 通过物料编码和比较明细行的源行ID,获取相同物料的所有比较明细行
				String key = materialNo+"_"+quoteSrcentryid;

				//获取该物料在某行源行的采购数量
				inquiryqtyMap.put(key,compareEntry.getBigDecimal("inquiryqty"));
				//将比较单明细行加入集合中,用于提示显示哪一行的确认数有问题
				List<String> linenumberList = linenumberMap.get(key);
				//如果没有，为空，则新建集合，将本行加入集合中；如果不为空，则本行加入集合中
				if(linenumberList == null){
					linenumberList = new ArrayList<String>();
					linenumberList.add(compareEntry.getString("seq"));
					linenumberMap.put(key,linenumberList);
				}else{
					linenumberList.add(compareEntry.getString("seq"));
				}

				//获取该物料在某行源行的采购确认数量
				BigDecimal cfmqty = cfmqtyMap.get(key);

				// A missing or zero running sum is replaced by this row's qty; otherwise the qty
				// is added. Example: two rows of one key with qty 6 and 5 give 11.
				if(cfmqty == null || cfmqty.compareTo(BigDecimal.ZERO)==0){
					cfmqtyMap.put(key,compareEntry.getBigDecimal("qty"));
				} else{
					cfmqtyMap.put(key,cfmqty.add(compareEntry.getBigDecimal("qty")));
				}


			}
			StringBuilder stringBuilder = getMessage(inquiryqtyMap, cfmqtyMap, linenumberMap);
			// Non-empty text means at least one group is over its limit, and the whole list goes
			// into a single error for the bill.
			if(stringBuilder.length()!=0){

				String message = String.format(ResManager.loadKDString(
					"%s的确认数量之和不能超过询价数量，请调整。",
					"SouCompareBillEdit_13", "scm-sou-formplugin"),stringBuilder.toString());
				this.addErrorMessage(dataEntity, message);
			}
		}
	}

	/**
	 * Walks the inquiry quantities and, for each key whose confirmed sum is strictly greater,
	 * appends the row numbers and the material, joined by semicolons. Example: an inquiry qty of
	 * 10 with a sum of 11 from rows 1 and 2 prints the rows as the list text [1, 2]; a sum of
	 * exactly 10 passes.
	 */
	private  StringBuilder getMessage(HashMap<String, BigDecimal> inquiryqtyMap, HashMap<String, BigDecimal> cfmqtyMap,HashMap<String, List<String>> linenumberMap) {
		Set<Map.Entry<String, BigDecimal>> entrySet = inquiryqtyMap.entrySet();
		StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<String, BigDecimal> entry : entrySet) {
			String key = entry.getKey();
			BigDecimal inquiryQty = entry.getValue();
			if(cfmqtyMap.get(key)==null){
				continue;
			}

			if(inquiryQty.compareTo(cfmqtyMap.get(key))<0){
				List<String> lines = linenumberMap.get(key);
				// The key ends with "_" and the quote row's source row id, so the material number
				// is all before the last "_".
				String materialNo = key.substring(0, key.lastIndexOf('_'));
				if(stringBuilder.length()==0 ){
					stringBuilder.append(String.format(ResManager.loadKDString(
						"报价详情分录第%s行物料","SouCompareBillEdit_12", "scm-sou-formplugin"),lines))
						.append(materialNo);
				}else{
					stringBuilder.append(";").append(String.format(ResManager.loadKDString(
						"报价详情分录第%s行物料","SouCompareBillEdit_12", "scm-sou-formplugin"),lines))
						.append(materialNo);
				}



			}
		}
		return stringBuilder;
	}

}
