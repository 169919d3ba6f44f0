package kd.scm.common.enums;

/**
 * Tax type (taxtype): 1 and 3 are priced with tax, 2 without.
 */
public enum TaxTypeEnum {
    /** Tax inside the price (tax included). */
    TAXSINPRICE_INTAX("3");

    private final String val;

    TaxTypeEnum(String val) {
        this.val = val;
    }

    /** The stored code. */
    public String getVal() {
        return val;
    }
}
