/*
 * Tests the quote and comparison bills' operations. Each test picks its starting data with
 * seed(...), either the open sample or the one after audit. It then runs operations and checks
 * stored statuses, messages filtered by ErrorLevel, and calls recorded in Store.calls(). It also
 * checks user messages and the payloads posted to outside services. One test registers the
 * Recorder plug-in in the host bindings for the length of one run, to see which quotes a
 * comparison audit routes to each follow-up operation.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** Quote and comparison jobs on samples/quote-compare.json (open) and samples/quote-compare-audited.json (after audit). */
class SouQuoteCompareOpTest {

    /**
     * Reads a file from the samples folder as UTF-8 and seeds the store from it. Tests that reseed
     * mid-way use this to get back to the starting data.
     */
    private static void seed(String file) throws Exception {
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples/" + file)), "UTF-8"));
    }

    /**
     * Keeps only entries of the given level, so warnings, which do not stop an operation, can be
     * checked apart from errors.
     */
    private static List<String> messages(OperationResult result, ErrorLevel level) {
        return result.getAllErrorOrValidateInfo().stream().filter(i -> i.getLevel() == level)
                .map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Reads from the stored bill, so it reflects what the operation saved.
     */
    private static DynamicObject row(String entity, long id, int index) {
        return TestData.stored(entity, id).getDynamicObjectCollection("materialentry").get(index);
    }

    /**
     * Each recorded call is an Object[] holding the service and method name at [0] and the
     * argument array at [1]. Filtering on [0] counts the invocations of one method.
     */
    private static List<Object[]> calls(String service) {
        return Store.calls().stream().filter(c -> service.equals(c[0])).collect(Collectors.toList());
    }

    @Test
    void quoteSaveStoresWithCreatorAndBaseQty() throws Exception {
        seed("quote-compare.json");
        // Saving quote 14 records creator 7 and fills the first row's base quantity as 100.
        assertTrue(TestData.run("sou_quote", "save", 14L).isSuccess());
        DynamicObject quote = TestData.stored("sou_quote", 14L);
        assertEquals(7L, quote.getLong("creator_id"));
        assertEquals(0, new BigDecimal("100").compareTo(row("sou_quote", 14L, 0).getBigDecimal("basicqty")));
    }

    @Test
    void quoteSubmitWarnsOnMissingRateAndRefusesNoPriceAndZeroRate() throws Exception {
        seed("quote-compare.json");
        // Submit succeeds with only a warning for an empty tax rate on row 2, moves the quote to B
        // and calls verifyQuote once.
        OperationResult good = TestData.run("sou_quote", "submit", 14L);
        assertTrue(good.isSuccess(), good.toString());
        assertTrue(messages(good, ErrorLevel.Warning).get(0).contains("第2行税率为空"));
        assertEquals("B", TestData.stored("sou_quote", 14L).getString("billstatus"));
        assertEquals(1, calls("quo.IQuoInquiryService.verifyQuote").size());

        // Quote 16 has no valid price and quote 17 has an abnormal tax rate on row 1. Both errors
        // are reported and both quotes stay in A.
        OperationResult bad = TestData.run("sou_quote", "submit", 16L, 17L);
        assertFalse(bad.isSuccess());
        List<String> errors = messages(bad, ErrorLevel.Error);
        assertEquals(List.of("请至少对一个商品进行有效报价。", "物料明细第1行，税率值异常，请重新录入税率。"), errors);
        assertEquals("A", TestData.stored("sou_quote", 16L).getString("billstatus"));
        assertEquals("A", TestData.stored("sou_quote", 17L).getString("billstatus"));

        // with the mobile tax-rate option the missing-value text is dropped, but no valid price is still an error
        OperateOption mobile = OperateOption.create();
        mobile.setVariableValue("mobopvartaxrate", "1");
        // Runs through Host.executeOperate so that the option can be passed in.
        assertEquals(List.of("请至少对一个商品进行有效报价。"),
                messages(Host.executeOperate("submit", "sou_quote", new Object[] { 16L }, mobile), ErrorLevel.Error));
    }

    @Test
    void quoteSubmitRefusesSupplierTheInquiryDoesNotAdmit() throws Exception {
        seed("quote-compare.json");
        // Quote 20 passes. Quote 21 is refused naming South Metals and the deadline, and quote 22
        // naming East Tools and round 2, so two errors are reported.
        OperationResult result = TestData.run("sou_quote", "submit", 20L, 21L, 22L);
        List<String> errors = messages(result, ErrorLevel.Error);
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("South Metals") && errors.get(0).contains("deadline"), errors.get(0));
        assertTrue(errors.get(1).contains("East Tools") && errors.get(1).contains("round 2"), errors.get(1));
        assertEquals(List.of("B", "A", "A"), List.of(20L, 21L, 22L).stream()
                .map(id -> TestData.stored("sou_quote", id).getString("billstatus")).collect(Collectors.toList()));
    }

