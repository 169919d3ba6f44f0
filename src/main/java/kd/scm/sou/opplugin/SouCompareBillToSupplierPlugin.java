/*
 * Before the operation's transaction, sends the rows of each compare bill to the supplier-list
 * service through ApiUtil.souCompareUpdateSupp, then marks the rows the service accepted and saves
 * the bills. beforeExecuteOperationTransaction indexes every row by id and stops early when all
 * rows are already marked. getBillMultParam and getMultParam then split each bill into one request
 * per quote currency. setHeadParam fills each request's header, and wrapEntry fills its rows,
 * matching each row to its source quote entry via querySrcBillInfo and getSrcBillEntry. sendData
 * makes one call per request and uses the shared id-to-row map to mark rows or collect errors.
 */
package kd.scm.sou.opplugin;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.sou.opplugin.validator.SouCompareBillToSupplierValidator;

/**
 * 生成供货清单
 */
public class SouCompareBillToSupplierPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the row and header fields read later: wrapEntry and setHeadParam build the request
        // from them, the loop below reads isUpdateASInfo, and getMultParam groups rows by
        // quotecurr.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("materialentry.seq");
        fieldKeys.add("materialentry.qty");
        fieldKeys.add("materialentry.taxamount");
        fieldKeys.add("materialentry.taxrate");
        fieldKeys.add("materialentry.srcbillid");
        fieldKeys.add("materialentry.srcentryid");
        fieldKeys.add("materialentry.material");
        fieldKeys.add("materialentry.material.number");
        fieldKeys.add("materialentry.unit");
        fieldKeys.add("materialentry.isUpdateASInfo");
        fieldKeys.add("materialentry.supplier");
        fieldKeys.add("materialentry.price");
        fieldKeys.add("materialentry.taxprice");
        fieldKeys.add("materialentry.minorderqty");
        fieldKeys.add("materialentry.purleadday");
        fieldKeys.add("materialentry.quotecurr");
        fieldKeys.add("org");
        fieldKeys.add("paycond");
        fieldKeys.add("curr");
        fieldKeys.add("loccurr");
        fieldKeys.add("person");
        fieldKeys.add("taxtype");
        fieldKeys.add("settletype");
        fieldKeys.add("billno");
        fieldKeys.add("datefrom");
        fieldKeys.add("dateto");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SouCompareBillToSupplierValidator());
    }

    /**
     * The operation is cancelled when every compare row of every bill already has isUpdateASInfo
     * set. The same happens when the bills have no rows at all, because allSentToSupplier starts as
     * true.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        String entityType = null;
        // 非空判断
        if (objs.length == 0) {
            return;
        }

        // 获取单据类型ID
        entityType = objs[0].getDataEntityType().getName();

        // 当前比价单
        DynamicObject obj = null;

        // 比价单，明细
        DynamicObjectCollection entrys = null;

        DynamicObject entry = null;

        int len = 0;

        // map，用于下边循环处理需要赋值数据使用
        Map<String, DynamicObject> idEntryMap = new HashMap<>();

        // 中间变量，是否全部生成供货清单
        boolean allSentToSupplier = true;

        // 循环比价单明细，放入map,
        for (int i = 0; i < objs.length; i++) {
            obj = objs[i];
            entrys = obj.getDynamicObjectCollection("materialentry");
            len = entrys.size();
            for (int j = 0; j < len; j++) {
                entry = entrys.get(j);
                // The key is the row id as a string, the same form wrapEntry uses for row keys, so
                // sendData can find a row from a response key.
                idEntryMap.put(String.valueOf(entry.getLong("id")), entry);
                // One unmarked row in any bill is enough to go on. Marked rows are not filtered
                // out later: getMultParam sends every row that has a quote currency.
                if (!entry.getBoolean("isUpdateASInfo")) {
                    allSentToSupplier = false;
                }
            }
        }
        if (allSentToSupplier) {
            e.setCancelMessage(ResManager.loadKDString("已生成供货清单，不允许多次生成。", "SouCompareBillToSupplierPlugin_0", "scm-sou-opplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // 对一张比价单多币种优化
        List<Map<String, Map<String, Object>>> billInfoMapList = getBillMultParam(objs);
        Map<String, Object> param = null;
        Map<String, Map<String, Object>> billInfoMap = null;
        for (int i = 0, size = billInfoMapList.size(); i < size; i++) {
            billInfoMap = billInfoMapList.get(i);
            if (billInfoMap.size() > 0) {
                param = new HashMap<>();
                param.put("data", billInfoMap);
                // Each call can cancel the operation, but later calls still run. Each failing call
                // overwrites the cancel message, so only the last failure's text is shown.
                sendData(param, entityType, e, idEntryMap);
            }
        }
        // The save runs even after sendData cancelled the operation, so rows already marked as
        // successful are kept. The header curr is the bill's own again, as getMultParam restores
        // it.
        if (billInfoMapList.size() > 0) {
            // 重新保存交易变更
            SaveServiceHelper.save(objs);
        }

    }

    /**
     * @param param       参数
     * @param entityType  单据类型
     * @param e           当前操作事件
     * @param idEntryMap 比价明细数据包
     */
    private void sendData(Map<String, Object> param, String entityType, BeforeOperationArgs e, Map<String, DynamicObject> idEntryMap) {
        // The caller always puts "data" first, so this return only guards other callers.
        if (param.isEmpty()) {
            return;
        }

        // These three keys go into the request next to the per-bill "data" package.
        param.put("billtype", entityType);
        param.put("action", "toOrder");
        param.put("code", "200");
        // 只处理比价单逻辑
        if (entityType.equals("sou_compare")) {
            // An empty reply counts as a failure and leads to the "return data abnormal" cancel
            // below.
            String msg = ApiUtil.souCompareUpdateSupp(param);
            if (!msg.isEmpty()) {
                // The reply is read as a map from row id string to an object holding "status" and,
                // on failure, "error".
                Map<String, Object> map = (Map<String, Object>) JacksonJsonUtil.fromJson(msg, Map.class);
                boolean isSuccess = true;
                StringBuilder errorStr = new StringBuilder();
                for (Map.Entry<String, Object> entry : map.entrySet()) {

                    Map<String, Object> msgmap = (Map<String, Object>) entry.getValue();
                    // Status is compared as text, so both a numeric 200 and the string "200" count
                    // as success.
                    String status = msgmap.get("status").toString();
                    if ("200".equals(status)) {
                        DynamicObject compareEntry = idEntryMap.get(entry.getKey());
                        // The mark is persisted by the save in the caller, and it lets a later run
                        // see the row as already sent. Ids not in idEntryMap are ignored.
                        if (compareEntry != null) compareEntry.set("isUpdateASInfo", "1");
                    } else {
                        isSuccess = false;
                        DynamicObject compareEntry = idEntryMap.get(entry.getKey());
                        if (null != msgmap.get("error")) {
                            if (null != compareEntry) {
                                // The message starts with the row's seq. For example, row seq 3
                                // with error "x" gives the third row's text followed by "x".
                                errorStr.append(MessageFormat.format(ResManager.loadKDString("第{0}行{1}", "SouCompareBillToSupplierPlugin_1", "scm-sou-opplugin", new Object[0]), compareEntry.getInt("seq"),
                                        msgmap.get("error").toString())).append('\n');
                            } else {
                                errorStr.append(msgmap.get("error")).append('\n');
                            }
                        }
                    }
                }
                // A failed status without any error text still cancels, using the generic failure
                // message.
                if (!isSuccess) {
                    if (errorStr.length() > 0) {
                        e.setCancelMessage(errorStr.toString());
                    } else {
                        e.setCancelMessage(ResManager.loadKDString("生成失败，请联系管理员。", "SouCompareBillToSupplierPlugin_2", "scm-sou-opplugin", new Object[0]));
                    }
                    e.setCancel(true);
                }
            } else {
                e.setCancelMessage(ResManager.loadKDString("返回数据异常", "SouCompareBillToSupplierPlugin_3", "scm-sou-opplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    /**
     * 获取比价单单据数据
     *
     * @param objs 比价单数据包
     */
    protected Map<String, Map<String, Object>> getBillParam(DynamicObject[] objs) {
        // The capacity is sized so the map need not grow. For example, 3 bills give (int)(3 /
        // 0.75) = 4.
        Map<String, Map<String, Object>> billMap = new HashMap<String, Map<String, Object>>((int) (objs.length / 0.75));
        Map<String, Object> detailMap = new HashMap<>();

        String billIdStr;
        for (DynamicObject obj : objs) {
            // Builds one package per bill, with all its rows under one header.
            detailMap = getParam(obj);
            // 单据ID字符串
            billIdStr = String.valueOf(obj.getPkValue());
            // {比价单单据ID: {请求参数数据包}}
            billMap.put(billIdStr, detailMap);
        }
        return billMap;
    }

    /**
     * 获取比价单单据数据
     *
     * @param objs 比价单数据包
     */
    protected List<Map<String, Map<String, Object>>> getBillMultParam(DynamicObject[] objs) {
        // Each map holds one bill id with one currency package. A bill with rows in n quote
        // currencies therefore gives n maps.
        List<Map<String, Map<String, Object>>> billMapList = new ArrayList<>();
        List<Map<String, Object>> detailMapList = new ArrayList<>(objs.length);

        String billIdStr;
        Map<String, Object> info;
        Map<String, Map<String, Object>> billMap;
        for (DynamicObject obj : objs) {
            // getMultParam returns an empty list, not null, when a bill has no row with a quote
            // currency, so that bill adds nothing.
            detailMapList = getMultParam(obj);
            // 单据ID字符串
            billIdStr = String.valueOf(obj.getPkValue());
            // 多币种的数据
            if (detailMapList != null) {
                for (int i = 0, size = detailMapList.size(); i < size; i++) {
                    info = detailMapList.get(i);
                    billMap = new HashMap<>();
                    billMap.put(billIdStr, info);
                    billMapList.add(billMap);
                }
            }
        }
        return billMapList;
    }

    /**
     * 参数数据包，一对一
     *
     * @param bill 比价单
     */
    protected Map<String, Object> getParam(DynamicObject bill) {
        Map<String, Object> paramMap = new HashMap<>();
        DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("materialentry");
        String entryEntity = "materialentry";
        // 获得报价单
        DynamicObject[] srcBillObjs = querySrcBillInfo(entryCols, entryEntity);
        if (srcBillObjs.length == 0) {
        }
        // 设置比价单信息
        setHeadParam(paramMap, bill);
        paramMap.put("entry", wrapEntry(entryCols, srcBillObjs, bill));
        return paramMap;
    }

    /**
     * 获取比价单数据包，一对多
     *
     * @param bill 比价单
     */
    protected List<Map<String, Object>> getMultParam(DynamicObject bill) {
        List<Map<String, Object>> paramMapList = new ArrayList<>();

        DynamicObjectCollection entryCols = bill.getDynamicObjectCollection("materialentry");
        String entryEntity = "materialentry";
        // Source quotes are queried once per bill, and every currency group of that bill shares
        // them.
        DynamicObject[] srcBillObjs = querySrcBillInfo(entryCols, entryEntity);

        // 记录每个币种的所有明细行
        Map<Long, List<DynamicObject>> currEntryMap = new HashMap<>();
        List<DynamicObject> currEntries = null;
        Long quotecurrId = null;
        for (DynamicObject entry : entryCols) {
            quotecurrId = entry.getLong("quotecurr_id");
            // Rows with no quote currency (null or 0) fall into no group, so they are never sent
            // or marked.
            if (quotecurrId == null || quotecurrId == 0) {
                continue;
            }
            // The groups sit in a HashMap, so the order of the per-currency requests is not
            // defined.
            currEntries = currEntryMap.get(entry.getLong("quotecurr_id"));
            if (currEntries != null) {
                currEntries.add(entry);
            } else {
                currEntries = new ArrayList<DynamicObject>();
                currEntries.add(entry);
                currEntryMap.put(entry.getLong("quotecurr_id"), currEntries);
            }
        }
        if (currEntryMap.size() > 0) {
            // The bill's own currency is kept so it can be put back after the per-group
            // overwrites.
            DynamicObject billCurr = bill.getDynamicObject("curr");
            Set<Map.Entry<Long, List<DynamicObject>>> entries = currEntryMap.entrySet();
            Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = entries.iterator();
            Map<String, Object> paramMap = null;
            while (iterator.hasNext()) {
                paramMap = new HashMap<>();
                // 获取每个币种的明细，设置其比价单币种，生成供货清单
                Map.Entry<Long, List<DynamicObject>> next = iterator.next();
                if (next.getValue() == null || next.getValue().size() <= 0) {
                    continue;
                }
                // This overwrites the bill's curr in memory, so setHeadParam sends the group's
                // quote currency as settlecurr. The bill's own curr is set back after the loop.
                bill.set("curr", next.getValue().get(0).getDynamicObject("quotecurr"));
                setHeadParam(paramMap, bill);
                Map<String, Object> entryParamMap = wrapEntry(next.getValue(), srcBillObjs, bill);
                paramMap.put("entry", entryParamMap);
                paramMapList.add(paramMap);
            }
            bill.set("curr", billCurr);
        }
        return paramMapList;
    }

    /**
     * 封装比价单明细数据包
     *
     * @param entryCols   比价单明细数据包
     * @param srcBillObjs 报价单数据
     * @param bill        比价单
     */
    protected Map<String, Object> wrapEntry(List<DynamicObject> entryCols, DynamicObject[] srcBillObjs, DynamicObject bill) {
        // 定义明细包
        Map<String, Object> entryMap;

        // 明细行序号
        int index = 1;
        // 单据明细最终数据包
        Map<String, Object> entryParamMap = new HashMap<>(entryCols.size());

        // 源单(报价单)
        String srcBillId;
        // 源单(报价单)明细
        String srcBillEntryId;
        DynamicObject supplier;
        String entryIdStr;
        // 比较明细
        for (DynamicObject entryCol : entryCols) {
            // 比价单单据明细ID字符串
            entryIdStr = String.valueOf(entryCol.getPkValue());
            // Each row's map is stored under the row's primary key string, the key sendData
            // expects in the reply.
            entryMap = new HashMap<>();
            // 比价单单据明细源单明细ID
            srcBillEntryId = entryCol.getString("srcentryid");
            // 比价单单据明细源单ID
            srcBillId = entryCol.getString("srcbillid");

            // 供应商
            supplier = entryCol.getDynamicObject("supplier");
            // Supplier, like the other reference fields, is sent as its number, with "" when it is
            // empty.
            entryMap.put("supplier", supplier == null ? "" : supplier.getString("number"));
            // 确认数量
            entryMap.put("confirmqty", entryCol.get("qty"));
            // 订货单位
            entryMap.put("unit", entryCol.getDynamicObject("unit").getString("number"));
            // 物料
            entryMap.put("material", entryCol.getDynamicObject("material").getString("number"));
            // 单价
            entryMap.put("price", entryCol.get("price"));
            // 确认含税单价
            entryMap.put("confirmtaxprice", entryCol.get("taxprice"));
            // 税率
            entryMap.put("taxrate", entryCol.get("taxrate"));
            // 行号
            entryMap.put("seq", String.valueOf(index));

            // 比价单编号
            entryMap.put("number", bill.getString("billno"));
            // 生效时间
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            if (null != bill.getDate("datefrom")) {
                entryMap.put("datefrom", formatter.format(bill.getDate("datefrom")));
            } else {
                entryMap.put("datefrom", "");
            }
            // 失效时间
            if (null != bill.getDate("dateto")) {
                entryMap.put("dateto", formatter.format(bill.getDate("dateto")));
            } else {
                entryMap.put("dateto", "");
            }

            // index is increased before the source check, so a dropped row leaves a gap. For
            // example, rows A, B (no source) and C are sent as "1" and "3".
            index++;

            DynamicObject srcObjEntry = getSrcBillEntry(srcBillObjs, srcBillId, srcBillEntryId);
            if (null == srcObjEntry) {
                // A row whose source quote entry is not found is left out of the package, so it is
                // not sent and cannot be marked.
                continue;
            }
            // 报价单明细的来源字段值
            String srcBid = srcObjEntry.getString("srcbillid");
            String srcBeid = srcObjEntry.getString("srcentryid");
            entryMap.put("srcbillid", srcBid);
            entryMap.put("srcbillentryid", srcBeid);

            // 最小订货量
            entryMap.put("minorderqty", entryCol.get("minorderqty"));
            // 交货期
            entryMap.put("purleadday", entryCol.get("purleadday"));
            // map存放当前单据明细
            entryParamMap.put(entryIdStr, entryMap);

        }
        return entryParamMap;
    }

    /**
     * 设置比价单头字段值 paramMap中设置
     *
     * @param headMap 最终参数包
     * @param bill    比价单
     */
    protected void setHeadParam(Map<String, Object> headMap, DynamicObject bill) {
        // 采购组织
        DynamicObject org = bill.getDynamicObject("org");
        // Each reference field is sent as its number, or "" when it is empty. taxtype is sent as
        // its raw string.
        headMap.put("purorg", org == null ? "" : org.getString("number"));
        // 结算币种
        DynamicObject curr = bill.getDynamicObject("curr");
        headMap.put("settlecurr", curr == null ? "" : curr.getString("number"));
        // 本位币
        DynamicObject loccurr = bill.getDynamicObject("loccurr");
        headMap.put("localcurr", loccurr == null ? "" : loccurr.getString("number"));
        // 付款条件
        DynamicObject payCond = bill.getDynamicObject("paycond");
        headMap.put("paycond", payCond == null ? "" : payCond.getString("number"));
        // 采购员
        DynamicObject person = bill.getDynamicObject("person");
        headMap.put("purperson", person == null ? "" : person.getString("number"));
        // 税务类型
        String taxType = bill.getString("taxtype");
        headMap.put("taxtype", taxType);
        // 结算类型
        DynamicObject settleType = bill.getDynamicObject("settletype");
        headMap.put("settletype", settleType == null ? "" : settleType.getString("number"));
    }

    /**
     * 查找源单(报价单)
     *
     * @param entryCol    比价单明细
     * @param entryEntity 源单单据体标识
     * @return 单据数据包
     */
    protected DynamicObject[] querySrcBillInfo(DynamicObjectCollection entryCol, String entryEntity) {
        // Only quote ids and the source ids of quote entries are loaded. These are the fields
        // wrapEntry and getSrcBillEntry read.
        String selectFields = "id,billno,materialentry.id,materialentry.srcbillid,materialentry.srcentryid";
        Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String, Object>>();
        Map<String, Object> idMap = new HashMap<String, Object>();
        // 获取所有主数据的ID
        Set<Object> idList = getIdList(entryCol, entryEntity);
        // 设置查询id
        idMap.put("in", idList);
        // The filter selects quotes whose id is in the collected set. For example, rows from
        // quotes 11, 11 and 12 give the set {11, 12}.
        paramMap.put("id", idMap);

        // 查询源单(报价单)数据
        return ORMUtil.query("sou_quote", selectFields, paramMap);
    }

    /**
     * 获取查询来源报价单数据的id
     *
     * @param entryCol    比价单明细
     * @param entryEntity 比价单明细实体标识 materialentry
     */
    private Set<Object> getIdList(DynamicObjectCollection entryCol, String entryEntity) {
        Set<Object> idList = new HashSet<>();
        Object srcBillIdVal;
        Object srcEntryIdVal;
        Long srcBillId;

        for (DynamicObject entry : entryCol) {
            srcBillIdVal = null;
            srcEntryIdVal = null;
            srcBillIdVal = entry.get("srcbillid");
            srcEntryIdVal = entry.get("srcentryid");
            // A row counts only when both source ids are non-blank. Only the bill id is collected,
            // and the Set removes duplicates.
            if (srcEntryIdVal != null && !srcEntryIdVal.toString().trim().isEmpty() && srcBillIdVal != null && !srcBillIdVal.toString().trim().isEmpty()) {
                // A non-blank srcbillid has to be numeric text, or Long.valueOf throws
                // NumberFormatException.
                srcBillId = Long.valueOf(srcBillIdVal.toString());
                // id列表放入中间变量，该变量放入下边map中
                idList.add(srcBillId);
            }
        }

        return idList;
    }

    /**
     * 获取报价单单据明细
     *
     * @param srcBillObjs     报价单单据数据包
     * @param srcBillId       比价单单据明细来源ID
     * @param srcBillEntryId  比价单单据明细来源明细ID
     */
    private DynamicObject getSrcBillEntry(DynamicObject[] srcBillObjs, Object srcBillId, Object srcBillEntryId) {
        // 单据ID、单据明细ID
        String billId;
        String billEntryId;
        // 报价单单据明细数据包
        DynamicObjectCollection entryCols;
        // This is a linear scan over every quote and its entries, repeated once per compare row.
        for (DynamicObject srcBill : srcBillObjs) {
            // 获取当前源单(报价单)ID
            billId = String.valueOf(srcBill.getPkValue());
            // Both sides are compared as strings, so the string form of srcbillid must equal the
            // quote's primary key. A missing id matches nothing.
            if (billId.equals(srcBillId)) {
                // 获取当前源单(报价单)对应单据明细
                entryCols = srcBill.getDynamicObjectCollection("materialentry");
                for (DynamicObject entryCol : entryCols) {
                    // 获取当前源单(报价单)对应单据明细的单据明细ID
                    billEntryId = String.valueOf(entryCol.getPkValue());
                    // 对应，则返回源单(报价单)明细
                    if (billEntryId.equals(srcBillEntryId)) {
                        return entryCol;
                    }
                }

            }
        }
        return null;
    }

}
