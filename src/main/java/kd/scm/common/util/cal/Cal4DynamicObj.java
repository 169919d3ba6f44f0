package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Amount calculation of a bill. Entry fields: qty, price (without tax), taxprice (with tax),
 * taxrate (percent), amount, tax, taxamount; header totals: sumamount, sumtax, sumtaxamount.
 */
public class Cal4DynamicObj {

    private static final int AMOUNT_SCALE = 2;
    private static final int PRICE_SCALE = 6;
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Recalculates each row of the entry and the header totals. A row with a tax price works from
     * it (price = taxprice / (1 + rate)); otherwise from its price (taxprice = price * (1 + rate)).
     */
    public static void reCalBill(DynamicObject bill, String entryKey) {
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal factor = BigDecimal.ONE.add(row.getBigDecimal("taxrate").divide(HUNDRED));
            BigDecimal price = row.getBigDecimal("price");
            BigDecimal taxPrice = row.getBigDecimal("taxprice");
            BigDecimal amount;
            BigDecimal taxAmount;
            if (taxPrice.signum() != 0) {
                price = taxPrice.divide(factor, PRICE_SCALE, RoundingMode.HALF_UP);
                taxAmount = qty.multiply(taxPrice).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
                amount = taxAmount.divide(factor, AMOUNT_SCALE, RoundingMode.HALF_UP);
            } else {
                taxPrice = price.multiply(factor).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
                amount = qty.multiply(price).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
                taxAmount = amount.multiply(factor).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
            }
            BigDecimal tax = taxAmount.subtract(amount);
            row.set("price", price);
            row.set("taxprice", taxPrice);
            row.set("amount", amount);
            row.set("tax", tax);
            row.set("taxamount", taxAmount);
            sumAmount = sumAmount.add(amount);
            sumTax = sumTax.add(tax);
            sumTaxAmount = sumTaxAmount.add(taxAmount);
        }
        bill.set("sumamount", sumAmount);
        bill.set("sumtax", sumTax);
        bill.set("sumtaxamount", sumTaxAmount);
    }
}
