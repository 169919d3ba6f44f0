/*
 * Conversion and rate rows are read through the in-memory query stub, so they come from the run's
 * stored bills rather than from the platform's base data.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform: unit conversion and exchange rates from stored base data. Unit
 * conversions are "bd_measureunitconv" rows (srcmuid, desmuid, numerator, denominator: one source
 * unit is numerator / denominator target units; optional material); exchange rates are "bd_exrate"
 * rows (exrtable, orgcur, cur, excval, effectdate).
 */
public class BaseDataServiceHelper {

    public static BigDecimal getDesmuCount(Long materialId, Long srcUnitId, BigDecimal srcQty, Long desUnitId) {
        if (srcUnitId.equals(desUnitId)) {
            return srcQty;
        }
        BigDecimal rate = unitRate(materialId, srcUnitId, desUnitId);
        if (rate == null) {
            BigDecimal back = unitRate(materialId, desUnitId, srcUnitId);
            rate = back == null ? null : BigDecimal.ONE.divide(back, MathContext.DECIMAL64);
        }
        if (rate == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal qty = srcQty.multiply(rate);
        return qty.scale() > 10 ? qty.setScale(10, RoundingMode.HALF_UP) : qty;
    }

    private static BigDecimal unitRate(Long materialId, Long srcUnitId, Long desUnitId) {
        BigDecimal rate = null;
        for (DynamicObject conv : QueryServiceHelper.query("bd_measureunitconv", "material,numerator,denominator",
                new QFilter[] { new QFilter("srcmuid", "=", srcUnitId), new QFilter("desmuid", "=", desUnitId) })) {
            Object material = conv.get("material");
            if (material == null || Values.same(material, materialId)) {
                rate = conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), MathContext.DECIMAL64);
                if (material != null) {
                    return rate;
                }
            }
        }
        return rate;
    }

    public static BigDecimal getExchangeRate(Long exchangeTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        QFilter filter = new QFilter("exrtable", "=", exchangeTableId).and("orgcur", "=", srcCurrencyId)
                .and("cur", "=", tgtCurrencyId).and("effectdate", "<=", date);
        DynamicObject latest = null;
        for (DynamicObject rate : QueryServiceHelper.query("bd_exrate", "excval,effectdate", filter.toArray())) {
            if (latest == null || Values.compare(rate.get("effectdate"), latest.get("effectdate")) > 0) {
                latest = rate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("excval");
    }
}
