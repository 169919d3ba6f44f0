package kd.scm.common.enums;

/**
 * Business status of an inquiry (bizstatus). A quote opened with its inquiry takes the same opened code.
 */
public enum BizStatusEnum {
    /** Enrolment: open for quotes, not yet opened. */
    ENROLMENT("A"),
    /** Bid opened. */
    OPENEDTHEBID("B"),
    /** Result confirmed by an audited comparison. */
    CONFIRMED("C"),
    /** Terminated. */
    END("E");

    private final String val;

    BizStatusEnum(String val) {
        this.val = val;
    }

    /** The stored code. */
    public String getVal() {
        return val;
    }
}
