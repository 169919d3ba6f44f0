/*
 * Tests the notice bill's audit, submit and unaudit operations. Each test seeds from
 * samples/notice.json, and the submit and unaudit tests also seed samples/notice-reply.json. They
 * then run the operation through TestData.run and check the stored bill status, the reply rows and
 * the error messages. A refused bill is checked to still hold its earlier status.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class SouNoticeOpTest {

    @BeforeEach
    void seed() throws Exception {
        // Runs before every test, so each test begins from the notice sample.
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples/notice.json")), "UTF-8"));
    }

    @Test
    void auditStampsBillDateAndRepliesOnSampleNotice() {
        // Audit sets status C and stamps today's bill date, then marks every participant row with
        // reply status "2".
        OperationResult result = TestData.run("sou_notice", "audit", 1L);
        assertTrue(result.isSuccess(), result.toString());
        DynamicObject notice = TestData.stored("sou_notice", 1L);
        assertEquals("C", notice.getString("billstatus"));
        assertEquals(LocalDate.now(), notice.getDate("billdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        notice.getDynamicObjectCollection("entryentity").forEach(row -> assertEquals("2", row.getString("replystatus")));
    }

    @Test
    void auditRefusesTypeOneWithoutDueDate() {
        // Notice 2 is of type one and has no due date, so audit refuses it and it keeps status B.
        OperationResult result = TestData.run("sou_notice", "audit", 2L);
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("请录入到期时间"));
        assertEquals("B", TestData.stored("sou_notice", 2L).getString("billstatus"));
    }

    @Test
    void submitRefusesScopeTwoWithoutSuppliersAndPastDueDate() throws Exception {
        // Adds the reply sample's notices before running submit.
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples/notice-reply.json")), "UTF-8"));
        // Notice 1 passes, while notice 2 yields two errors: one for an empty supplier list and
        // one for a due date before now. The checks rely on the errors coming back in that order.
        OperationResult result = TestData.run("sou_notice", "submit", 1L, 2L);
        assertEquals(java.util.List.of(1L), result.getSuccessPkIds());
        assertEquals("B", TestData.stored("sou_notice", 1L).getString("billstatus"));
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("参与供应商不能为空"));
        assertTrue(result.getAllErrorOrValidateInfo().get(1).getMessage().endsWith("到期时间不能小于当前时间。"));
        assertEquals("A", TestData.stored("sou_notice", 2L).getString("billstatus"));
    }

    @Test
    void unauditResetsRepliesAndUnpinsPinnedNotice() throws Exception {
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples/notice-reply.json")), "UTF-8"));
        // Unaudit of notices 3 and 4 moves notice 3 back to A and unpins it. It also removes every
        // reply entry and resets every participant row to reply status "1".
        assertTrue(TestData.run("sou_notice", "unaudit", 3L, 4L).isSuccess());
        DynamicObject notice = TestData.stored("sou_notice", 3L);
        assertEquals("A", notice.getString("billstatus"));
        assertFalse(notice.getBoolean("istop"));
        assertTrue(notice.getDynamicObjectCollection("replyentity").isEmpty());
        notice.getDynamicObjectCollection("entryentity").forEach(row -> assertEquals("1", row.getString("replystatus")));
        assertEquals("1", TestData.stored("sou_notice", 4L).getDynamicObjectCollection("entryentity").get(0).getString("replystatus"));
    }
}
