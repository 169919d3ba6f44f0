/*
 * Fills the content of sou_notice bills converted from sou_inquiry bills. afterFieldMapping first
 * tries the inherited template path. Only when no default template applies does it render an HTML
 * table for each notice, querying each source inquiry's material entries and writing one table row
 * per entry. afterConvert runs later on the same notices. It copies the quote scope from the
 * inquiry's process log when the notice came through a process, and for scope "2" it drops
 * supplier entries that repeat a supplier already listed.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;

import org.apache.commons.lang.StringEscapeUtils;

public class SouInquiryToNoticePlugin extends SouToNoticePlugin {


    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityRows =
                entitySet.FindByEntityKey("sou_notice");
        // 如果setting里面设置过订货公告模版
        if (afterFieldMappByTemplate(e)) {
            return;
        }
        // Each notice gets its own table and bill-number text, so the builders are created inside
        // this loop and never shared between notices.
        for (ExtendedDataEntity entityRow : entityRows) {
            StringBuilder content = new StringBuilder();
            DynamicObject targetRow = entityRow.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) entityRow.getValue("ConvertSource");

            // Header row of eight localized column titles. The data cells appended later must keep
            // the same order: name, model, description, unit, quantity, inquiry date, end date,
            // note.
            content
                    .append("<table style='border:1px solid #A6C1E4; text-align:center; font-family:Arial; height:20px; font-size:15px; border-collapse:collapse;'>")
                    .append("<tr>")
                    .append(
                            "<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("物料名称", "SouInquiryToNoticePlugin_1",
                            "scm-sou-opplugin", new Object[0])).append("</th>").append(
                    "<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("规格型号", "SouInquiryToNoticePlugin_2",
                            "scm-sou-opplugin", new Object[0])).append("</th>").append(
                    "<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:300px'>")
                    .append(ResManager.loadKDString("详细描述", "SouInquiryToNoticePlugin_3",
                            "scm-sou-opplugin", new Object[0])).append("</th>").append(
                    "<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("计量单位", "SouInquiryToNoticePlugin_4",
                            "scm-sou-opplugin", new Object[0])).append("</th>").append(
                    "<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("订货数量", "SouInquiryToNoticePlugin_5",
                            "scm-sou-opplugin", new Object[0])).append("</th>").append(
                    "<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("询价日期", "SouInquiryToNoticePlugin_6",
                            "scm-sou-opplugin", new Object[0])).append("</th>").append(
                    "<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
                    .append(ResManager.loadKDString("报价截至日期", "SouInquiryToNoticePlugin_7",
                            "scm-sou-opplugin", new Object[0])).append("</th>").append(
                    "<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
                    .append(ResManager.loadKDString("备注", "SouInquiryToNoticePlugin_8",
                            "scm-sou-opplugin", new Object[0])).append("</th>");

            // billNo is the text written to srcbillno, and srcBillNos makes sure each source bill
            // number is added to it once, even when a bill has several material entries.
            StringBuilder billNo = new StringBuilder();
            Set<String> srcBillNos = new HashSet<>();
            for (DynamicObject row : srcRows) {
                long id = row.getLong("id");
                String selectFields =
                        "billno,materialentry.material,materialentry.material.number,materialentry.material.name,materialentry.material.modelnum,materialentry.materialdesc,materialentry.unit.name,materialentry.unit.precisionaccount,materialentry.unit.precision,materialentry.qty,materialentry.note,billdate,enddate,materialentry.materialnametext";
                // The query is flattened over materialentry, so one inquiry with three material
                // lines returns three rows, each repeating billno, billdate and enddate.
                DynamicObjectCollection inquiryDC = QueryServiceHelper
                        .query("sou_inquiry", selectFields, new QFilter[] {
                                new QFilter("id", "=",
                                        Long.valueOf(id)) });
                for (DynamicObject inquiryDO : inquiryDC) {
                    // Every text value is HTML-escaped before it goes into the table, so
                    // characters such as < or & in material data cannot break the markup.
                    String name = StringEscapeUtils
                            .escapeHtml(inquiryDO.getString("materialentry.material.name"));
                    String model = StringEscapeUtils
                            .escapeHtml(inquiryDO.getString("materialentry.material.modelnum"));
                    String desc = StringEscapeUtils
                            .escapeHtml(inquiryDO.getString("materialentry.materialdesc"));
                    String materialnametext = StringEscapeUtils.escapeHtml(
                            inquiryDO.getString("materialentry.materialnametext"));
                    // A non-blank free-text material name replaces the material master name. It
                    // was escaped above, so the replacement is escaped too.
                    if (!StringUtils.isBlank(materialnametext)) {
                        name = materialnametext;
                    }
                    int precisionaccount =
                            inquiryDO.getInt("materialentry.unit.precisionaccount");
                    RoundingMode rm;
                    // precisionaccount selects how the quantity is cut to the unit's precision: 1
                    // rounds half up, 2 floors, 3 takes the ceiling, and any other value falls
                    // back to half up. For qty 2.345 at precision 2 this gives 2.35, 2.34 and 2.35
                    // in that order.
                    switch (precisionaccount) {
                        case 1:// 四舍五入
                            rm = RoundingMode.HALF_UP;
                            break;
                        case 2:// 向下舍数
                            rm = RoundingMode.FLOOR;
                            break;
                        case 3:// 向上进数
                            rm = RoundingMode.CEILING;
                            break;
                        default:
                            rm = RoundingMode.HALF_UP;
                            break;
                    }
                    String unit = StringEscapeUtils
                            .escapeHtml(inquiryDO.getString("materialentry.unit.name"));
                    int newScale = inquiryDO.getInt("materialentry.unit.precision");
                    // The quantity is rebuilt from its string form and given exactly newScale
                    // decimals, so trailing zeros show. For example, 5 at precision 3 prints as
                    // 5.000.
                    String qty = String.valueOf(new BigDecimal(inquiryDO.getString("materialentry.qty"))
                            .setScale(newScale, rm));
                    // Dates are printed as yyyy-MM-dd, so any time part of billdate or enddate is
                    // not shown.
                    String billdate =
                            DateUtil.date2str(inquiryDO.getDate("billdate"), "yyyy-MM-dd");
                    String enddate =
                            DateUtil.date2str(inquiryDO.getDate("enddate"), "yyyy-MM-dd");
                    String note = StringEscapeUtils
                            .escapeHtml(inquiryDO.getString("materialentry.note"));

                    // The bill number is added only inside the entry loop, so an inquiry whose
                    // query returns no rows adds neither a table row nor its number.
                    if (srcBillNos.add(row.getString("billno"))) {
                        billNo.append(getSrcMainType().getDisplayName().getLocaleValue()).append('：')
                                .append(row.getString("billno"));
                    }

                    content.append("<tr>").append(
                            "<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(name)
                            .append("</td>").append(
                            "<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(model)
                            .append("</td>").append(
                            "<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(desc)
                            .append("</td>").append(
                            "<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(unit)
                            .append("</td>").append(
                            "<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(qty)
                            .append("</td>").append(
                            "<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(billdate).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
                            .append(enddate).append("</td>").append(
                            "<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(note)
                            .append("</td>");
                }

                // Content and srcbillno are set again after each source row, so the notice keeps
                // what has accumulated across all rows so far, closed by one table tag.
                targetRow.set("content", content.toString() + "</table>");
                targetRow
                        .set("srcbillno", billNo.toString());
            }

        }

    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject noticeDT = entity.getDataEntity();

            //如果单据是通过流程引入的，则根据流程分录的报价范围更新到公告的报价范围
            String id = String.valueOf(entity.getValue("SourceRowsGroupKey"));
            // The group key is taken as the inquiry id. When it is present, the notice's quote
            // scope is overwritten from that inquiry's process log.
            if (StringUtils.isNotBlank(id)) {
                //查询询价流程中的报价范围
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sou_inquiry",
                        "id,billno,supscope,entryentity.supplier,entrylog.entrylogscope",
                        new QFilter[]{new QFilter("id", "=", Long.parseLong(id))}, "entrylog.entrylogscope desc");

                // If no inquiry matches the id, or its log is empty, the scope mapped earlier
                // stays as it was.
                if (dynamicObjects.length > 0) {
                    DynamicObjectCollection entrylog =
                            dynamicObjects[0].getDynamicObjectCollection("entrylog");

                    //取流程分录最后一行的报价范围
                    if (entrylog != null && entrylog.size() > 0){
                        noticeDT.set("supscope",
                                entrylog.get(entrylog.size() - 1).getString("entrylogscope"));
                    }

                }
            }

            //如果报价范围是指定供应商，则删掉重复供应商
            if ("2".equals(noticeDT.getString("supscope"))) {
                // Scope "2" is the only case handled here. For any other scope the supplier
                // entries are left as they are.
                DynamicObjectCollection collection =
                        noticeDT.getDynamicObjectCollection("entryentity");

                if (collection != null && collection.size() > 0) {
                    Iterator<DynamicObject> dynamicObjectIterator =
                            collection.iterator();
                    Map<String, DynamicObject> map = new HashMap<>();
                    while (dynamicObjectIterator.hasNext()) {
                        DynamicObject dynamicObject = dynamicObjectIterator.next();
                        // Rows are matched by supplier id, and the first row for each supplier is
                        // kept. For suppliers A, B, A, blank, blank the result is A, B, blank,
                        // blank, because rows without a supplier are never removed.
                        String key = dynamicObject.getString("supplier_id");

                        if (StringUtils.isNotBlank(key)) {
                            if (map.get(key) != null){
                                // Removing through the iterator keeps the walk valid while the
                                // collection shrinks.
                                dynamicObjectIterator.remove();
                            }else {
                                map.put(key, dynamicObject);
                            }
                        }
                    }
                }

            }
        }
    }
}
