/*
 * Handles the audit of inquiry bills. Before the transaction, each valid bill gets the current
 * time as billdate and the enrolment status. Its material rows get missing request-bill ids filled
 * from their source ids. When the supplier scope is "2", its supplier rows also get deadlines and
 * a round and count of "1". After an "audit" operation, each selected scope-"2" bill stamps its
 * supplier rows with the end date and the bill's turns and messages the suppliers' admin users.
 * Then an InquiryFactory updater runs on all data entities, and a first-round log is written for
 * every selected bill.
 */
package kd.scm.sou.opplugin;

import java.util.Date;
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
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.helper.pmapply.InquiryFactory;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdate;
import kd.scm.common.helper.pmapply.PmApplyStatusUpdateFactory;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.InquirySupParticipateUtils;
import kd.scm.common.util.InquiryUtil;
import kd.scm.sou.common.SouSendMessageUtil;
import kd.scm.sou.opplugin.validator.SouInquiryAuditValidator;

public class SouInquiryAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(SouInquiryAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded with the bills for the before and after events below.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizstatus");
        fieldKeys.add("billno");
        fieldKeys.add("billdate");
        fieldKeys.add("org");
        fieldKeys.add("supscope");
        fieldKeys.add("entryentity.supplier");//添加供应商
        fieldKeys.add("entryentity.deadline");
        fieldKeys.add("entryentity.entryturns");// 轮次
        fieldKeys.add("billstatus"); //单据状态
        fieldKeys.add("enddate"); //截止日期
        fieldKeys.add("entryentity");//供应商信息
        fieldKeys.add("srcbilltype"); //source bill type
        fieldKeys.add("srcbillid");//source bill id
        fieldKeys.add("srcentryid");//source entry id
        fieldKeys.add("prbillid");// pr bill id
        fieldKeys.add("prentryid");//pr entry id

        fieldKeys.add("datefrom");
        fieldKeys.add("dateto");
        fieldKeys.add("delidate");
        fieldKeys.add("entrylog");
        fieldKeys.add("entrylog.turns_log");
        fieldKeys.add("entrylog.handler");
        fieldKeys.add("entrylog.handletime");
        fieldKeys.add("entrylog.note_log");
        fieldKeys.add("entrylog.seq");
        fieldKeys.add("entrylog.logdeadline");
        fieldKeys.add("entrylog.entrylogscope");

        fieldKeys.add("turns");
        fieldKeys.add("person");
        fieldKeys.add("creator");
        fieldKeys.add("entryentity.entryturns");
        fieldKeys.add("entryentity.entrycount");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // billdate is replaced with the current time whatever the user entered.
            dynamicObject.set("billdate", TimeServiceHelper.now());
            dynamicObject.set("bizstatus",BizStatusEnum.ENROLMENT.getVal());//报名中
            // 物料分录缺少申请单来源时，以源单信息补齐
            DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialentry) {
                String srcBillId = row.getString("srcbillid");
                String srcEntryId = row.getString("srcentryid");
                // When either request-bill id is empty, both are overwritten from the source ids,
                // so a half-filled pair never stays mixed.
                if(row.getString("prbillid").isEmpty() || row.getString("prentryid").isEmpty()) {
                    row.set("prbillid",srcBillId);
                    row.set("prentryid",srcEntryId);
                }
            }
            // 如果是新增供应商 前台默认给截止日期 参与轮次=1 参与次数=1
            DynamicObjectCollection supplierEntry = dynamicObject.getDynamicObjectCollection("entryentity");
            // Only supplier scope "2" rows are prepared here; every row gets the header enddate as
            // its deadline and "1" for round and count.
            if(supplierEntry != null && "2".equals(dynamicObject.getString("supscope"))){
                Date endDate = dynamicObject.getDate("enddate");
                supplierEntry.forEach(info -> {
                    InquirySupParticipateUtils.setSupEntryDeadLine(info, endDate);
                    info.set("entryturns", "1");
                    info.set("entrycount", "1");
                });
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        // The entity name comes from the plug-in's billEntityType and is passed to the
        // status-update factory.
        String entityName = billEntityType.getName();
        // The key is compared ignoring case, so "Audit" also triggers the after-audit steps.
        if ("audit".equalsIgnoreCase(operationKey)) { // 审核操作
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
            // selectedBills keeps every selected entity in selection order for the round log written at the
            // end, including entities whose scope is not "2".
            DynamicObject[] selectedBills = new DynamicObject[selectedRows.size()];  
            int index = 0;  
            for(ExtendedDataEntity extendedDataEntity : selectedRows) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                selectedBills[index++] = dataEntity;
                String supscope = dataEntity.getString("supscope");
                if ("2".equalsIgnoreCase(supscope)) { // 指定供应商
                    DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
                    // A set, so two supplier rows pointing to the same business partner give one
                    // id.
                    Set<Long> bizPartnerPks = new HashSet<>(); 
                    for(DynamicObject row : entryCol) {
                        // Rows without a supplier get no deadline or round and add no recipient.
                        if(row.getDynamicObject("supplier") != null) {
                            // 设置截止日期
                            InquirySupParticipateUtils.setSupEntryDeadLine(row,dataEntity.getDate("enddate"));
                            // Overrides the "1" written before the transaction with the header
                            // turns value.
                            row.set("entryturns", dataEntity.getString("turns"));
                            bizPartnerPks.add(row.getDynamicObject("supplier").getLong("bizpartner_id"));
                        }
                    }
                    // Called once for each scope-"2" bill, even when none of its rows had a
                    // supplier.
                    beforeSendMessage(bizPartnerPks, dataEntity);
                }
            }

            // 协同同步
            PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new InquiryFactory();
            PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create(entityName,
                    e.getOperationKey(), "A", e.getDataEntities());
            pmApplyStatusUpdate.execute();
            
            // 写日志 首轮 
            InquiryUtil.logTurnsQuote(selectedBills,
                    ResManager.loadKDString("首轮", "SouInquiryAuditOp_3", "scm-sou-opplugin"));
        }
    }

    /**
     * 发送消息前的处理
     * @param bizPartnerPks
     * @param dataEntity
     */
    private void beforeSendMessage(Set<Long> bizPartnerPks, DynamicObject dataEntity) {
        List<Long> adminPks = BizPartnerUtil.getAdminSupUserIdsByBizPartner(bizPartnerPks);
        // When the partners have no admin users, no message is built or sent.
        if (!adminPks.isEmpty()){ 
            // 内容 XX组织通知：你有询价单xxx待报价，请处理。
            StringBuilder content = new StringBuilder();
            // The bill's org must be set, or getString on a null org throws NullPointerException;
            // the text is org name + notice + billno + request to quote.
            content.append(dataEntity.getDynamicObject("org").getString("name"))
                        .append(ResManager.loadKDString("通知：你有询价单", "SouInquiryAuditOp_1",
                    "scm-sou-opplugin"))
                        .append(dataEntity.getString("billno"))
                        .append(ResManager.loadKDString("待报价，请处理。", "SouInquiryAuditOp_2",
                    "scm-sou-opplugin"));
            StringBuilder mobUrl = new StringBuilder();
            String domainContextUrl = UrlService.getDomainContextUrl();
            mobUrl.append(domainContextUrl);
            // The mobile link is the domain context URL plus
            // "/index.html?formId=quo_inquiry&pkId=<pk>&type=report", with "&accountId=<id>"
            // appended only when the request context has an account id.
            mobUrl.append("/index.html?formId=").append("quo_inquiry").append("&pkId=").append(dataEntity.getPkValue()).append("&type=report");
            String accountId = RequestContext.get().getAccountId();
            if (accountId != null) {
                mobUrl.append('&').append("accountId=").append(accountId);
            }
            // 发消息
            Map<String, String> msgParams = new HashMap<>();
            // The sender is the bill's person, falling back to the creator; with neither set,
            // getPkValue on a null creator throws NullPointerException.
            DynamicObject person = dataEntity.getDynamicObject("person");
            if (person != null) {
                msgParams.put("senderId", String.valueOf(person.getPkValue()));
                msgParams.put("senderName", person.getString("name"));
            } else {
                DynamicObject creator = dataEntity.getDynamicObject("creator");
                msgParams.put("senderId", String.valueOf(creator.getPkValue()));
                msgParams.put("senderName", creator.getString("name"));
            }
            msgParams.put("title", ResManager.loadKDString("询价单已生效，请及时报价。",
                        "SouInquiryAuditOp_0",
                        "scm-sou-opplugin"));
            msgParams.put("content", content.toString());
            msgParams.put("toMob", "true");
            msgParams.put("hasBizDataId", "false");
            // The desktop link uses the client URL with formId quo_inquiry and the bill's id field
            // as pkId.
            msgParams.put("contentUrl", new StringBuilder().append(RequestContext.get().getClientUrl()).append("?formId=").append("quo_inquiry").append("&pkId=").append(dataEntity.getLong("id")).toString());
            msgParams.put("mobContentUrl", mobUrl.toString());
            // Sends the message for the collected partner ids to the admin user ids found for
            // them.
            SouSendMessageUtil.sendMessage(bizPartnerPks, adminPks, msgParams);
        }
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // SouInquiryAuditValidator is added for this operation.
        e.addValidator(new SouInquiryAuditValidator());
    }
}
