/*
 * Upgrade service that recomputes the valid-quote-supplier count (fvalidnum) on comparison bill
 * entries. All comparison bill ids are read and processed in pages of 200. For each page, the
 * service loads the bills, their inquiry material entries and the qualifying quote entries. For
 * each inquiry entry it counts the matching quote entries, then writes that count to each
 * comparison entry whose srcentryid is one of those quote entry ids. Each page is written with one
 * batch SQL update, and progress text is collected in a StringBuilder that becomes the upgrade log
 * or the error.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 比价单分录[有效报价供应商数量]字段升级插件。
 */
public class SouInvalidNumUpgradePlugin implements IUpgradeService {

    private static Log logger = LogFactory.getLog(SouInvalidNumUpgradePlugin.class);

    /**
     * 运行更新sql前调用
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // "warning" is set as the result level before any work runs.
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始比价单的有效报价供应商数量升级",
                    "SouInvalidNumUpgradePlugin_2", "scm-sou-opplugin"));
            boolean upgradeResult = upgrade(pProcessInfo, dbKey);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // The log is the process text collected by upgrade, followed by the completion
            // message.
            result.setLog(pProcessInfo
                    .append(ResManager.loadKDString("旧数据升级执行完毕。", "SouMultiCurrUpgradePlugin_2", "scm-sou-opplugin"))
                    .toString());
            return result;
        } catch (final Exception e) {
            // On any exception, the error info is the process text gathered so far plus the
            // exception message; it is logged and rethrown as KDBizException so that the upgrade
            // step fails.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo =
                    ResManager.loadKDString("旧数据升级执行异常。", "SouMultiCurrUpgradePlugin_3", "scm-sou-opplugin");
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    public boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
        // Number of comparison bills loaded and updated per page.
        int pageSize = 200;
        // All sou_compare primary keys are fetched with no filter and no practical limit.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("sou_compare", new QFilter[] {}, "id", Integer.MAX_VALUE);
        pProcessInfo.append(ResManager.loadKDString("获取总数据量", "SouMultiCurrUpgradePlugin_4", "scm-sou-opplugin"))
                .append(idList.size()).append("\n");
        List<Object> subIdList;
        int count = idList.size();
        // The page count is rounded up: for example, 450 ids give 450/200 = 2, and because 450 %
        // 200 = 50, the total becomes 3 pages covering 0–200, 200–400 and 400–450.
        int totalPages = count / pageSize;
        if (count % pageSize != 0) {
            totalPages = totalPages + 1;
        }
        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
            // On the last page, the upper bound is clipped to the list size so that subList stays
            // in range.
            if (((pageIndex + 1) * pageSize) > idList.size()) {
                subIdList = idList.subList(pageIndex * pageSize, idList.size());
            } else {
                subIdList = idList.subList(pageIndex * pageSize, (pageIndex + 1) * pageSize);
            }
            if (subIdList.size() <= 0) {
                continue;
            }
            DynamicObject[] compareBills = BusinessDataServiceHelper.load("sou_compare",
                    "id,billno,inquiryno,materialentry.srcbillid,materialentry.srcentryid",
                    new QFilter[] {new QFilter("id", "in", subIdList)});
            // Gathers the distinct non-empty inquiry numbers of the page so that inquiries and
            // quotes can each be queried once per page.
            Set<String> inquiryNoSet = new HashSet<>(compareBills.length);
            for (DynamicObject compareBill : compareBills) {
                String inquiryNo = compareBill.getString("inquiryno");
                if (inquiryNo == null || "".equals(inquiryNo)) {
                    continue;
                }
                inquiryNoSet.add(inquiryNo);
            }
            // Because entry fields are selected, the query returns one flat row per inquiry
            // material entry, and each row carries the header id and billno.
            DynamicObjectCollection inquiryCollections =
                    QueryServiceHelper.query("sou_inquiry",
                            "id, billno, materialentry.id, materialentry.srcbillid, materialentry.srcentryid",
                            new QFilter[] {new QFilter("billno", "in", inquiryNoSet)});
            // Only quote entries with entry status "A", a price above zero and an audited bill are
            // returned, one row per entry, so each row counts as one valid quote.
            DynamicObjectCollection quoteCollections =
                    QueryServiceHelper.query("quo_quote",
                            "id, billno, inquiryno, materialentry.id, materialentry.srcbillid, materialentry.srcentryid",
                            new QFilter[] {
                                    new QFilter("inquiryno", "in", inquiryNoSet)
                                            .and("materialentry.entrystatus", "=", "A")
                                            .and("materialentry.price", ">", BigDecimal.ZERO)
                                            .and("billstatus", "=", BillStatusEnum.AUDIT.getVal())},
                            "materialentry.seq asc");
            // Maps a comparison entry id to its new count for the whole page; the capacity assumes
            // about 20 entries per bill.
            Map<Long, Integer> validNumByEntryId = new HashMap<>(compareBills.length * 20);
            for (DynamicObject compareBill : compareBills) {
                String billNo = compareBill.getString("billno");
                String inquiryNo = compareBill.getString("inquiryno");
                if (inquiryNo == null || "".equals(inquiryNo)) {
                    pProcessInfo.append(billNo).append(ResManager.loadKDString("该比价单的询价单号为空。",
                            "SouInvalidNumUpgradePlugin_0", "scm-sou-opplugin")).append("\n");
                    continue;
                }
                pProcessInfo.append("-------start compareBillNo:").append(billNo).append("\n");
                DynamicObjectCollection compareMaterialEntry = compareBill.getDynamicObjectCollection("materialentry");
                // The page-wide query results are narrowed in memory to the rows belonging to this
                // comparison bill's inquiry number.
                List<DynamicObject> inquiryCollection =
                        inquiryCollections.stream().filter(obj -> inquiryNo.equals(obj.getString("billno")))
                                .collect(Collectors.toList());
                List<DynamicObject> quoteCollection =
                        quoteCollections.stream().filter(obj -> inquiryNo.equals(obj.getString("inquiryno")))
                                .collect(Collectors.toList());
                // Empty sets are only logged and processing continues; with no inquiry rows the
                // map stays empty, and every comparison row then logs "not found".
                if (inquiryCollection.isEmpty()) {
                    pProcessInfo.append("inquiryCollection is empty, inquiryno:").append(inquiryNo).append("\n");
                }
                if (quoteCollection.isEmpty()) {
                    pProcessInfo.append("quoteCollection is empty, inquiryno:").append(inquiryNo).append("\n");
                }
                if (compareMaterialEntry.isEmpty()) {
                    pProcessInfo.append("compareMaterialEntry is empty, billNo:").append(billNo).append("\n");
                }
                // Keyed by quote entry id as a string, each value is the valid count of the
                // inquiry entry that the quote entry matched.
                Map<String, Integer> quoteEntryIdMap = new HashMap<>(quoteCollection.size());
                for (DynamicObject inquiryEntryRow : inquiryCollection) {
                    String inquiryId = inquiryEntryRow.getString("id");
                    String inquiryEntryId = inquiryEntryRow.getString("materialentry.id");
                    String inquiryEntrySrcbillid = inquiryEntryRow.getString("materialentry.srcbillid");
                    String inquiryEntrySrcentryid = inquiryEntryRow.getString("materialentry.srcentryid");
                    int validNum = 0;
                    List<String> quotebillSrcbillids = new ArrayList<>(quoteCollection.size());
                    List<String> quotebillSrcentryids = new ArrayList<>(quoteCollection.size());
                    List<String> quoteEntryIdList = new ArrayList<>(quoteCollection.size());
                    for (DynamicObject quoteEntryRow : quoteCollection) {
                        String quotebillSrcbillid = quoteEntryRow.getString("materialentry.srcbillid");
                        String quotebillSrcentryid = quoteEntryRow.getString("materialentry.srcentryid");
                        quotebillSrcbillids.add(quotebillSrcbillid);
                        quotebillSrcentryids.add(quotebillSrcentryid);
                        // Because && binds tighter than ||, a quote entry matches in either of two
                        // cases: it was sourced from this inquiry bill and entry, or both source
                        // ids of the inquiry entry are non-null and equal the quote's source ids.
                        // Example: inquiry 10, entry 11, quoted by three suppliers with source ids
                        // 10/11, gives validNum 3.
                        if (inquiryId.equals(quotebillSrcbillid) && inquiryEntryId.equals(quotebillSrcentryid)
                                || ((inquiryEntrySrcbillid != null && inquiryEntrySrcentryid != null)
                                        && inquiryEntrySrcbillid.equals(quotebillSrcbillid)
                                        && inquiryEntrySrcentryid.equals(quotebillSrcentryid))) {
                            validNum = validNum + 1;
                            quoteEntryIdList.add(quoteEntryRow.getString("materialentry.id"));
                        }
                    }
                    // When nothing matches, the inquiry ids and all quote source ids are logged to
                    // help trace the mismatch.
                    if (validNum == 0) {
                        pProcessInfo.append("inquiry no valid quote:").append("inquiryId:").append(inquiryId)
                                .append("inquiryEntryId:").append(inquiryEntryId).append("billno:").append(inquiryNo)
                                .append("quotebillSrcbillids:").append(quotebillSrcbillids)
                                .append("quotebillSrcentryids:").append(quotebillSrcentryids).append("\n");
                    }
                    // Each matching quote entry id is mapped to the count; if a quote entry
                    // matches more than one inquiry entry, the later inquiry entry's count
                    // overwrites the earlier one.
                    for (String quoteEntryId : quoteEntryIdList) {
                        quoteEntryIdMap.put(quoteEntryId, validNum);
                    }
                }
                for (DynamicObject compareMaterialRow : compareMaterialEntry) {
                    // The comparison entry's srcentryid is looked up as a quote entry id, compared
                    // as a string.
                    String compareEntrySrcentryid = compareMaterialRow.getString("srcentryid");
                    if (quoteEntryIdMap.containsKey(compareEntrySrcentryid)) {
                        int newData = quoteEntryIdMap.get(compareEntrySrcentryid);
                        Long entryId = compareMaterialRow.getLong("id");
                        // Entries whose source is not in the map get no update, so their fvalidnum
                        // stays unchanged.
                        validNumByEntryId.put(entryId, newData);
                        pProcessInfo.append("prepare to update,parms:").append(newData).append(",").append(entryId)
                                .append("\n");
                    } else {
                        pProcessInfo.append("quote entryid not found,compareEntrySrcentryid:")
                                .append(compareEntrySrcentryid).append("quoteEntryIdMap:").append(quoteEntryIdMap)
                                .append("\n");
                    }
                }
                pProcessInfo.append("-------finish compareBillNo:").append(billNo).append("\n");
            }
            // Updates run against the database route given by the dbKey the upgrade framework
            // passes in.
            DBRoute dbRoute = new DBRoute(dbKey);
            List<Object[]> params = new ArrayList<>(validNumByEntryId.size());
            for (Map.Entry<Long, Integer> entry : validNumByEntryId.entrySet()) {
                // The parameter order follows the SQL placeholders: the count for fvalidnum first,
                // then the entry id for fentryId.
                Object[] param = new Object[2];
                param[0] = entry.getValue();
                param[1] = entry.getKey();
                params.add(param);
            }
            // A page with no matched entries issues no SQL.
            if (params.isEmpty()) {
                // 本页无需更新，继续处理下一页
                continue;
            }
            updateData(dbRoute, params);
        }
        return true;
    }

    private void updateData(DBRoute dbRoute, List<Object[]> params) {
        // One batch statement per page sets fvalidnum on each comparison entry row identified by
        // fentryId.
        DB.executeBatch(dbRoute, "update T_PUR_COMPARENTRY set fvalidnum = ? where fentryId = ?", params);
    }

}
