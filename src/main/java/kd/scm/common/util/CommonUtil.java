package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Common value helpers.
 */
public class CommonUtil {

    /** The value as a BigDecimal: null or blank gives 0, numbers and numeric text are converted. */
    public static BigDecimal getBigDecimalPro(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    /**
     * The quantity in the target unit: 0 when an argument is missing, the same quantity for the same
     * unit, otherwise converted for the material's master ("masterid").
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        if (material == null || srcUnit == null || desUnit == null || srcQty == null) {
            return BigDecimal.ZERO;
        }
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        Long materialId = material.getLong("masterid");
        return BaseDataServiceHelper.getDesmuCount(materialId, srcUnit.getLong("id"), srcQty, desUnit.getLong("id"));
    }
}