    @Test
    void quoteAuditSetsOpenedOrQuotedAndCallsQuoteService() throws Exception {
        seed("quote-compare.json");
        // Audit marks quote 14 opened (B) and quote 15 quoted (A).
        assertTrue(TestData.run("sou_quote", "audit", 14L, 15L).isSuccess());
        assertEquals("B", TestData.stored("sou_quote", 14L).getString("bizstatus"));
        assertEquals("A", TestData.stored("sou_quote", 15L).getString("bizstatus"));
        // Both quotes go to the quote service in a single call: the first argument is a list of
        // the 2 quotes.
        List<Object[]> audit = calls("quo.IQuoteOperateService.afterQuoteAuditOp");
        assertEquals(1, audit.size());
        assertEquals(2, ((List<?>) ((Object[]) audit.get(0)[1])[0]).size());
    }

    @Test
    void quoteUnauditClearsStatusOnceForAllAndRefusesLateOrSuperseded() throws Exception {
        seed("quote-compare.json");
        // Unaudit clears the business status of both quotes and calls afterQuoteUnAuditOp once
        // with a list of both.
        assertTrue(TestData.run("sou_quote", "unaudit", 11L, 12L).isSuccess());
        assertEquals("", TestData.stored("sou_quote", 11L).getString("bizstatus"));
        assertEquals("", TestData.stored("sou_quote", 12L).getString("bizstatus"));
        List<Object[]> unaudit = calls("quo.IQuoteOperateService.afterQuoteUnAuditOp");
        assertEquals(1, unaudit.size());
        assertEquals(2, ((List<?>) ((Object[]) unaudit.get(0)[1])[0]).size());

        // Quote 18 fails two checks, deadline passed and not the latest quote, gets one error for
        // each and stays audited.
        OperationResult refused = TestData.run("sou_quote", "unaudit", 18L);
        assertEquals(List.of("截止报价时间已过,不允许反审核。", "非本次最新报价，不允许反审核。"), messages(refused, ErrorLevel.Error));
        assertEquals("C", TestData.stored("sou_quote", 18L).getString("billstatus"));
    }

    @Test
    void compareSubmitResetsPushResultAndRefusesSecondComparisonAndExcessQty() throws Exception {
        seed("quote-compare.json");
        // Submitting comparison 201 sets status B and resets pushresult to "0".
        assertTrue(TestData.run("sou_compare", "submit", 201L).isSuccess());
        assertEquals("B", TestData.stored("sou_compare", 201L).getString("billstatus"));
        assertEquals("0", TestData.stored("sou_compare", 201L).getString("pushresult"));

        // Comparison 203 is a second comparison for the same quotes. Its error starts with its
        // bill number and a full-width colon, and it stays in A.
        OperationResult second = TestData.run("sou_compare", "submit", 203L);
        assertFalse(second.isSuccess());
        assertTrue(messages(second, ErrorLevel.Error).get(0).startsWith("CMP-203："));
        assertEquals("A", TestData.stored("sou_compare", 203L).getString("billstatus"));

        // On comparison 205, rows 1 and 2 both confirm material M01, and their combined confirmed
        // quantity exceeds the inquiry quantity. Row 2 also has an abnormal tax rate, and the test
        // expects both errors in that order.
        OperationResult excess = TestData.run("sou_compare", "submit", 205L);
        assertEquals(List.of("报价详情分录第[1, 2]行物料M01的确认数量之和不能超过询价数量，请调整。", "报价详情信息第2行，税率值异常，请重新录入税率。"),
                messages(excess, ErrorLevel.Error));
    }

