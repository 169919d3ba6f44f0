package kd.scm.common.enums;

/**
 * Bill status (billstatus): A saved, B submitted, C audited.
 */
public enum BillStatusEnum {
    /** Submitted. */
    SUBMIT("B"),
    /** Audited. */
    AUDIT("C");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    /** The stored code. */
    public String getVal() {
        return val;
    }
}
