/*
 * Builds the HTML content and title of an inquiry result notice from price comparison bills during
 * conversion. After field mapping, unless the parent's template mapping reports that it handled
 * the notice, each target notice gets a table with localized headers and one row per material line
 * of its source comparisons, re-queried by id from the material entry. Text cells are
 * HTML-escaped, quantities are rounded by unit precision, distinct source bill numbers are
 * gathered into srcbillno, and a fixed localized title is set.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * description: 比价单下推公告
 *
 */
public class SouCompareToNoticePlugin extends SouToNoticePlugin {

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The target notice rows are fetched before the template check but are only used when that
        // check returns false.
        ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");
        // A true result from the parent's template mapping ends the method, so neither the table
        // nor the title below is written.
        if (super.afterFieldMappByTemplate(e)) {
            return;
        }
        for (ExtendedDataEntity entityRow : entityRows) {

            StringBuilder content = new StringBuilder();
            DynamicObject targetRow = entityRow.getDataEntity();
            // Each source row from the conversion gives the comparison id for the re-query and the
            // bill number for srcbillno.
            List<DynamicObject> srcRows = (List<DynamicObject>)entityRow.getValue("ConvertSource");
            // Seven header columns are written here, and every data row below must follow the same
            // order: name, model, description, unit, quantity, supplier, note.
            content.append("<table style='border:1px solid #A6C1E4; text-align:center; font-family:Arial; height:20px; font-size:15px; border-collapse:collapse;'>")
                    .append("<tr>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>").append(ResManager.loadKDString("物料名称", "SouInquiryToNoticePlugin_1", "scm-sou-opplugin")).append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>").append(ResManager.loadKDString("规格型号", "SouInquiryToNoticePlugin_2", "scm-sou-opplugin")).append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:300px'>").append(ResManager.loadKDString("详细描述", "SouInquiryToNoticePlugin_3", "scm-sou-opplugin")).append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>").append(ResManager.loadKDString("计量单位", "SouInquiryToNoticePlugin_4", "scm-sou-opplugin")).append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>").append(ResManager.loadKDString("订货数量", "SouInquiryToNoticePlugin_5", "scm-sou-opplugin")).append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>").append(ResManager.loadKDString("确定供应商", "SouInquiryToNoticePlugin_9", "scm-sou-opplugin")).append("</th>")
                    .append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>").append(ResManager.loadKDString("备注", "SouInquiryToNoticePlugin_8", "scm-sou-opplugin")).append("</th>");

            StringBuilder billNo=new StringBuilder();
            // Tracks bill numbers already written, so the text check on the accumulated string is
            // not needed and a number that is part of another cannot be mistaken for a duplicate.
            Set<String> srcBillNos = new HashSet<>();
            for (DynamicObject row : srcRows) {
                long id = row.getLong("id");
                // Because material entry fields are selected, the query yields one flat row per
                // entry line, each repeating the header billno, and the inner loop emits one table
                // row per line.
                String selectFields = "billno,materialentry.material,materialentry.material.number,materialentry.material.name,materialentry.material.modelnum,materialentry.materialdesc,materialentry.unit.name,materialentry.unit.precisionaccount,materialentry.unit.precision,materialentry.qty,materialentry.note,materialentry.supplier.name,materialentry.materialnametext";
                DynamicObjectCollection compareDC = QueryServiceHelper.query("sou_compare", selectFields, new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
                for (DynamicObject compareDO : compareDC) {
                    String name = StringEscapeUtils.escapeHtml(compareDO.getString("materialentry.material.name"));
                    String materialnametext = StringEscapeUtils.escapeHtml(compareDO.getString("materialentry.materialnametext"));
                    // A non-blank free-text material name, already escaped, replaces the
                    // master-data name for this line.
                    if (!StringUtils.isBlank(materialnametext)) {
                        name = materialnametext;
                    }
                    String model = StringEscapeUtils.escapeHtml(compareDO.getString("materialentry.material.modelnum"));
                    String desc = StringEscapeUtils.escapeHtml(compareDO.getString("materialentry.materialdesc"));
                    int precisionaccount = compareDO.getInt("materialentry.unit.precisionaccount");
                    RoundingMode rm;
                    // Rounding setting 1 gives half up, 2 gives floor, 3 gives ceiling, and any
                    // other value falls back to half up.
                    switch (precisionaccount) {
                        case 1: {
                            rm = RoundingMode.HALF_UP;
                            break;
                        }
                        case 2: {
                            rm = RoundingMode.FLOOR;
                            break;
                        }
                        case 3: {
                            rm = RoundingMode.CEILING;
                            break;
                        }
                        default: {
                            rm = RoundingMode.HALF_UP;
                        }
                    }
                    String unit = StringEscapeUtils.escapeHtml(compareDO.getString("materialentry.unit.name"));
                    int newScale = compareDO.getInt("materialentry.unit.precision");
                    // The quantity is rescaled to the unit precision; for example 7.125 with
                    // precision 1 becomes 7.1 under half up or floor and 7.2 under ceiling.
                    String qty = String.valueOf(new BigDecimal(compareDO.getString("materialentry.qty")).setScale(newScale, rm));
                    String note = StringEscapeUtils.escapeHtml(compareDO.getString("materialentry.note"));
                    String supplier = StringEscapeUtils.escapeHtml(compareDO.getString("materialentry.supplier.name"));
                    // Each source bill number is recorded once, even though this runs for every
                    // entry line.
                    if (srcBillNos.add(row.getString("billno"))) {
                        // The entry is the source type's localized display name, a full-width
                        // colon, then the bill number, with entries joined without a separator.
                        billNo.append(getSrcMainType().getDisplayName().getLocaleValue()).append('：').append(row.getString("billno"));
                    }

                    // Each data row fills the seven columns in the header order, using the escaped
                    // values read from this entry line.
                    content.append("<tr><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(name).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(model).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(desc).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(unit).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(qty).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(supplier).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(note).append("</td>");
                }
            }
            // The table is closed only after every source comparison has been processed, so one
            // notice can combine lines from several bills.
            targetRow.set("content", content.append("</table>").toString());
            // The collected source numbers are stored as plain text on the notice.
            targetRow.set("srcbillno", billNo.toString());

            // The title is a fixed localized string, set for each notice and replacing any title
            // the field mapping produced.
            targetRow.set("noticetitle", ResManager.loadKDString("询价结果公告", "SouCompareToNoticePlugin_1", "scm-sou-opplugin"));
        }
    }

}
