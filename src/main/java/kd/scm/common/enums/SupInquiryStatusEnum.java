package kd.scm.common.enums;

/**
 * Status of a quote (bizstatus) and of an inquiry's supplier row (supentrystatus).
 */
public enum SupInquiryStatusEnum {
    /** Quoted. */
    QUOTEDPRICE("A"),
    /** Bid opened; the same code as the inquiry's. */
    OPENEDTHEBID("B"),
    /** Adopted. */
    HAVEADOPTED("C"),
    /** Partly adopted. */
    PARTICALADOPTION("D"),
    /** Not adopted. */
    NOTADOPTED("E"),
    /** Not quoted. */
    NOTQUOTEDPRICE("F");

    private final String val;

    SupInquiryStatusEnum(String val) {
        this.val = val;
    }

    /** The stored code. */
    public String getVal() {
        return val;
    }
}