    /** Records the quotes an operation without plug-ins of its own was run on. */
    public static class Recorder extends AbstractOperationServicePlugIn {
        /**
         * Static and shared between tests, so a test must clear it before use.
         */
        static final List<String> RUNS = new ArrayList<>();

        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            e.getValidExtDataEntities().forEach(x -> RUNS.add(e.getOperationKey() + " " + x.getBillNo()));
        }
    }

    @Test
    void compareAuditAdoptsQuotesConfirmsInquiryAndTellsSuppliers() throws Exception {
        seed("quote-compare.json");
        // The bindings map "entity.operation" keys to plug-in class names. Registering Recorder
        // for the two messaging operations on sou_quote shows which quotes the comparison audit
        // sends to each.
        JSONObject operations = Host.bindings().getJSONObject("operations");
        Recorder.RUNS.clear();
        operations.put("sou_quote.sendmsgtoadopt", new JSONArray(List.of(Recorder.class.getName())));
        operations.put("sou_quote.sendmsgtounadopt", new JSONArray(List.of(Recorder.class.getName())));
        try {
            assertTrue(TestData.run("sou_compare", "audit", 202L).isSuccess());
        } finally {
            operations.remove("sou_quote.sendmsgtoadopt");
            operations.remove("sou_quote.sendmsgtounadopt");
        }
        DynamicObject compare = TestData.stored("sou_compare", 202L);
        // The comparison's bill date is set to its audit date.
        assertEquals(compare.getDate("auditdate"), compare.getDate("billdate"));
        // Quote 11 ends adopted (C), quote 12 partly adopted (D) and quote 13 not adopted (E).
        assertEquals("C", TestData.stored("sou_quote", 11L).getString("bizstatus"));
        assertEquals("D", TestData.stored("sou_quote", 12L).getString("bizstatus"));
        assertEquals("E", TestData.stored("sou_quote", 13L).getString("bizstatus"));
        // The adopted row receives the confirmed quantity 60, tax price 11.3 and note from the
        // comparison, with result "1".
        DynamicObject adopted = row("sou_quote", 11L, 0);
        assertEquals("1", adopted.getString("result"));
        assertEquals(0, new BigDecimal("60").compareTo(adopted.getBigDecimal("cfmqty")));
        assertEquals(0, new BigDecimal("11.3").compareTo(adopted.getBigDecimal("cfmtaxprice")));
        assertEquals("first lot", adopted.getString("cfmnote"));
        assertEquals(0, new BigDecimal("13").compareTo(row("sou_quote", 12L, 0).getBigDecimal("cfmtaxrate")));
        // Quote 12's second row ends with result "2".
        assertEquals("2", row("sou_quote", 12L, 1).getString("result"));
        // The inquiry is confirmed (C), with decider "7" and the audit note copied from the
        // comparison. Its supplier rows follow the quote outcomes C, D, E in order.
        DynamicObject inquiry = TestData.stored("sou_inquiry", 1L);
        assertEquals("C", inquiry.getString("bizstatus"));
        assertEquals("7", inquiry.getString("decider"));
        assertEquals("North for both, South tops up bolts", inquiry.getString("audit"));
        assertEquals(List.of("C", "D", "E"), inquiry.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getString("supentrystatus")).collect(Collectors.toList()));
        // One message goes to each supplier's user, in quote order: adopted to 21, partly adopted
        // to 22, not adopted to 23.
        List<String> contents = Store.messages().stream()
                .map(m -> m.getContent() + " to " + m.getUserIds())
                .collect(Collectors.toList());
        assertEquals(3, contents.size());
        assertTrue(contents.get(0).contains("已采纳") && contents.get(0).endsWith("[21]"), contents.get(0));
        assertTrue(contents.get(1).contains("部分采纳") && contents.get(1).endsWith("[22]"), contents.get(1));
        assertTrue(contents.get(2).contains("未采纳") && contents.get(2).endsWith("[23]"), contents.get(2));
        // The adopted quotes 11 and 12 run sendmsgtoadopt, and quote 13 runs sendmsgtounadopt.
        assertEquals(List.of("sendmsgtoadopt QUO-11", "sendmsgtoadopt QUO-12", "sendmsgtounadopt QUO-13"), Recorder.RUNS);
    }

    @Test
    void compareAuditTellsAnAdoptedSupplierAfterAnUnadoptedOneItWasAdopted() throws Exception {
        seed("quote-compare.json");
        DynamicObject compare = TestData.stored("sou_compare", 202L);
        // Swaps adoption between the second and third quote rows. The later, adopted supplier must
        // still get the adopted text after the not-adopted one.
        compare.getDynamicObjectCollection("quoentry").get(1).set("isadopt", false);
        compare.getDynamicObjectCollection("quoentry").get(2).set("isadopt", true);
        Store.save(compare);
        assertTrue(TestData.run("sou_compare", "audit", 202L).isSuccess());
        assertTrue(Store.messages().get(1).getContent().contains("未采纳"), Store.messages().get(1).getContent());
        assertTrue(Store.messages().get(2).getContent().contains("已采纳"), Store.messages().get(2).getContent());
    }

    @Test
    void compareUnauditReopensQuotesAndInquiryAndRefusesWhatWasMadeFromIt() throws Exception {
        // Starts from the audited sample, so that unaudit has something to undo.
        seed("quote-compare-audited.json");
        // Unaudit puts quotes 11 to 13 back to opened (B), zeroes the confirmed quantity and
        // clears the result. It reopens the inquiry and its supplier rows to B.
        assertTrue(TestData.run("sou_compare", "unaudit", 202L).isSuccess());
        for (long quote = 11L; quote <= 13L; quote++) {
            assertEquals("B", TestData.stored("sou_quote", quote).getString("bizstatus"));
        }
        assertEquals(0, BigDecimal.ZERO.compareTo(row("sou_quote", 11L, 0).getBigDecimal("cfmqty")));
        assertNull(row("sou_quote", 11L, 0).get("result"));
        DynamicObject inquiry = TestData.stored("sou_inquiry", 1L);
        assertEquals("B", inquiry.getString("bizstatus"));
        inquiry.getDynamicObjectCollection("entryentity").forEach(r -> assertEquals("B", r.getString("supentrystatus")));

        // Reseeds because the unaudit above changed the audited data.
        seed("quote-compare-audited.json");
        // Comparison 207 has a purchase order and comparison 209's inquiry is terminated, and each
        // is refused with its own message.
        assertEquals(List.of("已生成采购订单，不允许unaudit"), messages(TestData.run("sou_compare", "unaudit", 207L), ErrorLevel.Error));
        assertEquals(List.of("该询价单已经终止，不允许unaudit"), messages(TestData.run("sou_compare", "unaudit", 209L), ErrorLevel.Error));
        // Comparison 208 has downstream bills, and the refusal names both of them (PO-77 and
        // PC-88). The comparison stays audited.
        OperationResult numbered = TestData.run("sou_compare", "unaudit", 208L);
        assertFalse(numbered.isSuccess());
        assertTrue(numbered.getMessage().contains("PO-77") && numbered.getMessage().contains("PC-88"), numbered.getMessage());
        assertEquals("C", TestData.stored("sou_compare", 208L).getString("billstatus"));
    }

    @Test
    void compareDeleteOfSeveralTakesEachBillsQtyOffItsQuoteRowsOnce() throws Exception {
        seed("quote-compare.json");
        // Both comparisons are deleted in one run. Each one's confirmed quantity is taken once off
        // the sumcompareqty of the quote rows it used, leaving the values checked below.
        assertTrue(TestData.run("sou_compare", "delete", 201L, 203L).isSuccess());
        assertNull(TestData.stored("sou_compare", 201L));
        assertEquals(0, new BigDecimal("120").compareTo(row("sou_quote", 19L, 0).getBigDecimal("sumcompareqty")));
        assertEquals(0, new BigDecimal("60").compareTo(row("sou_quote", 11L, 0).getBigDecimal("sumcompareqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(row("sou_quote", 13L, 0).getBigDecimal("sumcompareqty")));
        assertEquals(0, new BigDecimal("50").compareTo(row("sou_quote", 11L, 1).getBigDecimal("sumcompareqty")));
    }

    @Test
    void compareToOrderAndToContractSendRowsWithQuoteSourceIds() throws Exception {
        // Each pair is an operation key and the outside service it posts to. The test reseeds on
        // every round, so each round starts from the audited sample.
        for (String[] op : new String[][] { { "toorder", "souCompareToOrder" }, { "tocontract", "souCompareToContract" } }) {
            seed("quote-compare-audited.json");
            assertTrue(TestData.run("sou_compare", op[0], 202L).isSuccess());
            String payload = Store.payloads().get(0);
            assertTrue(payload.startsWith(op[1] + " "), payload);
            // The payload is the service name, a space, then JSON whose "data" object is keyed by
            // comparison id.
            JSONObject bill = JSON.parseObject(payload.substring(op[1].length() + 1)).getJSONObject("data").getJSONObject("202");
            assertEquals("ORG1", bill.getString("purorg"));
            assertEquals("PAY30", bill.getString("paycond"));
            // Entries are keyed by comparison row id, and each row carries its supplier, confirmed
            // quantity, confirmed tax price and source bill and entry ids.
            JSONObject entries = bill.getJSONObject("entry");
            assertEquals(3, entries.size());
            JSONObject second = entries.getJSONObject("20203");
            assertEquals("S32", second.getString("supplier"));
            assertEquals(0, new BigDecimal("40").compareTo(second.getBigDecimal("confirmqty")));
            assertEquals(0, new BigDecimal("10.735").compareTo(second.getBigDecimal("confirmtaxprice")));
            assertEquals("1", second.getString("srcbillid"));
            assertEquals("101", second.getString("srcbillentryid"));
            assertEquals("102", entries.getJSONObject("20202").getString("srcbillentryid"));

            // Setting "api.refuse" to row 20203 makes the service refuse. The operation fails with
            // "refused by <service>" followed by a newline.
            Store.putSetting("api.refuse", "20203");
            OperationResult refused = TestData.run("sou_compare", op[0], 202L);
            assertFalse(refused.isSuccess());
            assertEquals("refused by " + op[1] + "\n", refused.getMessage());
        }
    }

    @Test
    void compareSupplyListFlagsSentRowsOnceAndThenBlocksUnaudit() throws Exception {
        seed("quote-compare-audited.json");
        // Sending to the supplier list posts to souCompareUpdateSupp and flags every material row
        // as sent.
        assertTrue(TestData.run("sou_compare", "tosupplier", 202L).isSuccess());
        assertTrue(Store.payloads().get(0).startsWith("souCompareUpdateSupp "));
        TestData.stored("sou_compare", 202L).getDynamicObjectCollection("materialentry")
                .forEach(r -> assertTrue(r.getBoolean("isupdateasinfo")));
        // A second send is refused before posting, so the payload count stays at 1, and the flags
        // then also block unaudit.
        OperationResult again = TestData.run("sou_compare", "tosupplier", 202L);
        assertEquals("已生成供货清单，不允许多次生成。", again.getMessage());
        assertEquals(1, Store.payloads().size());
        assertEquals(List.of("已生成供货清单，不允许unaudit"), messages(TestData.run("sou_compare", "unaudit", 202L), ErrorLevel.Error));

        // Comparison 210 is not audited, so it cannot be pushed.
        assertEquals(List.of("非审核状态的单据不能下推供货清单。"), messages(TestData.run("sou_compare", "tosupplier", 210L), ErrorLevel.Error));
        // On comparison 211 only the first row is refused, and the message is prefixed with that
        // row. The first row stays unflagged, while the second row, which was accepted, is
        // flagged.
        OperationResult refused = TestData.run("sou_compare", "tosupplier", 211L);
        assertFalse(refused.isSuccess());
        assertEquals("第1行refused by souCompareUpdateSupp\n", refused.getMessage());
        assertFalse(row("sou_compare", 211L, 0).getBoolean("isUpdateASInfo"));
        assertTrue(row("sou_compare", 211L, 1).getBoolean("isUpdateASInfo"));
    }

    @Test
    void compareSupplyListSendsEachQuoteCurrencyAndKeepsTheBillsCurrency() throws Exception {
        seed("quote-compare-audited.json");
        // Adds a USD currency and gives the third row that quote currency. Rows are then sent per
        // quote currency, giving two payloads, one of which has settlecurr USD.
        Store.save(Store.fromJson("bd_currency", JSON.parseObject("{\"id\":72,\"number\":\"USD\"}")));
        DynamicObject compare = TestData.stored("sou_compare", 202L);
        compare.getDynamicObjectCollection("materialentry").get(2).set("quotecurr", TestData.stored("bd_currency", 72L));
        Store.save(compare);
        assertTrue(TestData.run("sou_compare", "tosupplier", 202L).isSuccess());
        assertEquals(2, Store.payloads().size());
        assertTrue(Store.payloads().stream().anyMatch(p -> p.contains("\"settlecurr\":\"USD\"")), Store.payloads().toString());
        // The comparison's own currency stays 71 after the send.
        assertEquals(71L, TestData.stored("sou_compare", 202L).getLong("curr_id"));
    }
}
