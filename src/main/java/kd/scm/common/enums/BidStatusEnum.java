package kd.scm.common.enums;

/**
 * Status of a bid bill (bidstatus).
 */
public enum BidStatusEnum {
    /** Enrolment. */
    ENROLMENT("A"),
    /** Suppliers examined. */
    BEENEXAMINED("B"),
    /** Bidding. */
    BIDDING("C"),
    /** Evaluating. */
    EVALUATING("D"),
    /** Terminated. */
    END("E"),
    /** Confirmed. */
    CONFIRMED("F"),
    /** Executed. */
    EXECUTED("G"),
    /** Paused. */
    PAUSED("H");

    private final String val;

    BidStatusEnum(String val) {
        this.val = val;
    }

    /** The stored code. */
    public String getVal() {
        return val;
    }
}
