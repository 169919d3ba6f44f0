package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * Stand-in for the host platform: the outcome of an operation: the bills it took effect on and
 * the messages it gave.
 */
public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<ValidationErrorInfo> errors = new ArrayList<>();
    private boolean success = true;
    private String message = "";

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
        if (info.getLevel() != ErrorLevel.Warning) {
            success = false;
        }
    }

    public List<ValidationErrorInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("success=").append(success).append(" pks=").append(successPkIds);
        if (!message.isEmpty()) {
            text.append(" message=").append(message);
        }
        errors.forEach(e -> text.append("\n  ").append(e));
        return text.toString();
    }
}
