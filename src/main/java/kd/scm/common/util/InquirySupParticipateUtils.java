package kd.scm.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers for the supplier rows (entryentity) of an inquiry: whether a row takes part ("canshow")
 * and its quote deadline ("deadline").
 */
public class InquirySupParticipateUtils {

    /** Sets the quote deadline of the supplier row. */
    public static void setSupEntryDeadLine(DynamicObject supplierRow, Date deadline) {
        supplierRow.set("deadline", deadline);
    }

    /** Whether the supplier row takes part in the inquiry: its "canshow" flag is set. */
    public static boolean isShowSelect(DynamicObject supplierRow) {
        return supplierRow.getBoolean("canshow");
    }
}
