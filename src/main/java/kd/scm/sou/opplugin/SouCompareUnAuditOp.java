/*
 * Handles the unaudit of comparison bills. onPreparePropertys lists the header and material-entry
 * fields the later events read. beforeExecuteOperationTransaction cancels the operation when any
 * material entry carries a pobillno or pcbillno value. For the "unaudit" key,
 * afterExecuteOperationTransaction collects the distinct inquiry numbers on the bills, sets the
 * quotes and inquiries found by those numbers back to the opened-bid status and saves them, then
 * runs a CompareFactory status updater when there is no EAS config but there is a CQ SCM config.
 */
package kd.scm.sou.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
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
import kd.scm.sou.opplugin.validator.SouCompareValidator;

public class SouCompareUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Registers the header and materialentry fields read in the later events so they are
        // loaded with the bills.
        e.getFieldKeys().add("inquiryno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("materialentry.material");
        e.getFieldKeys().add("materialentry.supplier");
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.price");
        e.getFieldKeys().add("materialentry.taxprice");
        e.getFieldKeys().add("materialentry.srcbillid");
        e.getFieldKeys().add("materialentry.srcentryid");
        e.getFieldKeys().add("materialentry.pobillno");
        e.getFieldKeys().add("materialentry.pcbillno");
        e.getFieldKeys().add("materialentry.prentryid");
        e.getFieldKeys().add("materialentry.prbillid");
        e.getFieldKeys().add("materialentry.note");
        e.getFieldKeys().add("materialentry.taxrateid");
        e.getFieldKeys().add("billdate");
        e.getFieldKeys().add("isupdateasinfo");
    }
    
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();

        // Declared outside the bill loop, so numbers gathered from earlier bills stay in it and
        // the cancel message for a later bill lists them too.
        StringBuilder entryResult = new StringBuilder();
        for(ExtendedDataEntity extDataEntity : validExtDataEntities) {
            DynamicObject obj = extDataEntity.getDataEntity();
            // 明细
            DynamicObjectCollection materialCol = obj.getDynamicObjectCollection("materialentry");
            for(DynamicObject entry : materialCol){
                String poBillno = entry.getString("pobillno");
                String pcbillno = entry.getString("pcbillno");
                // Blank or whitespace-only numbers are skipped, and the duplicate check is a
                // substring test on the text built so far. A pobillno value is followed by a
                // newline and a pcbillno value by a space, so "PO001" found on two entries is
                // listed once.
                if(poBillno != null && poBillno.trim().length() > 0 && !entryResult.toString().contains(poBillno)){
                    entryResult.append(poBillno).append('\n');
                }
                if(pcbillno != null && pcbillno.trim().length() > 0 && !entryResult.toString().contains(pcbillno)){
                    entryResult.append(pcbillno).append(' ');
                }
            }
            // 已产生协同单，不能反审核
            if(entryResult.toString().length() > 0) {
                // Any bill with such a number cancels the whole operation, not only that bill.
                e.cancel = true;
                e.setCancelMessage(String.format(ResManager.loadKDString("已经生成单据，%1$s不能反审核。", 
                        "SouCompareUnAuditOp_0", "scm-sou-opplugin"), entryResult));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] compareBillObs = e.getDataEntities();
        // Only the "unaudit" key is handled; any other key leaves the bills and their related
        // quotes and inquiries untouched.
        switch (operationKey){
            case "unaudit": {
                //反审核后，报价单与询价单状态回转为已开标
                List<String> inquiryBillNoList = new ArrayList<String>();
                // Groups srcentryid values under their srcbillid string, e.g. two entries with
                // srcbillid "100" give {"100": [first srcentryid, second srcentryid]}.
                Map<String,List<Object>> quoteBillMap=new HashMap<String,List<Object>>();
                List<Object> quoteBillIdList=new ArrayList<Object>();
                for (DynamicObject compareBill : compareBillObs) {
                    //询价单单号
                    String inquiryBillNo = compareBill.getString("inquiryno");
                    // Each inquiry number is kept once across all bills, and blank numbers are
                    // skipped.
                    if(!inquiryBillNoList.contains(inquiryBillNo)&&StringUtils.isNotBlank(inquiryBillNo)) {
                        inquiryBillNoList.add(inquiryBillNo);
                    }
                    //来源单据id
                    DynamicObjectCollection entryCols = compareBill.getDynamicObjectCollection("materialentry");
                    List<Object> entryIdList=null;
                    for (DynamicObject entryCol : entryCols) {
                        String srcBillId = entryCol.getString("srcbillid");
                        if(!quoteBillIdList.contains(srcBillId)&&StringUtils.isNotBlank(srcBillId)) {
                            // A non-blank srcbillid must be numeric, since Long.valueOf throws
                            // NumberFormatException otherwise.
                            quoteBillIdList.add(Long.valueOf(srcBillId));
                        }
                        String srcentryid = entryCol.getString("srcentryid");
                        // The grouping runs for every entry, including those whose srcbillid was
                        // blank.
                        entryIdList=quoteBillMap.get(srcBillId);
                        if(entryIdList!=null) {
                            entryIdList.add(srcentryid);
                        }else {
                            entryIdList=new ArrayList<Object>();
                            entryIdList.add(srcentryid);
                            quoteBillMap.put(srcBillId, entryIdList);
                        }
                    }
                    // Emptied after each bill, so the list only holds ids from the current bill's
                    // entries.
                    quoteBillIdList.clear();
                }
                // When no bill has an inquiry number, nothing is reloaded, saved or synced.
                if (inquiryBillNoList.size() > 0) {
                    //更新报价单的状态
                    DynamicObject[] souQuoteObjs = InquiryUtil.getQuoteBillByInquiryBillNo(inquiryBillNoList);
                    updateQuoteBill(souQuoteObjs);
                    //更新询价单的状态
                    DynamicObject[] souInquiryObjs = InquiryUtil.getInquiryBillByBillNo(inquiryBillNoList);
                    updateInquiry(souInquiryObjs);
                    // The pm-apply sync runs only when no EAS config exists and a CQ SCM config
                    // does; "A" is passed through unchanged.
                    if (!ApiConfigUtil.hasEASConfig()&&ApiConfigUtil.hasCQScmConfig()) {
                        PmApplyStatusUpdateFactory pmApplyStatusUpdateFactory = new CompareFactory();
                        PmApplyStatusUpdate pmApplyStatusUpdate = pmApplyStatusUpdateFactory.create("sou_compare",
                                e.getOperationKey(), "A", e.getDataEntities());
                        pmApplyStatusUpdate.execute();
                    }
                }
                break;
            }
        }
    }
   
    
    /**
     * 反审核后  报价单的状态回转为已开标
     *
     * @param souQuoteBillObjs 报价单s
     */
    private void updateQuoteBill(DynamicObject[] souQuoteBillObjs){
        // An empty array skips the save, while a null array throws NullPointerException at the
        // length check.
        if(souQuoteBillObjs.length > 0){
            for (DynamicObject souQuoteBill : souQuoteBillObjs) {
                DynamicObjectCollection entryCols = souQuoteBill.getDynamicObjectCollection("materialentry");
                souQuoteBill.set("bizstatus",SupInquiryStatusEnum.OPENEDTHEBID.getVal());//已开标
                for (DynamicObject entryCol : entryCols) {
                    // Each entry loses its result and tax rate reference and its confirmed tax
                    // rate, note, quantity and prices: numbers go to 0, the note to "" and the
                    // rest to null.
                    entryCol.set("result",null);
                    entryCol.set("cfmqty",0);
                    entryCol.set("cfmprice",0);
                    entryCol.set("cfmtaxprice",0);
                    entryCol.set("cfmnote","");
                    entryCol.set("cfmtaxrateid",null);
                    entryCol.set("cfmtaxrate",null);
                }
            }
            // One save writes all quotes after every one has been changed.
            SaveServiceHelper.save(souQuoteBillObjs);
        }
    }

    /**
     * 询价单状态回转为已开标
     *
     * @param souInquiryObjs 询价单s
     */
    private void updateInquiry(DynamicObject[] souInquiryObjs){
        // Each inquiry gets the opened-bid status and a null audit value before its supplier rows
        // are checked.
        for (DynamicObject souInquiry : souInquiryObjs) {
            souInquiry.set("bizstatus",BizStatusEnum.OPENEDTHEBID.getVal());//已开标
            souInquiry.set("audit",null);
            // 获取轮次
            List<String> billNoList = new ArrayList<>(1);
            billNoList.add(souInquiry.getString("billno"));
            // Runs one quote query per inquiry to learn each supplier's current round.
            DynamicObject[] quoBills = InquiryUtil.getQuoteBillByInquiryBillNo(billNoList);
            // Capacity is sized from the quote count, e.g. 3 quotes give (int)(3 / 0.75) = 4.
            Map<String, String> supplierQuoTurnsMap = new HashMap<>((int) (quoBills.length / 0.75));
            for (DynamicObject quoBill : quoBills) {
                String quoTurns = quoBill.getString("turns");
                // When a supplier has several quotes, the one read last sets its round; a null
                // turns value is stored as the text "null".
                supplierQuoTurnsMap.put(quoBill.getString("supplier.id"), String.valueOf(quoTurns));
            }
            // 回转供应商状态
            DynamicObjectCollection quoteSupEntryCols = souInquiry.getDynamicObjectCollection("entryentity");
            for (DynamicObject quoteSupEntry: quoteSupEntryCols) {
                String supentrystatus = quoteSupEntry.getString("supentrystatus");
                String supplierId = quoteSupEntry.getString("supplier.id");
                // A row goes back to opened-bid only when its status is adopted, not adopted or
                // partly adopted and its entryturns equals the supplier's quote round. For
                // example, with quote turns "2", a row in round "2" is reset and a row in round
                // "1" keeps its status.
                if(!SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(supentrystatus)
                        && (SupInquiryStatusEnum.HAVEADOPTED.getVal().equals(supentrystatus)
                        || SupInquiryStatusEnum.NOTADOPTED.getVal().equals(supentrystatus)
                        || SupInquiryStatusEnum.PARTICALADOPTION.getVal().equals(supentrystatus))
                        && StringUtils.equals(quoteSupEntry.getString("entryturns"), supplierQuoTurnsMap.get(supplierId))){
                    // 供应商状态非未报价，且为供应商当前轮次
                    quoteSupEntry.set("supentrystatus", SupInquiryStatusEnum.OPENEDTHEBID.getVal());// 已开标 (只针对该供应商)
                }
            }

        }
        // All inquiries are saved in one call, after every one has been changed.
        SaveServiceHelper.save(souInquiryObjs);
    }

    /**
     * 根据报价单id获取多个报价单对象
     *
     * @param billIdList 报价单id
     * @return 报价单信息
     */
    private DynamicObject[] getSouQuoteBillByBillId(List<Object> billIdList){
        // Builds the filter {"id": {"in": [ids]}} and loads sou_quote with its header fields plus
        // its materialentry fields.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in",  billIdList.toArray(new Object[0]));
        params.put("id", idMap);
        String selectFields = DynamicObjectUtil.getSelectfields("sou_quote",false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_quote", "materialentry",false);
        return ORMUtil.load("sou_quote", selectFields, params);
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // SouCompareValidator is added for this operation.
        e.addValidator(new SouCompareValidator());
    }
}
