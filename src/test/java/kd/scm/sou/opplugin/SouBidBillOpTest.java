/*
 * Runs the sou_bidbill operations (submit, audit, unaudit, startbid, delete, save) on bills seeded
 * from samples/bidbill.json or its -eas and -isc variants. After each run it reads back stored
 * bills, messages, payloads and operation logs through Store. The checks cover status fields, date
 * stamps, validation messages in order, and changes to upstream pm_requirapply rows. Payloads
 * appear only in the tests seeded from the -eas and -isc samples.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.message.MessageInfo;

/** Bid bill jobs (samples/bidbill*.json) through the bindings. */
class SouBidBillOpTest {

    private static void seed(String file) throws Exception {
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples", file)), "UTF-8"));
    }

    /**
     * Keeps every error or validation message in its original order, so a test can compare the
     * whole list at once.
     */
    private static List<String> errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage()).collect(Collectors.toList());
    }

    /**
     * Compares calendar days in the JVM's default zone, so a stamp written during the run counts
     * as today at any time of day.
     */
    private static boolean today(Date date) {
        return LocalDate.now().equals(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
    }

    /**
     * Nulls one header field of the stored bill and saves it back, so the next operation sees the
     * field as empty.
     */
    private static void clear(long id, String field) {
        DynamicObject bill = TestData.stored("sou_bidbill", id);
        bill.set(field, null);
        Store.save(bill);
    }

    /**
     * Reads from the stored copy, so the value is what the operation saved and not what it held in
     * memory.
     */
    private static String row(String entity, long id, String entry, int index, String field) {
        return TestData.stored(entity, id).getDynamicObjectCollection(entry).get(index).getString(field);
    }

    @Test
    void submitResetsPushResult() throws Exception {
        seed("bidbill.json");
        assertTrue(TestData.run("sou_bidbill", "submit", 1L).isSuccess());
        DynamicObject bill = TestData.stored("sou_bidbill", 1L);
        // Submit moves billstatus to B and resets pushresult to "0".
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("0", bill.getString("pushresult"));
    }

    @Test
    void submitRefusesPastEnrolmentLateDeliveryUnpermittedSupplierAndTooFewSuppliers() throws Exception {
        seed("bidbill.json");
        OperationResult result = TestData.run("sou_bidbill", "submit", 2L);
        assertFalse(result.isSuccess());
        // The messages keep a fixed order: the enrolment deadline is before now, the delivery date
        // is not after the result publication time, supplier row 2 lacks query permission for the
        // org, and there are fewer than three suppliers. Billstatus stays A.
        assertEquals(List.of("报名截止时间不能小于当前时间。", "交货日期应晚于公布结果时间。",
                "参与供应商第2行：Supplier C，没有Org One的的竞价查询权限时将无法查看本竞价单，请先给供应商用户授予对应组织权限。",
                "参与供应商不应小于3家。"), errors(result));
        assertEquals("A", TestData.stored("sou_bidbill", 2L).getString("billstatus"));
    }

    @Test
    void auditStampsStatusFillsSourceIdsAndMessagesSupplierUsers() throws Exception {
        seed("bidbill.json");
        assertTrue(TestData.run("sou_bidbill", "audit", 3L).isSuccess());
        DynamicObject bill = TestData.stored("sou_bidbill", 3L);
        assertEquals("A", bill.getString("bidstatus"));
        assertTrue(today(bill.getDate("billdate")));
        // Audit fills source bill id 900 and row id 901 on material row 0, and row id 903 on row
        // 1.
        assertEquals("900/901", row("sou_bidbill", 3L, "materialentry", 0, "prbillid") + "/" + row("sou_bidbill", 3L, "materialentry", 0, "prentryid"));
        assertEquals("903", row("sou_bidbill", 3L, "materialentry", 1, "prentryid"));
        assertEquals(1, Store.messages().size());
        MessageInfo message = Store.messages().get(0);
        // Exactly one message goes out, to users 201 and 202 from sender 7; its mobile link
        // carries formId quo_bidbill, pkId 3, type report and the account id.
        assertEquals(List.of(201L, 202L), message.getUserIds());
        assertEquals("Org One通知：你有竞价单BID-3待竞价，请处理。", message.getContent());
        assertEquals(7L, message.getSenderId());
        assertEquals("http://host/index.html?formId=quo_bidbill&pkId=3&type=report&accountId=acc1", message.getMobContentUrl());
        // without the CQ configuration the upstream rows are left alone
        assertEquals("", row("pm_requirapply", 900L, "materialentry", 0, "sourcestatus"));
    }

    @Test
    void submitAndAuditCompareDeliveryDateOnlyWithResultDate() throws Exception {
        seed("bidbill.json");
        // With resultdate nulled on bills 1 and 3, both operations pass, so the delivery date is
        // checked only when a result date is present.
        clear(1L, "resultdate");
        clear(3L, "resultdate");
        assertTrue(TestData.run("sou_bidbill", "submit", 1L).isSuccess());
        assertTrue(TestData.run("sou_bidbill", "audit", 3L).isSuccess());
    }

    @Test
    void auditRefusesPastEnrolmentLateDeliveryAndTooFewSuppliers() throws Exception {
        seed("bidbill.json");
        OperationResult result = TestData.run("sou_bidbill", "audit", 4L);
        // Audit repeats the submit checks except the supplier permission check, and billstatus
        // stays B.
        assertEquals(List.of("报名截止时间不能小于当前时间。", "交货日期应晚于公布结果时间。", "参与供应商不应小于3家。"), errors(result));
        assertEquals("B", TestData.stored("sou_bidbill", 4L).getString("billstatus"));
    }

    @Test
    void auditWithCqConfigurationSetsUpstreamStatus() throws Exception {
        seed("bidbill-eas.json");
        assertTrue(TestData.run("sou_bidbill", "audit", 1L).isSuccess());
        // Seeded from bidbill-eas.json, audit sets sourcestatus A on upstream rows 0 and 1 of
        // requisition 900.
        assertEquals("A", row("pm_requirapply", 900L, "materialentry", 0, "sourcestatus"));
        assertEquals("A", row("pm_requirapply", 900L, "materialentry", 1, "sourcestatus"));
    }

    @Test
    void unauditClearsBidStatusAndUpstreamStatus() throws Exception {
        seed("bidbill.json");
        // Unaudit returns billstatus to A, nulls bidstatus and clears sourcestatus on upstream row
        // 2.
        assertTrue(TestData.run("sou_bidbill", "unaudit", 5L).isSuccess());
        DynamicObject bill = TestData.stored("sou_bidbill", 5L);
        assertEquals("A", bill.getString("billstatus"));
        assertNull(bill.get("bidstatus"));
        assertEquals("", row("pm_requirapply", 900L, "materialentry", 2, "sourcestatus"));
    }

    @Test
    void unauditOfBatchCancelledWhenAnySupplierRowHasStatus() throws Exception {
        seed("bidbill.json");
        // Bills 5 and 6 run together, and the batch is refused as a whole: bill 5 keeps bidstatus
        // A, bill 6 keeps billstatus C, and upstream row 2 keeps A.
        OperationResult result = TestData.run("sou_bidbill", "unaudit", 5L, 6L);
        assertEquals("项目已经开始进行，不能反审核。", result.getMessage());
        assertEquals("A", TestData.stored("sou_bidbill", 5L).getString("bidstatus"));
        assertEquals("C", TestData.stored("sou_bidbill", 6L).getString("billstatus"));
        assertEquals("A", row("pm_requirapply", 900L, "materialentry", 2, "sourcestatus"));
    }

    @Test
    void startBidStampsOpenDateRefusesUnpaidDepositAndLogs() throws Exception {
        seed("bidbill.json");
        assertTrue(TestData.run("sou_bidbill", "startbid", 7L).isSuccess());
        assertTrue(today(TestData.stored("sou_bidbill", 7L).getDate("opendate")));
        // Supplier row 0 ends in status D and row 2 in status E, and one bos_operatelog entry
        // records "startbid".
        assertEquals("D", row("sou_bidbill", 7L, "supquoentry", 0, "supentrystatus"));
        assertEquals("E", row("sou_bidbill", 7L, "supquoentry", 2, "supentrystatus"));
        assertEquals("startbid", Store.loadAll("bos_operatelog").get(0).getString("operation"));

        // Reseeding brings bill 7 back; running through Host with writeLog set to "false" must
        // leave bos_operatelog empty.
        seed("bidbill.json");
        OperateOption option = OperateOption.create();
        option.setVariableValue("writeLog", "false");
        assertTrue(Host.executeOperate("startbid", "sou_bidbill", new Object[] { 7L }, option).isSuccess());
        assertTrue(Store.loadAll("bos_operatelog").isEmpty());
    }

    @Test
    void startBidOfPausedBillStampsPauseStartOnly() throws Exception {
        seed("bidbill.json");
        // For bill 11, startbid stamps pausestarttime with today and leaves opendate at
        // 2000-01-01.
        assertTrue(TestData.run("sou_bidbill", "startbid", 11L).isSuccess());
        DynamicObject bill = TestData.stored("sou_bidbill", 11L);
        assertTrue(today(bill.getDate("pausestarttime")));
        assertEquals("2000-01-01", bill.getString("opendate").substring(0, 10));
    }

    @Test
    void startBidRefusesTooFewQualifiedBiddingAndNotYetOpenBills() throws Exception {
        seed("bidbill.json");
        // Bill 8 fails the qualification check for Supplier A, bill 9 is already bidding, and bill
        // 10's planned start time has not come.
        assertEquals(List.of("参与供应商（Supplier A）资审未通过。"), errors(TestData.run("sou_bidbill", "startbid", 8L)));
        assertEquals(List.of("项目已在竞价中。"), errors(TestData.run("sou_bidbill", "startbid", 9L)));
        assertEquals(List.of("预计竞价开始时间未到，不能开启竞价。"), errors(TestData.run("sou_bidbill", "startbid", 10L)));
        clear(7L, "opendate");
        // A null opendate gives the same "start time not reached" message as a future one.
        assertEquals(List.of("预计竞价开始时间未到，不能开启竞价。"), errors(TestData.run("sou_bidbill", "startbid", 7L)));
        // The refused bill 8 keeps supplier row 1 at status A.
        assertEquals("A", row("sou_bidbill", 8L, "supquoentry", 1, "supentrystatus"));
    }

    @Test
    void deleteWithoutExternalSystemJustDeletes() throws Exception {
        seed("bidbill.json");
        // With no external system configured, delete removes bill 12 and records no payload.
        assertTrue(TestData.run("sou_bidbill", "delete", 12L).isSuccess());
        assertNull(TestData.stored("sou_bidbill", 12L));
        assertTrue(Store.payloads().isEmpty());
    }

    @Test
    void deleteSendsSourceBillAndRowIdsToEas() throws Exception {
        seed("bidbill-eas.json");
        assertTrue(TestData.run("sou_bidbill", "delete", 2L, 3L).isSuccess());
        assertNull(TestData.stored("sou_bidbill", 2L));
        String payload = Store.payloads().get(0);
        assertTrue(payload.startsWith("souBillDeleteEAS "), payload);
        // Deleting bills 2 and 3 sends one souBillDeleteEAS payload that lists source bill ids
        // under soubid and source row ids under soubidsrcentry.
        assertTrue(payload.contains("\"soubid\":[\"910\",\"900\"]") && payload.contains("\"soubidsrcentry\":[\"911\",\"901\",\"902\"]"), payload);
    }

    @Test
    void saveRefusesRowsWithMismatchedLineTypeAndMissingOrUnconvertibleUnits() throws Exception {
        seed("bidbill.json");
        OperationResult result = TestData.run("sou_bidbill", "save", 13L);
        List<String> errors = errors(result);
        // Bill 13 gives four errors: the first names material M602 and line type "010Material
        // line", and the others carry rows 2, 3 (unit OLD) and 4.
        assertEquals(4, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("M602") && errors.get(0).contains("010Material line"), errors.get(0));
        // The \W* patterns pin only the numbers and codes, so the wording around them can change
        // without failing the test.
        assertTrue(errors.get(1).matches("\\W*2\\W*") && errors.get(2).matches("\\W*3\\W*OLD\\W*") && errors.get(3).matches("\\W*4\\W*"), errors.toString());
        // The refused save leaves pushresult at "1".
        assertEquals("1", TestData.stored("sou_bidbill", 13L).getString("pushresult"));
    }

    @Test
    void saveWithIscHandsNewNumbersToHelperAndClearsAuditFieldsOfCreatorlessBills() throws Exception {
        seed("bidbill-isc.json");
        // With ISC on, the new bill number isc-1 and its row number isc-1_1 go to
        // SouBidBillSaveUtil.beforeAddEntity, and isc-1 then goes to afterAddEntity.
        assertTrue(TestData.run("sou_bidbill", "save", 1L, 2L).isSuccess());
        assertEquals(List.of("SouBidBillSaveUtil.beforeAddEntity [\"isc-1\"] [\"isc-1_1\"]",
                "SouBidBillSaveUtil.afterAddEntity [\"isc-1\"]"), Store.payloads());
        DynamicObject creatorless = TestData.stored("sou_bidbill", 1L);
        // Bill 1 has no creator and ends with all six audit fields null and pushresult "1"; bill 2
        // gets modifier 7 and pushresult "0".
        for (String field : new String[] { "creator", "modifier", "auditor", "createtime", "modifytime", "auditdate" }) {
            assertNull(creatorless.get(field), field);
        }
        assertEquals("1", creatorless.getString("pushresult"));
        DynamicObject created = TestData.stored("sou_bidbill", 2L);
        assertEquals(7L, created.getLong("modifier_id"));
        assertEquals("0", created.getString("pushresult"));
    }
}
