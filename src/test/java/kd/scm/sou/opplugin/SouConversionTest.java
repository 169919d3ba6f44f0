/*
 * Pushes source bills to target entities with Host.push, as the conversion runner does, then
 * reloads each target from Store so the assertions see saved values. The push helper seeds a
 * sample file, turns every "key=value" argument after the first into an OperateOption variable,
 * and splits the first argument on commas into source ids. Refused sources show up as texts in the
 * result's reasons instead of as targets.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** The conversion plug-ins, pushed through the bindings as the runner pushes. */
class SouConversionTest {

    private static Host.PushResult push(String sample, String source, String target, String... idsAndOptions) throws Exception {
        TestData.seed(new String(Files.readAllBytes(Paths.get(sample)), "UTF-8"));
        OperateOption option = OperateOption.create();
        // Index 0 holds the ids, so options start at 1; the split limit of 2 keeps any "=" inside
        // a value.
        for (int i = 1; i < idsAndOptions.length; i++) {
            String[] pair = idsAndOptions[i].split("=", 2);
            option.setVariableValue(pair[0], pair[1]);
        }
        Host.PushResult result = Host.push(source, target, idsAndOptions[0].split(","), option);
        // Each in-memory target is swapped for its stored copy, looked up by its id.
        result.targets.replaceAll(t -> TestData.stored(target, t.getLong("id")));
        return result;
    }

    private static List<Long> ids(DynamicObject bill, String entry, String field) {
        return bill.getDynamicObjectCollection(entry).stream().map(r -> r.getLong(field)).collect(Collectors.toList());
    }

    /**
     * Matches calls by their first element, the service name, such as
     * "pm.PurOrderService.batchSetPODefValue".
     */
    private static boolean called(String service) {
        return Store.calls().stream().anyMatch(c -> service.equals(c[0]));
    }

    @Test
    void inquiryToNoticeBuildsTableTakesLastLogScopeAndDropsRepeatedSuppliers() throws Exception {
        Host.PushResult result = push("samples/inquiry.json", "sou_inquiry", "sou_notice", "1,2");
        // Of inquiries 1 and 2, one is past its quote deadline and yields only the "no notice
        // needed" reason, so a single notice is built.
        assertEquals(List.of("报价截止时间已过，不需要发布公告啦。"), result.reasons);
        assertEquals(1, result.targets.size());
        DynamicObject notice = result.targets.get(0);
        String content = notice.getString("content");
        // Cell text is HTML-escaped: <, >, " and & become &lt;, &gt;, &quot; and &amp;.
        assertTrue(content.contains(">Bolt &lt;M8&gt;<") && content.contains(">urgent &quot;A&quot;<"), content);
        assertTrue(content.contains(">Plate, cut<") && content.contains(">Q235 &amp; 3mm<"), content);
        assertTrue(content.contains(">11<") && content.contains(">2.34<") && content.contains(">2099-12-31<"), content);
        assertEquals("询价单：INQ-1", notice.getString("srcbillno"));
        assertEquals("2", notice.getString("supscope"));
        // The notice gets supscope "2" and supplier rows 51 and 52, one row each.
        assertEquals(List.of(51L, 52L), ids(notice, "entryentity", "supplier_id"));
    }

    @Test
    void inquiryToQuoteNumbersAndFillsContacterAndFirstCurrentRoundSupplier() throws Exception {
        DynamicObject quote = push("samples/conversions.json", "sou_inquiry", "sou_quote", "1").targets.get(0);
        assertTrue(quote.getString("billno").startsWith("QUO-"));
        // The quote from inquiry 1 gets a QUO- number, contacter 71, supplier 52, partner 61,
        // turns and count "2", an empty bizstatus, and a call to the last-price auto-fill service.
        assertEquals(71L, quote.getLong("contacter_id"));
        assertEquals(52L, quote.getLong("supplier_id"));
        assertEquals(61L, quote.getLong("bizpartner_id"));
        assertEquals("2", quote.getString("turns"));
        assertEquals("2", quote.getString("count"));
        assertEquals("", quote.getString("bizstatus"));
        assertTrue(called("quo.IQuoteAutoFillService.autoFillLastPriceMap"));

        // Once every stored inquiry has supscope "1", the same push picks supplier 51 and turns
        // "1".
        Store.loadAll("sou_inquiry").forEach(inquiry -> {
            inquiry.set("supscope", "1");
            Store.save(inquiry);
        });
        DynamicObject allScope = Host.push("sou_inquiry", "sou_quote", new Object[] { 1L }, OperateOption.create()).targets.get(0);
        assertEquals(51L, allScope.getLong("supplier_id"));
        assertEquals("1", allScope.getString("turns"));
    }

