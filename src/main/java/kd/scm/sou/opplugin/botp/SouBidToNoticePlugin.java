/*
 * Fills each notice generated from bid bills with an HTML table of their material entries, unless
 * a template-based mapping in the parent class has already handled the conversion. For each notice
 * it reads the source bid bills, queries each bill's entry rows, and adds one escaped table row
 * per entry after a header row with localized column captions. The finished table goes into the
 * notice content, and a label of the source bill numbers goes into its source bill number field.
 */
package kd.scm.sou.opplugin.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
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
import kd.scm.common.util.DateUtil;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 竞价单下推公告，按竞价单物料明细生成公告内容表格
 * 
 */
public class SouBidToNoticePlugin extends SouToNoticePlugin { // NOSONAR

	public void afterFieldMapping(final AfterFieldMappingEventArgs e) {
		// When the parent reports that a template handled the mapping, no table is built.
		if (afterFieldMappByTemplate(e))
			return;
		final ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		final ExtendedDataEntity[] entityRows = entitySet.FindByEntityKey("sou_notice");
		for (final ExtendedDataEntity entityRow : entityRows) {
			final StringBuilder content = new StringBuilder();
			final DynamicObject targetRow = entityRow.getDataEntity();
			// These are the source bid bill rows that were merged into this notice, read from the
			// entity's conversion source value.
			final List<DynamicObject> srcRows = (List<DynamicObject>) entityRow.getValue("ConvertSource");
			content.append(
					"<table style='border:1px solid #A6C1E4; text-align:center; font-family:Arial; height:20px; font-size:15px; border-collapse:collapse;'>")
					.append("<tr>").append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
					.append(ResManager.loadKDString("物料名称", "SouBidToNoticePlugin_1", "scm-sou-opplugin", new Object[0])).append("</th>")
					.append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
					.append(ResManager.loadKDString("规格型号", "SouBidToNoticePlugin_2", "scm-sou-opplugin", new Object[0])).append("</th>")
					.append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:300px'>")
					.append(ResManager.loadKDString("详细描述", "SouBidToNoticePlugin_3", "scm-sou-opplugin", new Object[0])).append("</th>")
					.append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
					.append(ResManager.loadKDString("计量单位", "SouBidToNoticePlugin_4", "scm-sou-opplugin", new Object[0])).append("</th>")
					.append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
					.append(ResManager.loadKDString("订货数量", "SouBidToNoticePlugin_5", "scm-sou-opplugin", new Object[0])).append("</th>")
					.append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
					.append(ResManager.loadKDString("发布日期", "SouBidToNoticePlugin_6", "scm-sou-opplugin", new Object[0])).append("</th>")
					.append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:120px'>")
					.append(ResManager.loadKDString("报名截至日期", "SouBidToNoticePlugin_7", "scm-sou-opplugin", new Object[0])).append("</th>")
					.append("<th style='height:24px; font-size:16px; border:1px solid #A6C1E4; width:200px'>")
					.append(ResManager.loadKDString("备注", "SouBidToNoticePlugin_8", "scm-sou-opplugin", new Object[0])).append("</th>");
			// Collects a label for each source bill, in the form of the source entity's display
			// name, a full-width colon and the bill number.
			final StringBuilder billNo = new StringBuilder();
			DynamicObjectCollection bidBillDC;
			DynamicObject bidBillDO;
			Long id;
			for (DynamicObject row : srcRows) {
				id = row.getLong("id");
				String selectFields =
						"billno,materialentry.material," + "materialentry.material.number,"
								+ "materialentry.material.name," + "materialentry.material.modelnum,"
								+ "materialentry.materialdesc," + "materialentry.unit.name,"
								+ "materialentry.unit.precisionaccount," + "materialentry.unit.precision,"
								+ "materialentry.qty," + "materialentry.note,"
								+ "billdate,enrolldate,materialentry.materialnametext";

				// Querying entry fields from the header returns one flat row per material entry,
				// with header values such as billdate repeated on every row.
				bidBillDC = QueryServiceHelper.query("sou_bidbill", selectFields,
						new QFilter[] { new QFilter("id", "=", id) });

				for (final Iterator<DynamicObject> it = bidBillDC.iterator(); it.hasNext();) {
					bidBillDO = it.next();
					// Every text value is HTML-escaped before it goes into the markup, so names
					// containing angle brackets or ampersands cannot break the table.
					String name = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.material.name"));
					String materialnametext =
							StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.materialnametext"));
					// A non-blank free-text material name on the entry takes the place of the
					// master material name.
					if (!StringUtils.isBlank(materialnametext)) {
						name = materialnametext;
					}
					final String model =
							StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.material.modelnum"));
					final String desc = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.materialdesc"));
					RoundingMode rm;
					final int precisionaccount = bidBillDO.getInt("materialentry.unit.precisionaccount");
					// The unit's precision setting chooses the rounding: 1 rounds half up, 2
					// rounds down, 3 rounds up, and any other value rounds half up. For example,
					// 2.345 at precision 2 becomes 2.34 with setting 2 and 2.35 with setting 3.
					switch (precisionaccount) {
					case 1:
						rm = RoundingMode.HALF_UP;
						break;
					case 2:
						rm = RoundingMode.FLOOR;
						break;
					case 3:
						rm = RoundingMode.CEILING;
						break;
					default:
						rm = RoundingMode.HALF_UP;
					}
					final String unit = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.unit.name"));
					final int newScale = bidBillDO.getInt("materialentry.unit.precision");
					// The quantity is read as a string and parsed, then set to the unit's number
					// of decimal places.
					final String qty = String.valueOf(
							new BigDecimal(bidBillDO.getString("materialentry.qty")).setScale(newScale, rm));
					final String billdate = DateUtil.date2str(bidBillDO.getDate("billdate"), "yyyy-MM-dd");
					final String enddate = DateUtil.date2str(bidBillDO.getDate("enrolldate"), "yyyy-MM-dd");
					final String note = StringEscapeUtils.escapeHtml(bidBillDO.getString("materialentry.note"));
					// A source bill's label is added only once, even though each of its entries
					// passes through this loop.
					if (!billNo.toString().contains(row.getString("billno")))
						billNo.append(getSrcMainType().getDisplayName().getLocaleValue()).append('：')
								.append(row.getString("billno"));
					// Each entry adds one data row with the same eight columns as the header, in
					// the same order.
					content.append("<tr><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
							.append(name).append("</td>")
							.append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(model)
							.append("</td>")
							.append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(desc)
							.append("</td>")
							.append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(unit)
							.append("</td>")
							.append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(qty)
							.append("</td>")
							.append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(billdate)
							.append("</td>")
							.append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>")
							.append(enddate).append("</td>")
							.append("<td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>").append(note)
							.append("</td>");
				}
			}
			// The table is closed only after every source bill has been processed, so one notice
			// holds the entries of all its sources.
			targetRow.set("content", content.append("</table>").toString());
			targetRow.set("srcbillno", billNo.toString());
		}
	}

}
