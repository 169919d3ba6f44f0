/*
 * Recomputes each material row's base-unit quantity from its quantity and unit when the
 * operation's transaction begins. onPreparePropertys loads the row fields the conversion needs,
 * plus the confirmed quantities for sou_quote and quo_quote bills. doSaveBaseQty then converts,
 * through getDesQtyConv, each row that is being imported or lacks a base unit or base quantity.
 */
package kd.scm.sou.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @description: 更新基本单位的数量
 */
public class SouBillUpdateBaseQtyOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(SouBillUpdateBaseQtyOp.class.getName());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("materialentry.material");
        e.getFieldKeys().add("materialentry.material.masterid");
        e.getFieldKeys().add("materialentry.material.baseunit.*");
        e.getFieldKeys().add("materialentry.basicunit");
        e.getFieldKeys().add("materialentry.unit");
        e.getFieldKeys().add("materialentry.basicunit.precisionaccount");
        e.getFieldKeys().add("materialentry.basicunit.unitPrecision");
        e.getFieldKeys().add("materialentry.basicqty");
        e.getFieldKeys().add("materialentry.qty");
        // 报价单还需加载确认数量
        if ("sou_quote".equals(billEntityType.getName()) || "quo_quote".equals(billEntityType.getName())) {
            e.getFieldKeys().add("materialentry.cfmqty");
            e.getFieldKeys().add("materialentry.cfmbaseqty");
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dyns = e.getDataEntities();
        this.doSaveBaseQty(dyns);
    }

    /**
     * 保存基本单位的数量
     *
     * @param dyns 单据数据
     */
    private void doSaveBaseQty(DynamicObject[] dyns) {
        DynamicObject material = null;
        DynamicObject baseunit = null;
        DynamicObject unit = null;
        for (DynamicObject bill : dyns) {
            // 保存时数量转换
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entrys) {
                BigDecimal baseqty = entry.getBigDecimal("basicqty");
                // 是否导入字段
                boolean isimport = getOption().containsVariable("importtype");
                baseunit = entry.getDynamicObject("basicunit");
                // 是否导入 基本单位数量是否为0
                if (isimport || baseunit == null || baseqty == null || BigDecimal.ZERO.compareTo(baseqty) == 0) {
                    material = entry.getDynamicObject("material");
                    // A missing basicunit is filled from the material's base unit before
                    // converting.
                    if (baseunit == null && material != null) {
                        baseunit = material.getDynamicObject("baseunit");
                        entry.set("basicunit", baseunit);
                    }
                    unit = entry.getDynamicObject("unit");
                    // The result overwrites basicqty; if the material, unit, base unit or qty is
                    // null, 0 is written.
                    baseqty = getDesQtyConv(material, unit, entry.getBigDecimal("qty"), baseunit);
                    entry.set("basicqty", baseqty);
                    if ("sou_quote".equals(billEntityType.getName()) || "quo_quote".equals(billEntityType.getName())) {
                        BigDecimal cfmbaseqty = getDesQtyConv(material, unit, entry.getBigDecimal("cfmqty"), baseunit);
                        entry.set("cfmbaseqty", cfmbaseqty);
                    }
                }
            }
        }
    }

    /**
     * 数量转换（可以处理物料包装单位的转换）
     *
     * @param material 物料
     * @param srcUnit  源单位
     * @param srcQty   源数量
     * @param desUnit  目的单位
     * @return 目的数量
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
                                           DynamicObject desUnit) {

        BigDecimal qty = BigDecimal.ZERO;
        // Any null input gives zero instead of an exception.
        if (null == material || null == srcUnit || null == desUnit || null == srcQty) {
            qty = BigDecimal.ZERO;
        } else {
            // With the same unit the quantity is returned unchanged, so 5 in unit U converted to U
            // stays 5 with no service call.
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) { // 目标单位等于源单位
                qty = srcQty;
            } else {
                // Otherwise the platform converts using the material's masterid together with the
                // source and target unit ids.
                Long materialId = material.getLong("masterid");
                qty = BaseDataServiceHelper.getDesmuCount(materialId, srcUnit.getLong("id"), srcQty,
                        desUnit.getLong("id"));
            }
        }

        return qty;
    }
}
