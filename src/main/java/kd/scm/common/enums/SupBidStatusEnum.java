package kd.scm.common.enums;

/**
 * Status of a supplier row of a bid bill (supentrystatus).
 */
public enum SupBidStatusEnum {
    /** Waiting for examination. */
    BEEXAMINING("A"),
    /** Examined and accepted. */
    BEENEXAMINED("B"),
    /** Refused. */
    HAVEREFUSED("C"),
    /** Deposit received. */
    RECEIPTDEPOSIT("D"),
    /** Deposit not paid in time. */
    REFUSEDEPOSIT("E");

    private final String val;

    SupBidStatusEnum(String val) {
        this.val = val;
    }

    /** The stored code. */
    public String getVal() {
        return val;
    }
}
