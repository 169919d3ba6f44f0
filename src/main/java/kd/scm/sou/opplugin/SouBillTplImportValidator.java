/*
 * Validates imported sou_inquiry and sou_bidbill bills against material master data, adding an
 * error to the bill for each row that fails. validate first sets materialEntry from the entity
 * key. It then makes one pass over every bill's material rows, checking each row's line type and
 * collecting unit, base-unit and material ids. From those sets it builds three lookups with one
 * query each, and a second pass checks each row's unit against them. For any other entity key
 * materialEntry stays empty and nothing is checked.
 */
package kd.scm.sou.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 * 单据模板导入校验
 *
 */
public class SouBillTplImportValidator extends AbstractValidator {
    /**
     * Key of the material entry collection; it stays empty unless initBillFieldKeys recognises the
     * entity, and validate skips every check while it is empty.
     */
    private String materialEntry = "";

    /**
     * 根据单据标识设置字段关键字
     */
    private void initBillFieldKeys() {
        String entityKey = this.getEntityKey();
        if ("sou_inquiry".equals(entityKey) || "sou_bidbill".equals(entityKey)) {
            this.materialEntry = "materialentry";
        }
    }

    @Override
    public void validate() {
        this.initBillFieldKeys();
        if (!"".equals(this.materialEntry) && (materialEntry != null)) {
            // Ids are gathered across all bills so that each lookup below runs once for the whole
            // batch rather than once per row.
            Set<Long> materialIds = new HashSet<>(1024);
            Set<Long> materialUnitIds = new HashSet<>(1024);
            Set<Long> unitIds = new HashSet<>(1024);
            // 物料行类型判断
            Set<Long> lineTypeIds = new HashSet<>(1024);
            // Collects only the line types whose service attribute belongs to bd_material;
            // checkMaterialLineType lets through, without error, any row whose line type is
            // outside this set.
            QFilter qFilter = new QFilter("serviceattribute.entity.number", "=", "bd_material");
            DynamicObjectCollection lineTypeCol = QueryServiceHelper.query("bd_linetype", "id", qFilter.toArray());
            for (DynamicObject lineType : lineTypeCol) {
                lineTypeIds.add(lineType.getLong("id"));
            }

            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject inquiryBill = dataEntity.getDataEntity();
                DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection(materialEntry);
                for (DynamicObject entry : materialentry) {
                    DynamicObject unitDyn = entry.getDynamicObject("unit");
                    // A row with no unit adds 0 to the set, and checkMaterialUnit reports that row
                    // later.
                    Long unitId = unitDyn != null ? unitDyn.getLong("id") : 0L;
                    unitIds.add(unitId);
                    // 进行业务属性校验
                    DynamicObject lineType = entry.getDynamicObject("linetype");
                    DynamicObject materialDyn = entry.getDynamicObject("material");
                    // Rows without a material are skipped here and again in checkMaterialUnit, so
                    // their ids are not collected and they are never checked.
                    if (null == materialDyn) {
                        continue;
                    }
                    long materialId = materialDyn.getLong("id");
                    materialIds.add(materialId);
                    // The base unit is collected so that cacheUnitConvs can find conversions
                    // between it and the row units.
                    Long materialUnitId = materialDyn.getDynamicObject("baseunit").getLong("id");
                    materialUnitIds.add(materialUnitId);

                    this.checkMaterialLineType(dataEntity, lineType, materialDyn, lineTypeIds);
                }
            }

            // The three lookups hold the units that are enabled and audited, the unit conversions
            // in both directions, and the extra units of each material.
            Set<Long> cacheUnits = this.cacheUnits(unitIds);
            Map<Long, Set<Long>> unitConvsMap = this.cacheUnitConvs(materialUnitIds, unitIds);
            Map<Long, Set<Long>> materialUnitsMap = this.cacheMaterialUnits(materialIds);

            // A second pass is needed because the unit check relies on lookups that can only be
            // built once every row's ids are known.
            for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
                DynamicObject inquiryBill = dataEntity.getDataEntity();
                DynamicObjectCollection materialentry = inquiryBill.getDynamicObjectCollection(materialEntry);
                for (DynamicObject entry : materialentry) {
                    this.checkMaterialUnit(entry, dataEntity, cacheUnits, unitConvsMap, materialUnitsMap);
                }
            }
        } else {
            return;
        }

    }

    /**
     * 物料换算码表
     *
     * @param materialIds 物料主键
     * @return 物料换算码表，key：物料主键，value：换算单位主键集合
     */
    private Map<Long, Set<Long>> cacheMaterialUnits(Set<Long> materialIds) {
        // Groups bd_multimeasureunit rows by material id. For example, the rows (material 5, unit
        // 7) and (material 5, unit 9) give 5 -> {7, 9}. A material with no rows gets no key.
        Map<Long, Set<Long>> map = new HashMap<>(1024);
        // 筛选器
        QFilter[] filters = new QFilter[]{new QFilter("materialid", "in", materialIds)};
        // 查询结果
        String selectFields = "id,materialid.id,measureunitid.id";
        Map<Object, DynamicObject> multimeasureunits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit",
                selectFields, filters);
        // 缓存
        for (Map.Entry<Object, DynamicObject> entry : multimeasureunits.entrySet()) {
            DynamicObject value = entry.getValue();
            long materialId = value.getLong("materialid.id");
            long measureunitid = value.getLong("measureunitid.id");
            Set<Long> unitIdsOfMaterial = map.get(materialId);
            if (unitIdsOfMaterial == null) {
                unitIdsOfMaterial = new HashSet<>(1024);
            }
            unitIdsOfMaterial.add(measureunitid);
            map.put(materialId, unitIdsOfMaterial);
        }
        return map;
    }

    /**
     * 检查物料行类型
     *
     * @param dataEntity    数据实体
     * @param lineType      行类型
     * @param materialDyn   物料
     * @param lineTypeIds   行类型主键
     */
    private void checkMaterialLineType(ExtendedDataEntity dataEntity, DynamicObject lineType, DynamicObject materialDyn, Set<Long> lineTypeIds) {
        // Collects the material's service attribute ids so that the line type's own service
        // attribute can be looked up among them.
        DynamicObjectCollection serviceAttributes = materialDyn
                .getDynamicObjectCollection("serviceattribute");
        Set<Object> serviceAttributeList = new HashSet<>(serviceAttributes.size());
        for (DynamicObject serviceAttribute : serviceAttributes) {
            serviceAttributeList.add(serviceAttribute.get("fbasedataid_id"));
        }

        // A missing line type passes both checks, and a line type that is not a material line type
        // returns without an error.
        if (lineType != null && !lineTypeIds.contains(lineType.getLong("id"))) {
            // 行类型的业务属性不是物料
            return;
        }
        // If the material's attributes are {A, B} and the line type's attribute is C, error
        // SouBillTplImportValidator_1 is added with the material number and the line type's number
        // and name.
        if (lineType != null && !serviceAttributeList.contains(lineType.getDynamicObject("serviceattribute").getPkValue())) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u5f15\u5165\u7684\u5355\u636e\u7269\u6599\u2018%1$s\u2019\u7684\u4e1a\u52a1\u5c5e\u6027\u4e0e\u884c\u7c7b\u578b\u2018%2$s%3$s\u2019\u7684\u4e1a\u52a1\u5c5e\u6027\u4e0d\u76f8\u7b49\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u65b0\u5f15\u5165\u3002",
                            "SouBillTplImportValidator_1", "scm-sou-opplugin", new Object[0]), materialDyn.get("number"),
                    lineType.get("number"), lineType.get("name")));
        }

    }

    /**
     * 检查物料行的计量单位
     *
     * @param entry                         物料行
     * @param dataEntity                    单据数据实体
     * @param cacheUnits                    已审核并启用的计量单位
     * @param unitConvsMap                  换算单位码表
     * @param materialUnitsMap              物料换算码表
     */
    private void checkMaterialUnit(DynamicObject entry, ExtendedDataEntity dataEntity, Set<Long> cacheUnits,
                                   Map<Long, Set<Long>> unitConvsMap, Map<Long, Set<Long>> materialUnitsMap) {
        DynamicObject unitDyn = entry.getDynamicObject("unit");
        DynamicObject material = entry.getDynamicObject("material");
        if (null == material) {
            return;
        }
        // A row with a material but no unit gets error SouBillTplImportValidator_0 with its seq
        // and no further checks.
        if (unitDyn == null) {
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u8ba1\u91cf\u5355\u4f4d\u4e0d\u5b58\u5728\u3002", "SouBillTplImportValidator_0", "scm-sou-opplugin", new Object[0]),
                            entry.get("seq")));
            return;
        } else {
            long materialId = material.getLong("id");
            Long unitId = unitDyn.getLong("id");
            String unitNum = unitDyn.getString("number");
            Long materialUnitId = material.getDynamicObject("baseunit").getLong("id");
            // The unit must be among the enabled, audited units from cacheUnits; otherwise the
            // row's seq and unit number are reported and checking stops.
            if (!cacheUnits.contains(unitId)) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u8ba1\u91cf\u5355\u4f4d%2$s\u4e0d\u5b58\u5728\u3002", "SouBillTplImportValidator_4", "scm-sou-opplugin",
                                        new Object[0]), entry.get("seq"), unitNum));
                return;
            }

            // The unit passes when it equals the material's base unit or the conversion table
            // links the base unit to it; only in other cases is the material's own unit list
            // consulted.
            if (!unitId.equals(materialUnitId)
                    && (!unitConvsMap.containsKey(materialUnitId) || !unitConvsMap.get(materialUnitId).contains(unitId))) {
                // 单位换算码表未维护该换算关系，继续从物料换算码表查找
                if (!materialUnitsMap.isEmpty()) {
                    Set<Long> multiUnits = materialUnitsMap.get(materialId);
                    // Example: base unit 1, row unit 2 and no conversion between 1 and 2. If the
                    // material's units are {2}, the row passes; if they are {3}, error
                    // SouBillTplImportValidator_5 is added.
                    if (multiUnits != null && multiUnits.contains(unitId)) {
                        return;
                    }
                }
                // 单位和基本单位既不相同，也不存在换算关系
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\u8ba1\u91cf\u5355\u4f4d\u4e0d\u4e00\u81f4\uff0c\u8bf7\u7ef4\u62a4\u901a\u7528\u5355\u4f4d\u6362\u7b97\u6216\u7ef4\u62a4\u8be5\u7269\u6599\u5355\u4f4d\u4fe1\u606f\u3002",
                                "SouBillTplImportValidator_5", "scm-sou-opplugin", new Object[0]), entry.get("seq")));
            }
        }
    }

    /**
     * 获得已审核并启用的计量单位缓存
     *
     * @param unitIds 计量单位主键
     * @return 已审核并启用的计量单位主键
     */
    private Set<Long> cacheUnits(Set<Long> unitIds) {
        //基础资料状态为已审核并且启用的计量单位
        Set<Long> set = new HashSet<>(1024);
        // Only units with enable 1 and status C are returned; checkMaterialUnit treats any unit
        // missing from the set as not existing.
        DynamicObjectCollection unitDyns = QueryServiceHelper.query("bd_measureunits", "id",
                new QFilter[]{new QFilter("id", "in", unitIds).and(new QFilter("enable", "=", "1")
                        .and(new QFilter("status", "=", "C")))});
        for (DynamicObject unitDyn : unitDyns) {
            set.add(unitDyn.getLong("id"));
        }
        return set;
    }

    /**
     * 获取单位换算缓存
     *
     * @param materialUnitIds 物料主单位主键
     * @param unitIds         单位主键
     * @return 单位换算码表，key：物料主单位或单位主键，value为集合，集合的值代表另一边的单位
     */
    private Map<Long, Set<Long>> cacheUnitConvs(Set<Long> materialUnitIds, Set<Long> unitIds) {
        Map<Long, Set<Long>> map = new HashMap<>(1024);

        // 筛选器（数据库是一行一个转换，这里封装一下）
        QFilter qFilter1 = new QFilter("srcmuid", "in", materialUnitIds)
                .and(new QFilter("desmuid", "in", unitIds));
        QFilter qFilter2 = new QFilter("srcmuid", "in", unitIds)
                .and(new QFilter("desmuid", "in", materialUnitIds));

        DynamicObjectCollection unitConvs = QueryServiceHelper.query("bd_measureunitconv", "id,srcmuid,desmuid",
                new QFilter[]{qFilter1.or(qFilter2)});
        // 填充
        for (DynamicObject unitConv : unitConvs) {
            // Each conversion is entered under both of its ends, so a row 1->2 gives 1->{2} and
            // 2->{1}, and checkMaterialUnit can look it up by base unit alone.
            long srcmuId = unitConv.getLong("srcmuid");
            long desmuid = unitConv.getLong("desmuid");
            // 源-->目标
            this.fillUnitMap(map, srcmuId, desmuid);
            // 目标-->源
            this.fillUnitMap(map, desmuid, srcmuId);
        }
        return map;
    }

    /**
     * 填充数据到换算码表中
     *
     * @param map    码表
     * @param srcmuId 源计量单位主键
     * @param desmuid 目标计量单位主键
     */
    private void fillUnitMap(Map<Long, Set<Long>> map, long srcmuId, long desmuid) {
        // Creates the set for a key the first time it is used; a target that appears twice is
        // stored only once.
        Set<Long> set = map.get(srcmuId);
        if (set == null) {
            set = new HashSet<>(16);
            map.put(srcmuId, set);
        }
        set.add(desmuid);
    }

}
