package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * Inquiries ("sou_inquiry") and their quotes ("sou_quote", linked by the quote's "inquiryno").
 * A quote entry row is valid while its entrystatus is "A"; it counts as a valid quote of a
 * material when its quote is audited and its price is above zero.
 */
public class InquiryUtil {

    private static final String INQUIRY = "sou_inquiry";
    private static final String QUOTE = "sou_quote";
    private static final String VALID_ENTRY = "A";

    /** The inquiries with these bill numbers, whole. */
    public static DynamicObject[] getInquiryBillByBillNo(List<String> billNos) {
        return BusinessDataServiceHelper.load(INQUIRY, DynamicObjectUtil.getSelectfields(INQUIRY, true),
                new QFilter[] { new QFilter("billno", "in", billNos) });
    }

    /** All quotes of the inquiries with these bill numbers, whole. */
    public static DynamicObject[] getQuoteBillByInquiryBillNo(List<String> inquiryBillNos) {
        return BusinessDataServiceHelper.load(QUOTE, DynamicObjectUtil.getSelectfields(QUOTE, true),
                new QFilter[] { new QFilter("inquiryno", "in", inquiryBillNos) });
    }

    /** The quotes of these inquiries that still have a valid entry row, whole. */
    public static DynamicObject[] getNormalQuoteBillByInquiryBill(List<String> inquiryBillNos) {
        return BusinessDataServiceHelper.load(QUOTE, DynamicObjectUtil.getSelectfields(QUOTE, true),
                new QFilter[] { new QFilter("inquiryno", "in", inquiryBillNos),
                        new QFilter("materialentry.entrystatus", "=", VALID_ENTRY) });
    }

    /**
     * Writes the quote statistics onto each inquiry (not saved): from its audited quotes with a valid
     * entry row, the count (quotenum), the count of suppliers (supquonum), the lowest, highest and
     * average total "sumamount" (minsumamount, maxsumamount, avgsumamount) with the suppliers of the
     * lowest and highest (minsupplier, maxsupplier, the first on a tie); and on each material row
     * the number of valid quote rows for it (validnum): quote rows whose srcentryid is the row's id,
     * or the row's own non-blank srcentryid.
     */
    public static void updateInquiryBill(DynamicObject[] inquiries, DynamicObject[] quotes) {
        for (DynamicObject inquiry : inquiries) {
            String billNo = inquiry.getString("billno");
            List<DynamicObject> validQuotes = new ArrayList<>();
            for (DynamicObject quote : quotes) {
                if (billNo.equals(quote.getString("inquiryno"))
                        && BillStatusEnum.AUDIT.getVal().equals(quote.getString("billstatus"))
                        && hasValidEntry(quote)) {
                    validQuotes.add(quote);
                }
            }
            Set<Object> suppliers = new HashSet<>();
            DynamicObject min = null;
            DynamicObject max = null;
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject quote : validQuotes) {
                suppliers.add(quote.get("supplier_id"));
                BigDecimal sum = quote.getBigDecimal("sumamount");
                total = total.add(sum);
                if (min == null || sum.compareTo(min.getBigDecimal("sumamount")) < 0) {
                    min = quote;
                }
                if (max == null || sum.compareTo(max.getBigDecimal("sumamount")) > 0) {
                    max = quote;
                }
            }
            inquiry.set("quotenum", validQuotes.size());
            inquiry.set("supquonum", suppliers.size());
            inquiry.set("minsumamount", min == null ? BigDecimal.ZERO : min.getBigDecimal("sumamount"));
            inquiry.set("minsupplier", min == null ? null : min.getDynamicObject("supplier"));
            inquiry.set("maxsumamount", max == null ? BigDecimal.ZERO : max.getBigDecimal("sumamount"));
            inquiry.set("maxsupplier", max == null ? null : max.getDynamicObject("supplier"));
            inquiry.set("avgsumamount", validQuotes.isEmpty() ? BigDecimal.ZERO
                    : total.divide(new BigDecimal(validQuotes.size()), 2, RoundingMode.HALF_UP));
            for (DynamicObject row : inquiry.getDynamicObjectCollection("materialentry")) {
                row.set("validnum", countValidRows(row, validQuotes));
            }
        }
    }

    /**
     * Adds a round log row (entrylog) to each inquiry and saves the inquiries: its round (turns_log),
     * the current user (handler), the time (handletime), the note (note_log), the deadline
     * (logdeadline, the inquiry's enddate) and the supplier scope (entrylogscope).
     */
    public static void logTurnsQuote(DynamicObject[] inquiries, String note) {
        for (DynamicObject inquiry : inquiries) {
            DynamicObjectCollection logs = inquiry.getDynamicObjectCollection("entrylog");
            DynamicObject log = logs.addNew();
            log.set("seq", logs.size());
            log.set("turns_log", inquiry.get("turns"));
            log.set("handler_id", RequestContext.get().getCurrUserId());
            log.set("handletime", TimeServiceHelper.now());
            log.set("note_log", note);
            log.set("logdeadline", inquiry.getDate("enddate"));
            log.set("entrylogscope", inquiry.get("supscope"));
        }
        if (inquiries.length > 0) {
            SaveServiceHelper.save(inquiries);
        }
    }

    private static boolean hasValidEntry(DynamicObject quote) {
        for (DynamicObject entry : quote.getDynamicObjectCollection("materialentry")) {
            if (VALID_ENTRY.equals(entry.getString("entrystatus"))) {
                return true;
            }
        }
        return false;
    }

    private static int countValidRows(DynamicObject inquiryRow, List<DynamicObject> quotes) {
        String rowId = inquiryRow.getString("id");
        String rowSrcEntryId = inquiryRow.getString("srcentryid");
        int count = 0;
        for (DynamicObject quote : quotes) {
            for (DynamicObject entry : quote.getDynamicObjectCollection("materialentry")) {
                String srcEntryId = entry.getString("srcentryid");
                boolean matches = srcEntryId != null && !srcEntryId.isEmpty()
                        && (srcEntryId.equals(rowId) || srcEntryId.equals(rowSrcEntryId));
                if (matches && VALID_ENTRY.equals(entry.getString("entrystatus"))
                        && entry.getBigDecimal("price").signum() > 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
