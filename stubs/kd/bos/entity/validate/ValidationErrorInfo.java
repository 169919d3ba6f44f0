package kd.bos.entity.validate;

/**
 * Stand-in for the host platform: one validation message on a bill.
 */
public class ValidationErrorInfo {
    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return level + " [" + pkValue + "] " + message;
    }
}