    @Test
    void inquiryToQuoteFromSourcingMarksOriginOnly() throws Exception {
        // With quote_source=sou the quote is numbered and gets origin "2", but supplier and
        // contacter stay 0 and auto-fill is not called.
        DynamicObject quote = push("samples/conversions.json", "sou_inquiry", "sou_quote", "1", "quote_source=sou").targets.get(0);
        assertEquals("2", quote.getString("origin"));
        assertTrue(quote.getString("billno").startsWith("QUO-"));
        assertEquals(0L, quote.getLong("supplier_id"));
        assertEquals(0L, quote.getLong("contacter_id"));
        assertFalse(called("quo.IQuoteAutoFillService.autoFillLastPriceMap"));
    }

    @Test
    void defaultAuditedEnabledTemplateFillsCompareNotice() throws Exception {
        // Template 2 from samples/noticetpl.json fills the content with the inquiry number, the
        // comparison number and the org name, and its id is stored in noticetpl_id.
        DynamicObject notice = push("samples/noticetpl.json", "sou_compare", "sou_notice", "1").targets.get(0);
        assertEquals("<p>Result of INQ-1: comparison CMP-1 by Purchasing org</p>", notice.getString("content"));
        assertEquals("CMP-1", notice.getString("srcbillno"));
        assertEquals(2L, notice.getLong("noticetpl_id"));
        assertEquals(1L, notice.getLong("srcbillid"));
        assertEquals("询价结果公告", notice.getString("noticetitle"));
    }

    @Test
    void bidBillToNoticeSkipsClosedEnrolmentAndRoundsByUnit() throws Exception {
        Host.PushResult result = push("samples/conversions.json", "sou_bidbill", "sou_notice", "1,2");
        // Bid bill 2 is past enrolment and gives only a reason; the notice for bill 1 shows 3.15
        // and 8.
        assertEquals(List.of("报名截止时间已过，不需要发布公告啦。"), result.reasons);
        assertEquals(1, result.targets.size());
        String content = result.targets.get(0).getString("content");
        assertTrue(content.contains(">3.15<") && content.contains(">8<") && content.contains(">2099-03-01<"), content);
        assertTrue(content.contains(">Bolt &quot;special&quot;<") && content.contains(">3 &lt; t &lt; 4<"), content);
        assertEquals("竞价单：BID-1", result.targets.get(0).getString("srcbillno"));
    }

    @Test
    void compareAndConfirmationToNoticeListWinningSuppliers() throws Exception {
        DynamicObject compare = push("samples/conversions.json", "sou_compare", "sou_notice", "1").targets.get(0);
        // In the table, the quantity 100 sits in the cell just before the escaped supplier name;
        // in the confirmation notice, 2.01 does.
        assertTrue(compare.getString("content").contains(">100</td><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>South Metals &amp; Co<"));
        assertEquals("比价单：CMP-1", compare.getString("srcbillno"));
        assertEquals("询价结果公告", compare.getString("noticetitle"));

        DynamicObject cfm = push("samples/conversions.json", "sou_bidbillcfm", "sou_notice", "1").targets.get(0);
        assertTrue(cfm.getString("content").contains(">2.01</td><td style='height:24px; font-size:14px; border:1px solid #A6C1E4;'>South Metals &amp; Co<"));
        assertEquals("中标通知书：CFM-1", cfm.getString("srcbillno"));
    }

