package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.sou.opplugin.SouBillUpdateBaseQtyOp;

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

    /** The quantity in the target unit, as the base-quantity save plug-in converts it. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        return SouBillUpdateBaseQtyOp.getDesQtyConv(material, srcUnit, srcQty, desUnit);
    }
}
