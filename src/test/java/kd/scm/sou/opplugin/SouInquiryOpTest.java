/*
 * Runs the inquiry bill's submit, audit, unaudit, openbid and delete operations end to end against
 * the sample in samples/inquiry-ops.json. Each test runs an operation through TestData.run on
 * fixed bill ids. It then checks the OperationResult's success ids and per-bill messages against
 * the stored bills, the messages sent and the payloads posted. Where a test needs a state the
 * sample lacks, it first loads the stored bill, changes it and saves it through Store, and only
 * then runs the operation.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.message.MessageInfo;
import kd.bos.host.Values;

/** The inquiry operations (samples/inquiry-ops.json), run through the bindings. */
class SouInquiryOpTest {

    /**
     * Seeds again before every test, so each test starts from the sample data rather than from the
     * data an earlier test changed.
     */
    @BeforeEach
    void seed() throws Exception {
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples/inquiry-ops.json")), "UTF-8"));
    }

    /**
     * Keys every error or validation entry by the bill's primary key. When one bill has several
     * entries, the merge function joins their messages with "|" in the order they arrive, so a
     * bill with two errors maps to "first|second". Without the merge function, Collectors.toMap
     * would throw IllegalStateException on the repeated key.
     */
    private static Map<Object, String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream()
                .collect(Collectors.toMap(e -> e.getPkValue(), e -> e.getMessage(), (a, b) -> a + "|" + b));
    }

    /** Stores a changed copy of a stored bill. */
    private static void change(String entity, long id, String field, Object value) {
        // Each call is its own load, set and save, so a test can chain several calls to build up a
        // state step by step.
        DynamicObject bill = TestData.stored(entity, id);
        bill.set(field, value);
        Store.save(bill);
    }

    /**
     * Reads the row from whatever bill object it is given, so it reflects unsaved changes when
     * given an unsaved bill.
     */
    private static DynamicObject row(DynamicObject bill, String entry, int index) {
        return bill.getDynamicObjectCollection(entry).get(index);
    }

    @Test
    void submitRefusesPastEndDateAndSharedPartnerAndSubmitsTheGoodDraft() {
        // Three drafts are submitted in one run. Only bill 1 passes; bill 2 is refused for a quote
        // deadline earlier than now, and bill 3 for suppliers that belong to the same business
        // partner.
        OperationResult result = TestData.run("sou_inquiry", "submit", 1L, 2L, 3L);
        assertEquals(List.of(1L), result.getSuccessPkIds());
        assertEquals("报价截止时间不能小于当前时间。", errors(result).get(2L));
        // Uses startsWith because the message goes on after the supplier list; result.toString()
        // is shown if the assertion fails.
        assertTrue(errors(result).get(3L).startsWith("以下供应商同属一个商务伙伴：[North Supply, North Supply Branch]"), result.toString());
        // The passing bill moves to status B, while the refused bill 3 keeps its draft status A.
        assertEquals("B", TestData.stored("sou_inquiry", 1L).getString("billstatus"));
        assertEquals("A", TestData.stored("sou_inquiry", 3L).getString("billstatus"));
    }

    @Test
    void submitChecksUnitsCurrencyAndSupplierPermission() {
        // Bill 1 is altered so that one submit hits every check at once: supcurrtype "2",
        // supplier-permission checking on, a first row pointing at unit id 99, and a new row using
        // unit 31, which is disabled just below.
        DynamicObject bill = TestData.stored("sou_inquiry", 1L);
        bill.set("supcurrtype", "2");
        bill.set("checkperm", true);
        row(bill, "materialentry", 0).set("unit_id", 99L);
        bill.getDynamicObjectCollection("materialentry").addNew().set("unit", TestData.stored("bd_measureunits", 31L));
        Store.save(bill);
        change("bd_measureunits", 31L, "enable", "0");
        Store.save(Store.fromJson("perm_userperm", JSON.parseObject(
                "{\"id\":1,\"user\":9,\"org\":100,\"app\":\"SE7/UZFDVIE\",\"entity\":\"quo_inquiry\",\"permitem\":\"47150e89000000ac\"}")));
        // All failures for bill 1 come back in one message, so the checks below only look for
        // substrings.
        String message = errors(TestData.run("sou_inquiry", "submit", 1L)).get(1L);
        // With supcurrtype "2" the submit requires an exchange-rate table and an exchange-rate
        // date, and bill 1 has neither.
        assertTrue(message.contains("汇率表不允许为空") && message.contains("汇率日期不允许为空"), message);
        assertTrue(message.contains("第1行，没有这个计量单位") && message.contains("第行2，计量单位已被禁用"), message);
        // supplier 52's partner user 9 holds the permission, supplier 51's partner user 8 does not
        assertTrue(message.contains("参与供应商第1行：North Supply，没有Purchasing org的的询价查询权限"), message);
        // Only suppliers whose partner user lacks the permission are named, so South Metals must
        // not appear.
        assertTrue(!message.contains("South Metals"), message);
    }

    @Test
    void auditStampsEnrolmentFillsSuppliersNotifiesAdminsUpdatesUpstreamAndLogsFirstRound() {
        // Audit applies the same deadline check as submit, so bill 5 is refused and only bill 4 is
        // audited.
        OperationResult result = TestData.run("sou_inquiry", "audit", 4L, 5L);
        assertEquals(List.of(4L), result.getSuccessPkIds());
        assertEquals("报价截止时间不能小于当前时间。", errors(result).get(5L));
        DynamicObject inquiry = TestData.stored("sou_inquiry", 4L);
        assertEquals("C", inquiry.getString("billstatus"));
        assertEquals("A", inquiry.getString("bizstatus"));
        // The bill date is stamped with the day of the audit and compared as a local date in the
        // system time zone.
        assertEquals(LocalDate.now(), inquiry.getDate("billdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        // The material row carries the upstream purchase request's bill id 91 and entry id 911,
        // stored as strings.
        assertEquals("91", row(inquiry, "materialentry", 0).getString("prbillid"));
        assertEquals("911", row(inquiry, "materialentry", 0).getString("prentryid"));
        // Every supplier row takes the inquiry's end date as its deadline and "1" as its round.
        for (DynamicObject supplier : inquiry.getDynamicObjectCollection("entryentity")) {
            assertEquals(inquiry.getDate("enddate"), supplier.getDate("deadline"));
            assertEquals("1", supplier.getString("entryturns"));
        }
        // The audit also writes back to upstream request 91, whose row gets sourcestatus "A".
        assertEquals("A", row(TestData.stored("pm_purapplybill", 91L), "materialentry", 0).getString("sourcestatus"));
        DynamicObjectCollection log = inquiry.getDynamicObjectCollection("entrylog");
        // A first audit writes exactly one log row, noted as the first round.
        assertEquals(1, log.size());
        assertEquals("首轮", log.get(0).getString("note_log"));
        // Exactly one notice goes out, addressed to users 8 and 9 together. The sender is the
        // bill's person ("Buyer"), and the mobile link ends with the form, primary key, type and
        // account query.
        assertEquals(1, Store.messages().size());
        MessageInfo message = Store.messages().get(0);
        assertEquals("[8, 9]", message.getUserIds().toString());
        assertEquals("Purchasing org通知：你有询价单INQ-4待报价，请处理。", message.getContent());
        assertEquals("Buyer", message.getSenderName());
        assertTrue(message.getMobContentUrl().endsWith("formId=quo_inquiry&pkId=4&type=report&accountId=acct-1"));
    }

    @Test
    void auditWithoutPersonSendsAsCreator() {
        DynamicObject bill = TestData.stored("sou_inquiry", 4L);
        // With person cleared and creator set to user 8, the sender name falls back to the
        // creator's name.
        bill.set("person", null);
        bill.set("creator", TestData.stored("bos_user", 8L));
        Store.save(bill);
        assertTrue(TestData.run("sou_inquiry", "audit", 4L).isSuccess());
        assertEquals("North admin", Store.messages().get(0).getSenderName());
    }

    @Test
    void unauditClearsStatusResetsShownSuppliersUpdatesUpstreamAndInvalidatesQuotes() {
        // Unaudit moves bill 8 back to A and clears its business status.
        assertTrue(TestData.run("sou_inquiry", "unaudit", 8L).isSuccess());
        DynamicObject inquiry = TestData.stored("sou_inquiry", 8L);
        assertEquals("A", inquiry.getString("billstatus"));
        assertEquals("", inquiry.getString("bizstatus"));
        // Only the first supplier row has its round, deadline and supplier status cleared; the
        // second row keeps supplierbizstatus "A".
        DynamicObject shown = row(inquiry, "entryentity", 0);
        assertEquals("", shown.getString("entryturns"));
        assertNull(shown.getDate("deadline"));
        assertEquals("", shown.getString("supplierbizstatus"));
        assertEquals("A", row(inquiry, "entryentity", 1).getString("supplierbizstatus"));
        // The upstream request 92 has its sourcestatus cleared.
        assertEquals("", row(TestData.stored("pm_purapplybill", 92L), "materialentry", 0).getString("sourcestatus"));
        // Every row of quote 83 is set to entry status "B".
        TestData.stored("sou_quote", 83L).getDynamicObjectCollection("materialentry")
                .forEach(r -> assertEquals("B", r.getString("entrystatus")));
    }

    @Test
    void unauditRefusesQuotedAndConvertedInquiries() {
        // Bill 6 already has a supplier quote and bill 9 has a downstream bill, so each gets its
        // own refusal.
        Map<Object, String> errors = errors(TestData.run("sou_inquiry", "unaudit", 6L, 9L));
        assertEquals("已有供应商报价，不允许反审核。", errors.get(6L));
        assertEquals("存在下游单据，不允许反审核。", errors.get(9L));
        // A refused unaudit leaves bill 9 audited (C).
        assertEquals("C", TestData.stored("sou_inquiry", 9L).getString("billstatus"));
    }

    @Test
    void openBidOpensQuotedRowsAndQuotesAndWritesQuoteStatistics() {
        // Opens bids on bill 6, which has two quotes.
        OperationResult result = TestData.run("sou_inquiry", "openbid", 6L);
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject inquiry = TestData.stored("sou_inquiry", 6L);
        assertEquals("B", inquiry.getString("bizstatus"));
        // The opener is stored as id 7 and the open date is filled in.
        assertEquals(7L, inquiry.getLong("opener"));
        assertTrue(inquiry.getDate("opendate") != null);
        // Every supplier row is marked opened ("B"), and so are both quotes 81 and 82.
        inquiry.getDynamicObjectCollection("entryentity").forEach(r -> assertEquals("B", r.getString("supentrystatus")));
        assertEquals("B", TestData.stored("sou_quote", 81L).getString("bizstatus"));
        assertEquals("B", TestData.stored("sou_quote", 82L).getString("bizstatus"));
        // Statistics over the two quotes are 1000 from supplier 51 and 1200 from supplier 52. So
        // the minimum is 1000 (51), the maximum 1200 (52) and the average (1000+1200)/2 = 1100.
        // compareTo is used so that a different scale such as 1100.00 still matches.
        assertEquals(2, inquiry.getInt("quotenum"));
        assertEquals(2, inquiry.getInt("supquonum"));
        assertEquals(0, new BigDecimal("1000").compareTo(inquiry.getBigDecimal("minsumamount")));
        assertEquals(51L, inquiry.getLong("minsupplier_id"));
        assertEquals(0, new BigDecimal("1200").compareTo(inquiry.getBigDecimal("maxsumamount")));
        assertEquals(52L, inquiry.getLong("maxsupplier_id"));
        assertEquals(0, new BigDecimal("1100").compareTo(inquiry.getBigDecimal("avgsumamount")));
        // Each material row counts its valid quotes, here 2.
        assertEquals(2, row(inquiry, "materialentry", 0).getInt("validnum"));
    }

    @Test
    void openBidRefusesWithTheJoinedReasons() {
        // Bill 7 fails two conditions, not audited and deadline not reached, and these come back
        // joined into one message.
        Map<Object, String> errors = errors(TestData.run("sou_inquiry", "openbid", 7L, 8L));
        assertEquals("项目未审核、未到报价截止时间，不能开标。", errors.get(7L));
        assertEquals("没有供应商报价，不允许开标。", errors.get(8L));
        // The changes below build on each other within this test, because each is saved before the
        // next operation runs.
        change("sou_inquiry", 6L, "bizstatus", "B");
        assertEquals("项目已开标，无需重复开标。", errors(TestData.run("sou_inquiry", "openbid", 6L)).get(6L));
        change("sou_inquiry", 6L, "bizstatus", "E");
        assertEquals("项目已终止，不能开标。", errors(TestData.run("sou_inquiry", "openbid", 6L)).get(6L));
        // With opentype "3" and a future end date, the refusal says the bid opens by itself when
        // the deadline arrives.
        change("sou_inquiry", 6L, "bizstatus", "A");
        change("sou_inquiry", 6L, "opentype", "3");
        change("sou_inquiry", 6L, "enddate", Values.toDate("2099-12-31 18:00:00"));
        assertEquals("报价截止时间到达后会自动开标，不需要手动开标。", errors(TestData.run("sou_inquiry", "openbid", 6L)).get(6L));
        // With opentype "4", a past end date and both quotes set to status B, no quote counts as
        // valid.
        change("sou_inquiry", 6L, "opentype", "4");
        change("sou_inquiry", 6L, "enddate", Values.toDate("2000-01-31 18:00:00"));
        change("sou_quote", 81L, "billstatus", "B");
        change("sou_quote", 82L, "billstatus", "B");
        assertEquals("没有有效的报价单，不允许开标。", errors(TestData.run("sou_inquiry", "openbid", 6L)).get(6L));
    }

    @Test
    void deleteSendsSourceIdsOutsideAndRefusesConvertedInquiry() {
        // Bill 10 is deleted, while bill 9 is refused because it has a downstream bill.
        OperationResult result = TestData.run("sou_inquiry", "delete", 9L, 10L);
        assertEquals(List.of(10L), result.getSuccessPkIds());
        assertEquals("存在下游单据，不允许删除。", errors(result).get(9L));
        assertNull(TestData.stored("sou_inquiry", 10L));
        assertTrue(TestData.stored("sou_inquiry", 9L) != null);
        // The deleted bill's source ids go out in one payload: the service name, a space, then
        // JSON listing inquiry "93" and entries "931" and "932".
        assertEquals(1, Store.payloads().size());
        String payload = Store.payloads().get(0);
        assertTrue(payload.startsWith("souBillDeleteEAS ") && payload.contains("\"inquiry\":[\"93\"]")
                && payload.contains("\"931\"") && payload.contains("\"932\""), payload);
    }

    @Test
    void deleteWithoutExternalSystemSendsNothing() {
        // With the "eas" setting turned off, the delete still succeeds but no payload is posted.
        Store.putSetting("eas", "false");
        assertTrue(TestData.run("sou_inquiry", "delete", 10L).isSuccess());
        assertNull(TestData.stored("sou_inquiry", 10L));
        assertTrue(Store.payloads().isEmpty());
    }
}
