package kd.scm.common.enums;

/**
 * Open type of an inquiry (opentype): whether quotes are visible, and whether the bid opens by itself at the end date.
 */
public enum SouOpenTypeEnum {
    /** Visible quotes, opened automatically. */
    VISIBLE_AUTOOPEN("1"),
    /** Visible quotes, opened by hand. */
    VISIBLE_MANUALOPEN("2"),
    /** Sealed quotes, opened automatically. */
    INVISIBLE_AUTOOPEN("3"),
    /** Sealed quotes, opened by hand. */
    INVISIBLE_MANUALOPEN("4");

    private final String val;

    SouOpenTypeEnum(String val) {
        this.val = val;
    }

    /** The stored code. */
    public String getVal() {
        return val;
    }
}
