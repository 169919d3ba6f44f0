/*
 * Runs after a price-comparison bill's audit transaction and pushes the decision out to the quotes
 * and inquiries linked to it. Audit first sets each bill's date to its audit date. It then gathers
 * inquiry numbers, source quote ids and a map from source quote entries to comparison rows. These
 * feed, in order: the quote-bill update, marking the inquiry's other quotes as not adopted,
 * supplier notification, the inquiry status change, an optional status-strategy update, and the
 * inquiry's supplier rows. The adopted quote array is loaded once, changed by the quote update and
 * read again by the supplier-row update, so that order matters.
 */
package kd.scm.sou.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.helper.pmapply.CompareFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.opplugin.validator.SouCompareValidator;

/**
 * 
 * @Desc 比价单审核服务插件。 <br/>
 */
public class SouCompareAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * Adds the header, material-row and quote-row fields that afterExecuteOperationTransaction and
	 * its helpers read, so they are loaded on the data entities the operation receives.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("inquiryno");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("remark");
		e.getFieldKeys().add("materialentry.material");
		e.getFieldKeys().add("materialentry.supplier");
		e.getFieldKeys().add("materialentry.qty");
		e.getFieldKeys().add("materialentry.price");
		e.getFieldKeys().add("materialentry.taxprice");
		e.getFieldKeys().add("materialentry.srcbillid");
		e.getFieldKeys().add("materialentry.srcentryid");
		e.getFieldKeys().add("materialentry.prentryid");
		e.getFieldKeys().add("materialentry.prbillid");
		e.getFieldKeys().add("materialentry.note");
		e.getFieldKeys().add("materialentry.taxrateid");
		e.getFieldKeys().add("materialentry.taxrate");
		e.getFieldKeys().add("materialentry.remark");
		e.getFieldKeys().add("quoentry");
		e.getFieldKeys().add("quoentry.isadopt");
		e.getFieldKeys().add("quoentry.entrysupplier");
		e.getFieldKeys().add("quoentry.quobillno");
		e.getFieldKeys().add("billdate");
		e.getFieldKeys().add("person");
		e.getFieldKeys().add("creator");
	}

	/**
	 * Only the audit key does any work; every other operation key falls through unchanged.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] compareBillObs = e.getDataEntities();
		switch (operationKey) {
		case "audit":
			for (DynamicObject compareBill : compareBillObs) {
				// 审核后，单据日期修改为审核日期
				compareBill.set("billdate", compareBill.getDate("auditdate"));
			}
			// The date change is saved on its own, before any related document is touched.
			SaveServiceHelper.save(compareBillObs);
			// 询价单中的单据号
			List<String> inquiryBillNoList = new ArrayList<>();
			// 来源单据（报价单）中的单据id
			List<Object> allQuoteBillIdList = new ArrayList<>();
			// Maps each source quote bill id (as text, possibly blank) to the source entry ids of
			// the comparison rows that point at it; updateQuoteBill uses the count to choose full
			// or partial adoption.
			Map<String, List<Object>> quoteBillMap = new HashMap<>();
			// Maps each source quote entry id to the comparison row that adopts it, which supplies
			// the confirmed quantity, prices and tax for that quote entry.
			Map<String, DynamicObject> quoteEntryId_compareEntryMap = new HashMap<>();
			// Maps each inquiry number to its comparison bill's remark; a later bill with the same
			// inquiry number overwrites an earlier one.
			Map<String, String> auditMsgMap = new HashMap<>();
			for (DynamicObject compareBill : compareBillObs) {
				String inquiryBillNo = compareBill.getString("inquiryno");
				// Blank numbers are skipped, and each inquiry number is kept once.
				if (!inquiryBillNoList.contains(inquiryBillNo) && StringUtils.isNotBlank(inquiryBillNo)) {
					inquiryBillNoList.add(inquiryBillNo);
				}
				// 比价单明细
				DynamicObjectCollection entryCols = compareBill.getDynamicObjectCollection("materialentry");
				// 报价单中的单据id
				List<Object> quoteBillIdList = new ArrayList<>();
				List<Object> entryIdList = null;
				for (DynamicObject entryCol : entryCols) {
					String srcBillId = entryCol.getString("srcbillid");
					// Ids are deduplicated only within the current comparison bill, so
					// allQuoteBillIdList can repeat an id when two bills share a source quote.
					if (StringUtils.isNotBlank(srcBillId) && !quoteBillIdList.contains(Long.valueOf(srcBillId))) {
						quoteBillIdList.add(Long.valueOf(srcBillId));
					}
					String srcentryid = entryCol.getString("srcentryid");
					// 报价单对应的分录
					entryIdList = quoteBillMap.get(srcBillId);
					if (entryIdList != null) {
						entryIdList.add(srcentryid);
					} else {
						entryIdList = new ArrayList<>();
						entryIdList.add(srcentryid);
						quoteBillMap.put(srcBillId, entryIdList);
					}

					// A later row with the same source entry id replaces the earlier one.
					quoteEntryId_compareEntryMap.put(srcentryid, entryCol);
				}
				// 在所有单据来源中，保存单据对应的id
				allQuoteBillIdList.addAll(quoteBillIdList);
				// The remark is optional; an inquiry whose bill has none gets a null audit text.
				if (null != compareBill.getLocaleString("remark")) {
					auditMsgMap.put(inquiryBillNo, compareBill.getLocaleString("remark").getLocaleValue());
				}
			}
			// 获取被采纳的报价单
			DynamicObject[] adoptQuoteBillObjs = getSouQuoteBillByBillId(allQuoteBillIdList);
			// Sets statuses and adoption results on the loaded objects and saves them;
			// updateInquiryQuoSupEntry reads these same objects again.
			updateQuoteBill(adoptQuoteBillObjs, quoteEntryId_compareEntryMap, quoteBillMap);
			// 根据询价单单据，更新当前询价单下对应的所有供应商报价单的业务状态
			updateQuote(inquiryBillNoList, allQuoteBillIdList);
			// 将采纳报价单的结果通知供应商
			noticeSupplier(compareBillObs);
			// 询价的业务状态由待定价修改为已定价
			DynamicObject[] souInquiryObjs = InquiryUtil.getInquiryBillByBillNo(inquiryBillNoList);
			updateInquiryBizStatus(souInquiryObjs, auditMsgMap);
			/**
			 * 询价单根据类型类型，调用不同策略的名单更新
			 */
			if (ApiConfigUtil.hasCQScmConfig()) {
				PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new CompareFactory();
				PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create("sou_compare",
						e.getOperationKey(), "B", e.getDataEntities());
				pmApplyStatusUpdate.execute();
			}
			// 询价单-供应商明细的结果状态修改成引报价模块的业务状态
			updateInquiryQuoSupEntry(adoptQuoteBillObjs, souInquiryObjs);

			break;
		default:
			break;
		}
	}

	/**
	 * Marks each loaded inquiry confirmed, decided by the current user at the current time, and
	 * stores the remark for its bill number as audit text; the save is skipped when no inquiry was
	 * found.
	 */
	private void updateInquiryBizStatus(DynamicObject[] inquiryObjs, Map<String, String> auditMsgMap) {
		for (DynamicObject inquiryObj : inquiryObjs) {
			inquiryObj.set("bizstatus", BizStatusEnum.CONFIRMED.getVal());
			inquiryObj.set("decider", RequestContext.get().getUserId());
			inquiryObj.set("decidedate", TimeServiceHelper.now());
			inquiryObj.set("audit", auditMsgMap.get(inquiryObj.getString("billno")));
		}
		if (inquiryObjs.length > 0) {
			SaveServiceHelper.save(inquiryObjs);
		}
	}

	// 根据询价单更新所有供应商报价
	private void updateQuote(List<String> inquiryBillNoList, List<Object> allQuoteBillIdList) {
		// Nothing happens when no comparison bill carried an inquiry number.
		if (inquiryBillNoList.size() > 0) {
			// Collects the positions of quotes under these inquiries whose id is not among the
			// source quote ids taken from the comparison rows.
			List<Integer> indexList = new ArrayList<>();
			DynamicObject[] quotes = InquiryUtil.getQuoteBillByInquiryBillNo(inquiryBillNoList);
			for (int i = 0; i < quotes.length; i++) {
				if (!allQuoteBillIdList.contains(quotes[i].get("id"))) {
					indexList.add(i);
				}
			}
			DynamicObject[] newQuotes = new DynamicObject[indexList.size()];
			for (int i = 0; i < indexList.size(); i++) {
				newQuotes[i] = quotes[indexList.get(i)];
				newQuotes[i].set("bizstatus", SupInquiryStatusEnum.NOTADOPTED.getVal());
			}
			// Only those quotes are marked not adopted and saved; quotes cited by a comparison row
			// keep the status set in updateQuoteBill.
			SaveServiceHelper.save(newQuotes);
		}
	}

	/**
	 * For each loaded quote, compares its number of material entries with the number of comparison
	 * rows citing it. Equal counts mean fully adopted and unequal counts mean partially adopted; a
	 * bill id with no entry in quoteBillMap means not adopted. Example: a quote with 3 entries
	 * cited by 2 rows becomes partially adopted. An entry adopted by a row gets result 1 plus that
	 * row's quantity, prices, note and tax; an entry no row adopts gets result 2.
	 */
	private void updateQuoteBill(DynamicObject[] souQuoteBillObjs,
			Map<String, DynamicObject> quoteEntryId_compareEntryMap, Map<String, List<Object>> quoteBillMap) {
		for (DynamicObject souQuoteBill : souQuoteBillObjs) {
			String billId = souQuoteBill.getPkValue().toString();
			// 获取当前报价单对应的被比价分录
			List<Object> acceptEntryList = quoteBillMap.get(billId);
			if (acceptEntryList == null) {
				souQuoteBill.set("bizstatus", SupInquiryStatusEnum.NOTADOPTED.getVal());
			} else {
				// 报价单的明细
				DynamicObjectCollection entryCols = souQuoteBill.getDynamicObjectCollection("materialentry");
				// 分录全部被比价则为已采纳，否则为部分采纳
				if (entryCols.size() == acceptEntryList.size()) {
					souQuoteBill.set("bizstatus", SupInquiryStatusEnum.HAVEADOPTED.getVal());
				} else {
					souQuoteBill.set("bizstatus", SupInquiryStatusEnum.PARTICALADOPTION.getVal());
				}
				for (DynamicObject entryCol : entryCols) {
					// 报价单中的被比价分录id
					String entryId = entryCol.getPkValue().toString();
					// 比较是否被选中
					DynamicObject compareEntry = quoteEntryId_compareEntryMap.get(entryId);
					if (compareEntry == null) {
						entryCol.set("result", "2");
					} else {
						entryCol.set("result", "1");
						// 采纳数量
						entryCol.set("cfmqty", compareEntry.getBigDecimal("qty"));
						// 采纳无税单价
						entryCol.set("cfmprice", compareEntry.getBigDecimal("price"));
						// 采纳含税单价
						entryCol.set("cfmtaxprice", compareEntry.getBigDecimal("taxprice"));
						// 采纳备注
						entryCol.set("cfmnote", compareEntry.getString("note"));
						// 采纳税率id
						DynamicObject taxrateDO = (DynamicObject) compareEntry.get("taxrateid");
						entryCol.set("cfmtaxrateid", taxrateDO);
						// 采纳税率
						entryCol.set("cfmtaxrate", taxrateDO == null ? compareEntry.getBigDecimal("taxrate")
								: taxrateDO.getBigDecimal("taxrate"));
					}
				}
			}
		}
		// 更新报价单的明细
		SaveServiceHelper.save(souQuoteBillObjs);
	}

	/**
	 * 报价更新后更新供应商明细的结果状态
	 */
	private void updateInquiryQuoSupEntry(DynamicObject[] adoptQuoteBillObjs, DynamicObject[] souInquiryObjs) {
		// Reloads every quote under these inquiries so that suppliers who quoted can be told apart
		// from those who did not.
		List<String> billNoList = new ArrayList<>(souInquiryObjs.length);
		for (DynamicObject souInquiry : souInquiryObjs) {
			billNoList.add(souInquiry.getString("billno"));
		}
		DynamicObject[] quoteBillObjs = InquiryUtil.getQuoteBillByInquiryBillNo(billNoList);
		// 用一个map保存报价单 key：supplierID+inquiryNo+turns value：报价单
		Map<String, DynamicObject> quoteMap = new HashMap<>((int) (quoteBillObjs.length / 0.75));
		for (DynamicObject quoteBill : quoteBillObjs) {
			quoteMap.put(quoteBill.getString("supplier.id") + quoteBill.getString("inquiryno")
					+ quoteBill.getString("turns"), quoteBill);
		}

		for (DynamicObject souInquiry : souInquiryObjs) {
			String inquiryNo = souInquiry.getString("billno");
			DynamicObjectCollection quoteSupEntryCols = souInquiry.getDynamicObjectCollection("entryentity");
			for (DynamicObject quoteSupEntry : quoteSupEntryCols) {
				DynamicObject supplier = quoteSupEntry.getDynamicObject("supplier");
				if (supplier == null) {
					continue;
				}
				String entryturns = quoteSupEntry.getString("entryturns");
				// If an adopted quote exists for this supplier, inquiry and round, the row takes
				// its bizstatus. Otherwise, if the supplier quoted in that round at all, the row
				// is marked not adopted. A supplier with no quote keeps its current status.
				DynamicObject quoteBillObj = getQuoteBillDynamicObject(adoptQuoteBillObjs, supplier.getPkValue().toString()
						+ inquiryNo + entryturns);
				if (quoteBillObj == null
						&& null != quoteMap.get(supplier.getString("id") + inquiryNo + entryturns)) {
					quoteSupEntry.set("supentrystatus", SupInquiryStatusEnum.NOTADOPTED.getVal());
					continue;
				}
				if (null != quoteBillObj) {
					String bizStatus = quoteBillObj.getString("bizstatus");
					quoteSupEntry.set("supentrystatus", bizStatus);
				}
			}
			// Renumbers the supplier rows' sequence before the inquiries are saved.
			DynamicObjectUtil.setBillEntrySeq(souInquiry, "entryentity");
		}
		SaveServiceHelper.save(souInquiryObjs);
	}

	/**
	 * 按 供应商id+询价单号+轮次 查找报价单，找不到返回null
	 */
	private DynamicObject getQuoteBillDynamicObject(DynamicObject[] quoteBillObjs, String key) {

		// Searches the adopted quotes one by one, building each key the same way the caller does;
		// the first match is returned.
		for (DynamicObject quoteBillObj : quoteBillObjs) {
			DynamicObject supplier = quoteBillObj.getDynamicObject("supplier");
			String quoteInquiryNo = quoteBillObj.getString("inquiryno");
			String turns = quoteBillObj.getString("turns");
			if (key.equals(supplier.getPkValue().toString() + quoteInquiryNo + turns)) {
				return quoteBillObj;
			}
		}

		return null;
	}

	/**
	 * Builds an id "in" filter and a field list covering the sou_quote header and its material
	 * entries, then loads the bills through ORMUtil.
	 */
	private DynamicObject[] getSouQuoteBillByBillId(List<Object> billIdList) {
		Map<String, Map<String, Object>> params = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<String, Object>(1);
		idMap.put("in", billIdList.toArray(new Object[0]));
		params.put("id", idMap);
		String selectFields = DynamicObjectUtil.getSelectfields("sou_quote", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_quote", "materialentry", false);
		return ORMUtil.load("sou_quote", selectFields, params);
	}

	/**
	 * 将采纳报价通知供应商
	 * */
	private void beforeSendMessage(DynamicObject entrysupplier, DynamicObject quoteDO,
			DynamicObject quoInquiryDO, String adoptStatus, DynamicObject compareBill) {
		// Nothing is sent without a supplier row or a matching quote.
		if (entrysupplier == null || quoteDO == null) {
			return;
		}
		// 供应商id
		long bizpartnerId = entrysupplier.getLong("bizpartner_id");
		Set<Long> bizpartnerIds = new HashSet<>();
		bizpartnerIds.add(bizpartnerId);
		// 报价单的创建人、修改人、审核人
		Set<Long> userPkId = new HashSet<>();
		Long creator = quoteDO.getLong("creator");
		Long modifier = quoteDO.getLong("modifier");
		Long auditor = quoteDO.getLong("auditor");
		userPkId.add(creator);
		userPkId.add(modifier);
		userPkId.add(auditor);
		// Also stops when the inquiry lookup found no record.
		if (bizpartnerIds.isEmpty() || userPkId.isEmpty() ||quoInquiryDO == null) {
			return;
		}
		// 消息内容
		String content = MessageFormat
				.format(ResManager.loadKDString("询价查询单（询价标题：{0}，单据编号：{1}）的结果状态为{2}，请您查阅。",
								"SouCompareAuditOp_1", "scm-sou-opplugin",
								new Object[0]), quoInquiryDO.getString("quotetitle"), quoInquiryDO.getString("billno"), adoptStatus);
		// 消息参数
		Map<String, String> msgParams = new HashMap<>();
		// The comparison bill's person is the sender; when it is empty, the bill's creator is used
		// instead.
		DynamicObject person = compareBill.getDynamicObject("person");
		if (person == null) {
			DynamicObject compareCreator = compareBill.getDynamicObject("creator");
			msgParams.put("senderId", String.valueOf(compareCreator.getPkValue()));
			msgParams.put("senderName", compareCreator.getString("name"));
		} else {
			msgParams.put("senderId", String.valueOf(person.getPkValue()));
			msgParams.put("senderName", person.getString("name"));
		}
		msgParams.put("title", ResManager.loadKDString("询价结果通知", "SouCompareAuditOp_0", "scm-sou-opplugin", new Object[0]));
		msgParams.put("content", content);
		msgParams.put("failMsgTitle", ResManager.loadKDString("询价结果发送失败，请通知业务部门跟进。",
				"SouCompareAuditOp_3", "scm-sou-opplugin", new Object[0]));
		msgParams.put("failMsgContent", String.format(ResManager.loadKDString("以下为发送失败信息：%1$s",
						"SouCompareAuditOp_2", "scm-sou-opplugin", new Object[0]), content));
		// The link opens the quo_inquiry form for this inquiry id on the current client URL.
		msgParams.put("contentUrl",
				new StringBuilder().append(RequestContext.get().getClientUrl()).append("?formId=")
						.append("quo_inquiry").append("&pkId=").append(quoInquiryDO.getLong("id")).toString());
		// The message is not pushed to mobile and carries no business data id.
		msgParams.put("toMob", "false");
		msgParams.put("hasBizDataId", "false");
		// 发送消息
		SouSendMessageUtil.sendMessage(bizpartnerIds, new ArrayList<>(userPkId),
				msgParams);
	}

	/**
	 * For each comparison bill, looks up the quo_inquiry with the bill's inquiry number. For each
	 * quote row that has a supplier, it then reads the quo_quote with the row's quote number. The
	 * status text is chosen from the row's adopt flag and that quote's bizstatus and sent through
	 * beforeSendMessage. The matching sou_quote then gets the sendmsgtoadopt or sendmsgtounadopt
	 * operation, depending on the same bizstatus.
	 */
	private void noticeSupplier(DynamicObject[] compareBillObs) {
		for (DynamicObject compareBill : compareBillObs) {
			String inquiryBillNo = compareBill.getString("inquiryno");
			// 比价单分录
			DynamicObjectCollection quoentry = compareBill.getDynamicObjectCollection("quoentry");

			DynamicObject quoInquiryDO = QueryServiceHelper.queryOne("quo_inquiry", "id,billno,quotetitle",
					new QFilter[] { new QFilter("billno", "=", inquiryBillNo) });

			// 通过比价单分录抽取报价单
			for (DynamicObject quoEntry : quoentry) {
				// An adopted quote whose status is neither C nor D keeps this default text.
				String adoptStatus = ResManager.loadKDString("已采纳", "SouCompareAuditOp_4", "scm-sou-opplugin", new Object[0]);
				String isadopt = quoEntry.getString("isadopt");
				DynamicObject entrysupplier = quoEntry.getDynamicObject("entrysupplier");
				if (entrysupplier == null) {
					continue;
				}
				String quoteBillNo = quoEntry.getString("quobillno");
				DynamicObject quoteDO = QueryServiceHelper.queryOne("quo_quote",
						"id,creator,modifier,auditor,bizstatus", new QFilter[] { new QFilter("billno", "=", quoteBillNo) });
				if (quoteDO == null) {
					continue;
				}
				String bizstatus = quoteDO.getString("bizstatus");
				// The adopt flag is compared as text, so only the exact string true counts as
				// adopted.
				if ("true".equals(isadopt)) {
					if (SupInquiryStatusEnum.HAVEADOPTED.getVal().equals(bizstatus)) {
						adoptStatus = ResManager.loadKDString("已采纳", "SouCompareAuditOp_4", "scm-sou-opplugin",
								new Object[0]);
					} else if (SupInquiryStatusEnum.PARTICALADOPTION.getVal().equals(bizstatus)) {
						adoptStatus = ResManager.loadKDString("部分采纳", "SouCompareAuditOp_5", "scm-sou-opplugin",
								new Object[0]);
					}
				} else {
					adoptStatus = ResManager.loadKDString("未采纳", "SouCompareAuditOp_6", "scm-sou-opplugin",
							new Object[0]);
				}
				beforeSendMessage(entrysupplier, quoteDO, quoInquiryDO, adoptStatus, compareBill);
				DynamicObject[] souQuoteDyns = BusinessDataServiceHelper.load("sou_quote",
						"id,billno", new QFilter[] { new QFilter("billno", "=", quoteBillNo) });
				OperateOption option = OperateOption.create();
				// Both operations below run with isStrict set to false.
				option.setVariableValue("isStrict", "false");
				// A bizstatus that is neither adopted, partly adopted nor not adopted triggers no
				// operation.
				if (SupInquiryStatusEnum.HAVEADOPTED.getVal().equals(bizstatus) || SupInquiryStatusEnum.PARTICALADOPTION.getVal().equals(bizstatus)) {
					OperationServiceHelper.executeOperate("sendmsgtoadopt", "sou_quote",
							new DynamicObject[] { souQuoteDyns[0] }, option);
				}
				if (SupInquiryStatusEnum.NOTADOPTED.getVal().equals(bizstatus)) {
					OperationServiceHelper.executeOperate("sendmsgtounadopt", "sou_quote",
							new DynamicObject[] { souQuoteDyns[0] }, option);
				}
			}
		}
	}

	/**
	 * Registers the comparison validator for this operation.
	 */
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new SouCompareValidator());
	}
}
