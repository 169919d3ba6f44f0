/*
 * Audit operation for bid bills: before the transaction it stamps each valid bill with the current
 * date, sets its bid status to the enrolment value and fills the pr* upstream links from the
 * source links. After an audit it notifies the suppliers on bills of business type 2 through
 * SouSendMessageUtil. When ApiConfigUtil.hasCQScmConfig reports a configuration, it also runs a
 * status update built by BidBillFactory. onPreparePropertys loads the fields these steps read, and
 * SouBidAuditValidator is registered as the operation's validator.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.helper.pmapply.BidBillFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.opplugin.validator.SouBidAuditValidator;

/**
 * 竞价单审核插件
 * 
 */
public class SouBidAuditOp extends AbstractOperationServicePlugIn {

	/**
	 * 日志
	 */
	private static Log log = LogFactory.getLog(SouBidAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// creator is loaded because beforeSendMessage uses it as the sender when person is empty;
		// supquoentry.entrysupplier feeds the supplier notification.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("bidstatus");
		fieldKeys.add("biztype");
		fieldKeys.add("billno");
		fieldKeys.add("billdate");
		fieldKeys.add("org");
		fieldKeys.add("bidnumber");
		fieldKeys.add("delidate1");
		fieldKeys.add("srcbilltype");
		fieldKeys.add("srcbillid");
		fieldKeys.add("srcentryid");
		fieldKeys.add("prbillid");
		fieldKeys.add("prentryid");
		fieldKeys.add("resultdate");
		fieldKeys.add("enrolldate");
		fieldKeys.add("supquoentry.entrysupplier");
		fieldKeys.add("person");

		fieldKeys.add("creator");

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only entities that passed the validators are changed, so rejected bills keep their date
		// and status.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			// 重置单据状态
			dynamicObject.set("billdate", TimeServiceHelper.now());
			dynamicObject.set("bidstatus", BidStatusEnum.ENROLMENT.getVal());
			// 设置上游字段
			DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
			for (DynamicObject row : materialentry) {
				String srcBillId = row.getString("srcbillid");
				String srcEntryId = row.getString("srcentryid");
				// Existing pr links are kept only when both are filled; if either is empty, both
				// are overwritten from srcbillid and srcentryid, which may themselves be empty.
				if (!row.getString("prbillid").isEmpty() && !row.getString("prentryid").isEmpty()) {
					continue;
				}
				row.set("prbillid", srcBillId);
				row.set("prentryid", srcEntryId);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		String operationKey = e.getOperationKey();
		// Notifications and the upstream status update run only for the audit key, compared
		// case-insensitively, so other operations bound to this plug-in skip them.
		if("audit".equalsIgnoreCase(operationKey)){
			List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
			for (ExtendedDataEntity extendedDataEntity : selectedRows) {
				DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				String bizType = dataEntity.getString("biztype");
				if ("2".equalsIgnoreCase(bizType)) {
					DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("supquoentry");
					Set<Long> bizPartnerPks = new HashSet<>();
					for (DynamicObject row : entryCol) {
						// A set, so a supplier that appears on several rows is notified once;
						// every row must have entrysupplier set, because getLong is called on it
						// directly.
						bizPartnerPks.add(row.getDynamicObject("entrysupplier").getLong("bizpartner_id"));
					}
					beforeSendMessage(bizPartnerPks, dataEntity);
				}
			}
			// 更新关联上游业务状态
			if (ApiConfigUtil.hasCQScmConfig()) {
				// The update receives the entity name, the operation key, the literal A and all
				// data entities of the operation, not only the selected rows looped over above.
				PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new BidBillFactory();
				PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create(billEntityType.getName(), //单据类型
						operationKey, //操作类型
						"A",
						e.getDataEntities());//需要更新上游业务状态的单据
				pmApplyStatusUpdate.execute();
			}
		}
	}

	/**
	 * 发送供应商消息
	 * 
	 * @param bizPartnerPks
	 * @param dataEntity
	 */
	private void beforeSendMessage(Set<Long> bizPartnerPks, DynamicObject dataEntity) {
		// Nothing is built or sent when the business partners map to no supplier users.
		List<Long> userPks = BizPartnerUtil.getSupUserIdsByBizPartner(bizPartnerPks);
		if (!userPks.isEmpty()) {
			StringBuilder content = new StringBuilder();
			content.append(dataEntity.getDynamicObject("org").getString("name"))
					.append(ResManager.loadKDString("通知：你有竞价单", "SouBidAuditOp_1", "scm-sou-opplugin", new Object[0]))
					.append(dataEntity.getString("billno"))
					.append(ResManager.loadKDString("待竞价，请处理。", "SouBidAuditOp_2", "scm-sou-opplugin", new Object[0]));
			Long id = dataEntity.getLong("id");
			String domainContextUrl = UrlService.getDomainContextUrl();
			StringBuilder mobUrl = new StringBuilder();
			String accountId = RequestContext.get().getAccountId();
			mobUrl.append(domainContextUrl);
			// The mobile link opens the quo_bidbill form in report mode and adds accountId only
			// when the request context has one; the web link below uses the client URL with the
			// bill id.
			mobUrl.append("/index.html?formId=quo_bidbill&pkId=").append(dataEntity.getPkValue()).append("&type=report");
			if (accountId != null) {
				mobUrl.append('&').append("accountId=").append(accountId);
			}
			Map<String, String> msgParams = new HashMap<>();
			// The sender is the bill's person, or otherwise its creator, which must then be filled
			// because its key and name are read directly.
			DynamicObject person = dataEntity.getDynamicObject("person");
			if (person != null) {
				msgParams.put("senderId", String.valueOf(person.getPkValue()));
				msgParams.put("senderName", person.getString("name"));
			}else {
				DynamicObject creator = dataEntity.getDynamicObject("creator");
				msgParams.put("senderId", String.valueOf(creator.getPkValue()));
				msgParams.put("senderName", creator.getString("name"));
			}
			msgParams.put("title", ResManager.loadKDString("竞价单已生效，请及时竞价。", "SouBidAuditOp_0",
					"scm-sou-opplugin", new Object[0]));
			msgParams.put("content", content.toString());
			msgParams.put("toMob", "true");
			msgParams.put("hasBizDataId", "false");
			msgParams.put("contentUrl", new StringBuilder().append(RequestContext.get().getClientUrl()).append("?formId=").append("quo_bidbill").append("&pkId=").append(id).toString());
			msgParams.put("mobContentUrl", mobUrl.toString());
			SouSendMessageUtil.sendMessage(bizPartnerPks, userPks, msgParams);
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SouBidAuditValidator());
	}
}