    @Test
    void compareToOrderConvertsUnitsAndTerminatedInquiryRefusesBatch() throws Exception {
        // Compare 2 gives an order whose row 0 has base unit 31 and aux unit 33, with base qty 36
        // and aux qty 3, so 36 / 3 = 12 base units per aux unit.
        DynamicObject order = push("samples/conversions.json", "sou_compare", "pur_order", "2").targets.get(0);
        DynamicObject boxes = order.getDynamicObjectCollection("billentry").get(0);
        assertEquals(31L, boxes.getLong("baseunit_id"));
        assertEquals(33L, boxes.getLong("auxunit_id"));
        // compareTo ignores scale, so 36 and 36.00 count as equal where equals would not.
        assertEquals(0, new BigDecimal(36).compareTo(boxes.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal(3).compareTo(boxes.getBigDecimal("auxqty")));
        DynamicObject kilos = order.getDynamicObjectCollection("billentry").get(1);
        assertEquals(0, new BigDecimal("5.5").compareTo(kilos.getBigDecimal("baseqty")));
        // Row 1 has base qty 5.5 and no aux unit.
        assertNull(kilos.get("auxunit"));
        assertTrue(called("pm.PurOrderService.batchSetPODefValue"));

        // Adding compare 3, whose inquiry is terminated, refuses the whole batch: no order is made
        // and one reason is given.
        Host.PushResult refused = push("samples/conversions.json", "sou_compare", "pur_order", "2,3");
        assertTrue(refused.targets.isEmpty());
        assertEquals(List.of("该询价单已经终止，不允许生成下游单据。"), refused.reasons);
    }

    @Test
    void compareToContractGoesThroughContractServiceUnlessInquiryTerminated() throws Exception {
        assertEquals(1, push("samples/conversions.json", "sou_compare", "conm_purcontract", "2").targets.size());
        assertTrue(called("conm.IContractBotpService.batPurContractDefValue"));
        // The contract push is refused the same way for compare 3.
        Host.PushResult refused = push("samples/conversions.json", "sou_compare", "conm_purcontract", "3");
        assertTrue(refused.targets.isEmpty());
        assertEquals(List.of("该询价单已经终止，不允许生成下游单据。"), refused.reasons);
    }

    @Test
    void confirmationToOrderRecalculatesAmounts() throws Exception {
        DynamicObject order = push("samples/conversions.json", "sou_bidbillcfm", "pur_order", "2").targets.get(0);
        // Row 0 gets tax amount 28.25 and row 1 price 10; totals of 55.00 and 62.15 mean 62.15 −
        // 55.00 = 7.15 of tax across the order.
        assertEquals(0, new BigDecimal("28.25").compareTo(order.getDynamicObjectCollection("materialentry").get(0).getBigDecimal("taxamount")));
        assertEquals(0, new BigDecimal("10").compareTo(order.getDynamicObjectCollection("materialentry").get(1).getBigDecimal("price")));
        assertEquals(0, new BigDecimal("55.00").compareTo(order.getBigDecimal("sumamount")));
        assertEquals(0, new BigDecimal("62.15").compareTo(order.getBigDecimal("sumtaxamount")));
    }

    @Test
    void titleWriteBackOnSaleOutStockSaveOnlyLetsTheSaveThrough() throws Exception {
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples/conversions.json")), "UTF-8"));
        // The save of sale-out-stock 1 succeeds, and delidate, org and row 0's entrysettleorg are
        // all null afterwards.
        assertTrue(TestData.run("scp_saloutstock", "save", 1L).isSuccess());
        DynamicObject stored = TestData.stored("scp_saloutstock", 1L);
        assertNull(stored.get("delidate"));
        assertNull(stored.get("org"));
        assertNull(stored.getDynamicObjectCollection("materialentry").get(0).get("entrysettleorg"));
    }
}
