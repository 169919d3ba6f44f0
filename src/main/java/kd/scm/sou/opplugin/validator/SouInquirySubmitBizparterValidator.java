/*
 * Flags inquiry bills whose participating suppliers share a business partner. One query over the
 * supplier ids of all bills builds a supplier-to-partner map. Then, for each bill, supplier names
 * are grouped by partner id. Every group holding more than one name goes into a single error
 * message for that bill. Suppliers without a partner are never grouped.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SouInquirySubmitBizparterValidator extends AbstractValidator {


	@Override
	public void validate() {

		// Ids from every bill are gathered, duplicates included, so that a single supplier query
		// covers the whole batch.
		ArrayList<Long> supidList = new ArrayList<>();
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject inquiryBillObject = rowDataEntity.getDataEntity();
			DynamicObjectCollection entryentity = inquiryBillObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				supidList.add(entry.getLong("supplier.id"));
			}
		}

		QFilter filter = new QFilter("id", "in", supidList);

		// Only id, bizpartner and name are read; the map below needs only id and bizpartner.
		DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", "id, bizpartner, name", filter.toArray());

		HashMap<Long, Long> supidBizpartneridMap = new HashMap<>();

		for (DynamicObject sup : suppliers) {
			supidBizpartneridMap.put(sup.getLong("id"), sup.getLong("bizpartner"));
		}

		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			HashMap<Long, List<String>> bizpartnerSupMap = new HashMap<>();

			DynamicObject inquiry = dataEntity.getDataEntity();
			DynamicObjectCollection entryentity = inquiry.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {

				long supplierId = entry.getLong("supplier.id");
				// A supplier with no business partner (0) or missing from the query (null) shares
				// a partner with no one, so it is left out of the groups.
				if (supidBizpartneridMap.getOrDefault(supplierId, 0L) == 0L) {
					continue;
				}
				// Names are grouped by partner id. For example, if suppliers 1 and 2 both map to
				// partner 9, the group under 9 becomes [name1, name2]. A supplier entered twice on
				// one bill also forms a group of two.
				List<String> supnames = bizpartnerSupMap.get(supidBizpartneridMap.get(supplierId));

				if (supnames == null) {
					supnames = new ArrayList<>(1);
					supnames.add(entry.getString("supplier.name"));
					bizpartnerSupMap.put(supidBizpartneridMap.get(supplierId), supnames);
				} else {
					supnames.add(entry.getString("supplier.name"));
				}
			}
			StringBuilder message = new StringBuilder();
			for (Map.Entry<Long, List<String>> mapentry : bizpartnerSupMap.entrySet()) {
				List<String> value = mapentry.getValue();
				// A group with a single name is not reported.
				if (value != null && value.size() > 1){
					// appendMessage already ends each group with a newline, so every group after
					// the first is followed by one more newline.
					if (message.length() == 0){
					appendMessage(message, value); }
					else {
						appendMessage(message, value);
						message.append("\n");
					}
				}
			}
			if (message.length() != 0){
			this.addErrorMessage(dataEntity,message.toString());
			}
		}

	}
	private void appendMessage(StringBuilder message, List<String> value) {
		// The %1s specifier prints the name list through List.toString, giving text such as "[A,
		// B]".
		message.append(String.format(ResManager.loadKDString("以下供应商同属一个商务伙伴：%1s,存在串标风险,请修改后重新提交。", "SouInquirySubmitBizparterValidator_0", "scm-sou-opplugin"), value))
				.append('\n');
	}
}
