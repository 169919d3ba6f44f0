/*
 * Builds the HTML body of a notice from confirmed bid results during bill conversion. After field
 * mapping, unless the parent's template-based mapping has already handled it, each target notice
 * gets a table whose header holds localized column titles and whose data rows come from the entry
 * lines of its source bid confirmation bills, re-queried by id. Quantities are rounded by the
 * unit's precision settings, text cells are HTML-escaped, and the source bill numbers are
 * collected into the notice's source-number field.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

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
 * description: 中标结果确认-公告
 *
 */
public class SouBidbillcfmToNoticePlugin extends SouToNoticePlugin {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // The target notice rows are fetched before the template check but are only used when that
        // check returns false.
        ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");
        // A true result from the parent's template mapping means the notice content is already
        // handled, so the fixed table below is not built at all.
        if (super.afterFieldMappByTemplate(e)) {
            return;
        }
        for (ExtendedDataEntity entityRow : entityRows) {

            StringBuilder content = new StringBuilder();
            DynamicObject targetRow = entityRow.getDataEntity();
            // The conversion attaches the source rows that produced this notice; each supplies the
            // id used for the re-query and the bill number written to srcbillno.
            List<DynamicObject> srcRows = (List<DynamicObject>)entityRow.getValue("ConvertSource");
            // The header row has seven columns, and each data row appended below must keep the
            // same order: name, model, description, unit, quantity, supplier, note.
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
            for (DynamicObject row : srcRows) {
                long id = row.getLong("id");
                // Selecting entry fields makes the query return one flat row per entry line, each
                // also carrying the header billno, so the inner loop runs once per material line.
                String selectFields = "billno,entryentity.material,entryentity.material.number,entryentity.material.name,entryentity.material.modelnum,entryentity.materialdesc,entryentity.unit.name,entryentity.unit.precisionaccount,entryentity.unit.precision,entryentity.qty,entryentity.note,entryentity.winsupplier.name,entryentity.materialnametext";
                DynamicObjectCollection bidCfmDC = QueryServiceHelper.query("sou_bidbillcfm", selectFields, new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
                for (DynamicObject bidCfmDO : bidCfmDC) {
                    String name = StringEscapeUtils.escapeHtml(bidCfmDO.getString("entryentity.material.name"));
                    String model = StringEscapeUtils.escapeHtml(bidCfmDO.getString("entryentity.material.modelnum"));
                    String desc = StringEscapeUtils.escapeHtml(bidCfmDO.getString("entryentity.materialdesc"));
                    String materialnametext = StringEscapeUtils.escapeHtml(bidCfmDO.getString("entryentity.materialnametext"));
                    // A non-blank free-text material name, already escaped, replaces the
                    // master-data material name in the first column.
                    if (!StringUtils.isBlank(materialnametext)) {
                        name = materialnametext;
                    }
                    int precisionaccount = bidCfmDO.getInt("entryentity.unit.precisionaccount");
                    RoundingMode rm;
                    // Maps the unit's rounding setting to a mode: 1 rounds half up, 2 rounds
                    // toward negative infinity, 3 toward positive infinity, and any other value
                    // falls back to half up.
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
                    String unit = StringEscapeUtils.escapeHtml(bidCfmDO.getString("entryentity.unit.name"));
                    int newScale = bidCfmDO.getInt("entryentity.unit.precision");
                    // The unit precision sets the scale; for example qty 2.345 with precision 2
                    // gives 2.35 under half up or ceiling and 2.34 under floor.
                    String qty = String.valueOf(new BigDecimal(bidCfmDO.getString("entryentity.qty")).setScale(newScale, rm));
                    String note = StringEscapeUtils.escapeHtml(bidCfmDO.getString("entryentity.note"));
                    String supplier = StringEscapeUtils.escapeHtml(bidCfmDO.getString("entryentity.winsupplier.name"));
                    // The source type label and bill number are appended only when the accumulated
                    // text does not already contain that number, so a bill with several entry
                    // lines adds it once.
                    if (!billNo.toString().contains(row.getString("billno"))) {
                        billNo.append(getSrcMainType().getDisplayName().getLocaleValue()).append('：').append(row.getString("billno"));
                    }

                    // Of the seven cells, only the supplier cell substitutes an empty string when
                    // its escaped value is null.
                    content.append("<tr><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(name).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(model).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(desc).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(unit).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(qty).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(supplier == null ? "" : supplier).append("</td>")
                            .append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(note).append("</td>");
                }
            }
            // The table is closed once, after rows from every source bill, so one notice can list
            // material lines drawn from several bills.
            targetRow.set("content", content.append("</table>").toString());
            targetRow.set("srcbillno", billNo.toString());
        }
    }

}
