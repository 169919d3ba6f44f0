/*
 * Batch import plug-in for inquiry bills that drops invalid bills before handing the rest to the
 * standard save. The save override runs its checks in order over the same mutable list of bills.
 * First it checks material and base-unit availability against bd_material and bd_measureunits. If
 * any bills remain, it then applies the tax-type rule and checks required material and unit values
 * in the material entries. Each check logs its messages, marks the logger failed and removes the
 * failing bill, so later checks and super.save see only survivors. The override-field choices are
 * limited to the bill number.
 */
package kd.scm.sou.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.ApiConfigUtil;

public class SouInquiryImportOp extends BatchImportPlugin {
	/**
	 * These index the two-element arrays built by getEntryRequireFields: [0] is the must-input
	 * flag as "true" or "false", and [1] is the base-data property the import column matches on.
	 */
	private static final int MUST_INPUT_IDX = 0;
	private static final int BASE_PROP_IDX = 1;
	/**
	 * These are compared with String.valueOf(boolean) output, so they must stay lowercase.
	 */
	private static final String TRUE_STRING = "true";
	private static final String FALSE_STRING = "false";

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		String billFormId = getBillFormId();
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity), MetaCategory.Entity);
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
		List<ComboItem> items = new ArrayList<>();
		Field field = entityMetadata.getFieldByKey("billno");
		DynamicProperty dynamicProperty = entityType.getProperty("billno");
		// The bill number is offered only when the metadata field key and the runtime property
		// name agree. The result therefore holds one item or none.
		if (StringUtils.equals(field.getKey(), dynamicProperty.getName())) {
			items.add(new ComboItem(dynamicProperty.getDisplayName(), dynamicProperty.getName()));
		}
		return items;
	}

	@Override
	protected boolean isForceBatch() {
		return true;
	}

	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// This check runs first, on the full list. If it removes every bill, the remaining checks
		// are skipped. That matters because getEntryRequireFields reads rowdatas.get(0), which
		// would throw on an empty list.
		validateMaterialUnit(rowdatas, logger);
		if (!rowdatas.isEmpty()) {
			// The required-field map comes from the first surviving bill's entity mapping and is
			// applied to every bill in the batch.
			Map<String, String[]> requireFields = getEntryRequireFields(rowdatas);
			validateTaxType(rowdatas, logger);
			validateNullData(rowdatas, logger, requireFields);
		}
		// Only bills that passed every check reach the standard save; the failures are already
		// logged.
		return super.save(rowdatas, logger);
	}

	/**
	 * 获取分录字段的必录信息
	 * @return
	 */
	private Map<String, String[]> getEntryRequireFields(List<ImportBillData> rowdatas) {
		// For each materialentry column key, this builds {mustInput, basedata property}. For
		// example, a required unit column whose base-data property is number gives unit ->
		// {"true", "number"}.
		ImportEntityMapping entityMapping = rowdatas.get(0).getEntityMapping();
		Map<String, ImportEntityMapping.ColInfo> entryCols = entityMapping.getEntries().get("materialentry").getCols();
		// Sizing at size/0.75 avoids rehashing under the default load factor. For example, 6
		// columns give an initial capacity of 8.
		Map<String, String[]> requireFields = new HashMap<>((int) (entryCols.size() / 0.75));
		for (Map.Entry<String, ImportEntityMapping.ColInfo> entry : entryCols.entrySet()) {
			requireFields.put(entry.getKey(), new String[] { String.valueOf(entry.getValue().isMustInput()), entry.getValue().getBasedataProp() });
		}
		// When the import has no unit column, the unit is treated as optional with an empty
		// property. This keeps requireFields.get("unit") non-null for validateNullData, which then
		// skips the unit check.
		if(!requireFields.containsKey("unit")) {
			requireFields.put("unit", new String[] {FALSE_STRING, ""});
		}
		return requireFields;
	}

	/**
	 * 导入表头表体数据时，如果未配置EAS接口则需要判断是否为价内税，价内税不支持导入
	 * @param rowdatas
	 * @param logger
	 */
	private void validateTaxType(List<ImportBillData> rowdatas, ImportLogger logger) {
		// 未配置EAS接口时不允许导入价内税
		if(!ApiConfigUtil.hasEASConfig()) { 
			// This runs only without an EAS configuration. Each bill's header taxtype is compared
			// with the inclusive-tax enum value. A match is logged at the bill's start row and the
			// bill is removed through the iterator, which is what allows removal during traversal.
			Iterator<ImportBillData> iterator = rowdatas.iterator();
			while (iterator.hasNext()) {
				ImportBillData rowdata = iterator.next();
				int row = rowdata.getStartIndex();
				JSONObject data = rowdata.getData();
				String taxType = (String)data.get("taxtype");
				// A missing taxtype yields null, so equals returns false and the bill passes this
				// check.
				if(TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) { // 价内税（含税）不允许导入
					logger.log(row, ResManager.loadKDString("价内税（含税）不是合法输入，请检查计税类型。", "SouInquiryImportOp_3", "scm-sou-opplugin", new Object[0]));
					logger.fail();
					iterator.remove();
				}
			}
		}
	}

	/**
	 * 校验必输字段是否有空值
	 * @param rowdatas
	 * @param logger
	 * @param requireFields
	 */
	private void validateNullData(List<ImportBillData> rowdatas, ImportLogger logger,
			Map<String, String[]> requireFields) {
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext()) {
			// The fail flag is reset for each bill. Every entry is still checked before removal,
			// so all problems in a bill get logged, not just the first.
			boolean fail = false;
			ImportBillData rowdata = iterator.next();
			int row = rowdata.getStartIndex();
			JSONObject data = rowdata.getData();
			JSONArray array = (JSONArray) data.get("materialentry");
			for (Object entryObj : array) {
				JSONObject jsonObj = (JSONObject) entryObj;
				JSONObject materialObj = (JSONObject) jsonObj.get("material");
				// 物料必须项校验
				if (materialObj == null || materialObj.getString("number") == null) {
					logger.log(row, ResManager.loadKDString("必录项为空，请检查物料。", "SouInquiryImportOp_1", "scm-sou-opplugin", new Object[0]));
					fail = true;
				}
				// 单位必须项校验
				if(TRUE_STRING.equals(requireFields.get("unit")[MUST_INPUT_IDX])) {
					JSONObject unitObj = (JSONObject) jsonObj.get("unit");
					if(unitObj == null || unitObj.getString(requireFields.get("unit")[BASE_PROP_IDX]) == null) {
						logger.log(row, ResManager.loadKDString("必录项为空，请检查计量单位。", "SouInquiryImportOp_2", "scm-sou-opplugin", new Object[0]));
						fail = true;
					}
				}
				// The row starts at the bill's start index and advances by one per entry. For a
				// bill starting at row 5, its second entry logs row 6.
				row++;
			}
			if (fail) {
				logger.fail();
				iterator.remove();
			}
		}
	}

	/**
	 * 获取Excel导入信息，key为行标，value是一个String数组，为Excel的(物料|单位)，用于和系统值进行校验
	 * @param rowdatas
	 * @param requireFields
	 * @return
	 */
	private Map<Integer, String[]> queryExcelData(List<ImportBillData> rowdatas, Map<String, String[]> requireFields) {
		Map<Integer, String[]> excelMap = new HashMap<>(1024);
		for (ImportBillData rowdata : rowdatas) {
			int row = rowdata.getStartIndex();
			JSONObject data = rowdata.getData();
			JSONArray array = (JSONArray) data.get("materialentry");
			for (Object entryObj : array) {
				JSONObject jsonObj = (JSONObject) entryObj;
				String key = ((JSONObject)jsonObj.get("material")).getString("number");
				String value = "";
				if(jsonObj.get("unit") != null) {
					value = ((JSONObject)jsonObj.get("unit")).getString(requireFields.get("unit")[BASE_PROP_IDX]);
				}
				excelMap.put(row++, new String[] {key, value});
			}
		}
		return excelMap;
	}
	
	private Map<String, String> querySystemData(Map<Integer, String[]> excelMap,
			Map<String, String[]> requireFields) {
		int materialIdx = 0;
		int unitIdx = 1;
		Set<String> itemNum = new HashSet<>(1024);
		excelMap.forEach((k,v) -> itemNum.add(v[materialIdx]));
		Map<String, String> itemMap = new HashMap<>((int) (itemNum.size() / 0.75));
		QFilter[] itemFilter = new QFilter[] { new QFilter("number", "in", itemNum) };
		DynamicObjectCollection bdMaterialDC = QueryServiceHelper.query("bd_material", "id,number,baseunit.number,baseunit.name", itemFilter);
		for (DynamicObject dynamicObject : bdMaterialDC) {
			String number = dynamicObject.getString("number");
			String baseunit;
			if("number".equals(requireFields.get("unit")[BASE_PROP_IDX])) {
				baseunit = dynamicObject.getString("baseunit.number");
			} else {
				baseunit = dynamicObject.getString("baseunit.name");
			}
			itemMap.put(number, baseunit);
		}
		
		if(TRUE_STRING.equals(requireFields.get("unit")[MUST_INPUT_IDX])) {
			Set<String> unitNum = new HashSet<>(1024);
			excelMap.forEach((k,v) -> unitNum.add(v[unitIdx]));
			QFilter[] unitFilters = {new QFilter(requireFields.get("unit")[BASE_PROP_IDX], "in", unitNum)};
			DynamicObjectCollection bdUnitDC = QueryServiceHelper.query("bd_measureunits", "id,number,name", unitFilters);
			Iterator<Map.Entry<Integer, String[]>> entryIterator = excelMap.entrySet().iterator();
			while (entryIterator.hasNext()) {
				String unitStr = entryIterator.next().getValue()[unitIdx];
				boolean exist = false;
				for (DynamicObject unitObj : bdUnitDC) {
					if(unitStr.equals(unitObj.getString(requireFields.get("unit")[BASE_PROP_IDX]))) {
						exist = true;
						break;
					}
				}
				if(!exist) {
					entryIterator.remove();
				}
			}
		}
		return itemMap;
	}

	private void compareData(List<ImportBillData> rowdatas, ImportLogger logger, Map<String, String[]> requireFields,
			Map<Integer, String[]> excelMap, Map<String, String> itemMap) {
		int unitIdx = 1;
		Iterator<ImportBillData> iterator2 = rowdatas.iterator();
		while (iterator2.hasNext()) {
			boolean fail = false;
			ImportBillData rowdata = iterator2.next();
			int row = rowdata.getStartIndex();
			JSONObject data = rowdata.getData();
			JSONArray array = (JSONArray) data.get("materialentry");
			for (Object entryObj : array) {
				JSONObject jsonObj = (JSONObject) entryObj;
				String key = ((JSONObject)jsonObj.get("material")).getString("number");
				// Excel中计量单位非必录且未填写时，使用系统物料的基本计量单位赋值给Excel。
				if(FALSE_STRING.equals(requireFields.get("unit")[MUST_INPUT_IDX]) && "".equals(excelMap.get(row)[unitIdx])) {
					JSONObject unitObj = new JSONObject();
					unitObj.put("importprop", requireFields.get("unit")[BASE_PROP_IDX]);
					unitObj.put(requireFields.get("unit")[BASE_PROP_IDX], itemMap.get(key));
					jsonObj.put("unit", unitObj);
				} else {
					// Excel指定计量单位导入，校验计量单位是否和系统物料中的计量单位保持一致
					String value = ((JSONObject)jsonObj.get("unit")).getString(requireFields.get("unit")[BASE_PROP_IDX]);
					String itemValue = itemMap.get(key);
					if(!value.equals(itemValue) && excelMap.containsKey(row)) {
						logger.log(row, ResManager.loadKDString("单位不一致，请检查计量单位。", "SouInquiryImportOp_0", "scm-sou-opplugin", new Object[0]));
						fail = true;
					}
				}
				row++;
			}
			if (fail) {
				logger.fail();
				iterator2.remove();
			}
		}
	}

	/**
	 * 导入的时候，校验物料、物料的基本计量单位是否可用
	 * 
	 * @param rowdatas
	 * @param logger
	 */
	private void validateMaterialUnit(List<ImportBillData> rowdatas, ImportLogger logger) {
		Iterator<ImportBillData> iterator = rowdatas.iterator();
		while (iterator.hasNext()) {
			ImportBillData rowdata = iterator.next();
			JSONObject data = rowdata.getData();
			boolean success = true;
			// These collections are created fresh for each bill, so each bill issues its own
			// material query and its own unit query.
			Set<String> materialNos = new HashSet<>(1024);
			Map<String, String> unitMap = new HashMap<>(1024);
			JSONArray array = (JSONArray) data.get("materialentry");
			for (Object entryObj : array) {
				JSONObject jsonObj = (JSONObject) entryObj;
				// Entries without a material are skipped here and are reported later by
				// validateNullData.
				if (jsonObj.get("material") == null) {
					continue;
				}
				String materialNo = ((JSONObject)jsonObj.get("material")).getString("number");
				materialNos.add(materialNo);
			}
			
			Set<String> disableMaterials = new HashSet<>(1024);
			Set<String> disableUnits = new HashSet<>(1024);
			Set<String> unauditedMaterials = new HashSet<>(1024);
			QFilter materialFilter = new QFilter("number", "in", materialNos);
			DynamicObjectCollection sysMaterials = QueryServiceHelper.query("bd_material",
					"number,baseunit.number,baseunit.name,enable,status", new QFilter[] { materialFilter });
			// materialNos is reused: it is cleared and refilled with only the numbers found in
			// bd_material. The second loop can then tell which materials do not exist.
			materialNos.clear();
			for (DynamicObject sysMaterial : sysMaterials) {
				String materialNo = sysMaterial.getString("number");
				// An enable value of "0" marks a disabled material, and any status other than "C"
				// counts as unaudited. Both can apply to one material, and each is logged
				// separately.
				if ("0".equals(sysMaterial.getString("enable"))) {
					disableMaterials.add(materialNo);
				}
				materialNos.add(materialNo);
				if (!"C".equals(sysMaterial.getString("status"))) {
					unauditedMaterials.add(materialNo);
				}
				// The base unit's number is stored, and the unit query below and the disabled-unit
				// lookup both match on that number. The Excel unit column plays no part here.
				unitMap.put(materialNo, sysMaterial.getString("baseunit.number"));
			}

			QFilter unitFilter = new QFilter("number", "in", unitMap.values());
			DynamicObjectCollection sysUnits = QueryServiceHelper.query("bd_measureunits", "number, enable,status",
					new QFilter[] { unitFilter });
			for (DynamicObject sysUnit : sysUnits) {
				if ("0".equals(sysUnit.getString("enable"))) {
					disableUnits.add(sysUnit.getString("number"));
				}
			}

			JSONArray jsonArray = (JSONArray) data.get("materialentry");
			for (Object obj : jsonArray) {
				JSONObject jsonObj = (JSONObject) obj;
				if (jsonObj.get("material") == null) {
					continue;
				}
				String materialNo = ((JSONObject)jsonObj.get("material")).getString("number");
				// An unknown material has no system data, so continue skips the other checks for
				// it. This and every other message in this loop is logged at the bill's start row,
				// not the entry's own row.
				if (!materialNos.contains(materialNo)) {
					success = false;
					logger.log(rowdata.getStartIndex(), MessageFormat.format(ResManager.loadKDString("该询价单的物料“{0}”不存在。", "SouInquiryImportOp_7", "scm-sou-opplugin", new Object[0]), materialNo));
					continue;
				}
				if (disableMaterials.contains(materialNo)) {
					success = false;
					logger.log(rowdata.getStartIndex(), MessageFormat.format(ResManager.loadKDString("该询价单的物料“{0}”不可用。", "SouInquiryImportOp_4", "scm-sou-opplugin", new Object[0]), materialNo));
				}
				if (unauditedMaterials.contains(materialNo)) {
					success = false;
					logger.log(rowdata.getStartIndex(), MessageFormat.format(ResManager.loadKDString("该询价单的物料“{0}”未审核。", "SouInquiryImportOp_6", "scm-sou-opplugin", new Object[0]), materialNo));
				}
				// A material missing from unitMap yields null here, and the disabled-unit set is
				// built only from queried unit numbers.
				String unitNo = unitMap.get(materialNo);
				if (disableUnits.contains(unitNo)) {
					success = false;
					logger.log(rowdata.getStartIndex(), MessageFormat.format(ResManager.loadKDString("该询价单的物料“{0}”的基本单位“{1}”不可用。", "SouInquiryImportOp_5", "scm-sou-opplugin", new Object[0]), materialNo, unitNo));
				}
			}
			// One failing entry rejects the whole bill.
			if (!success) {
				logger.fail();
				iterator.remove();
			}
		}
	}

}
