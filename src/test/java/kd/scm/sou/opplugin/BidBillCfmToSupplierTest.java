/*
 * Runs the "tosupplier" operation of sou_bidbillcfm on bills seeded from samples/bidbillcfm.json.
 * It checks three things: the souCompareUpdateSupp payload recorded in Store, the isUpdateASInfo
 * flag left on each stored entry row, and the messages given when a bill is refused. Every test
 * reseeds in seed() before it runs.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

/** The supply-list job of bid confirmations (samples/bidbillcfm.json) through the bindings. */
class BidBillCfmToSupplierTest {

    @BeforeEach
    void seed() throws Exception {
        // The sample is read whole as UTF-8 text and handed to TestData.seed as one string.
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples/bidbillcfm.json")), "UTF-8"));
    }

    private static DynamicObjectCollection rows(long id) {
        return TestData.stored("sou_bidbillcfm", id).getDynamicObjectCollection("entryentity");
    }

    @Test
    void sendsRowsWithWinningSupplierAndFlagsThoseAnswered() {
        assertTrue(TestData.run("sou_bidbillcfm", "tosupplier", 1L).isSuccess());
        String payload = Store.payloads().get(0);
        assertTrue(payload.startsWith("souCompareUpdateSupp "), payload);
        // The payload is the service name, a space, then JSON, so everything after the first space
        // is parsed; the bill sits under "data" keyed by its id as the string "1".
        JSONObject bill = JSON.parseObject(payload.substring(payload.indexOf(' ') + 1)).getJSONObject("data").getJSONObject("1");
        assertEquals("ORG1", bill.getString("purorg"));
        assertEquals("P301", bill.getString("purperson"));
        JSONObject entries = bill.getJSONObject("entry");
        assertEquals(2, entries.size());
        // Sent rows are keyed by row id: row 13 is seq 2, with winning supplier S102 and confirmed
        // tax price 2.26.
        assertEquals("S102", entries.getJSONObject("13").getString("supplier"));
        assertEquals("2", entries.getJSONObject("13").getString("seq"));
        assertEquals("2.26", entries.getJSONObject("13").getString("confirmtaxprice"));
        // Three stored rows but only two sent entries: rows 0 and 2 are flagged, and row 1 is left
        // unflagged.
        assertTrue(rows(1L).get(0).getBoolean("isUpdateASInfo"));
        assertFalse(rows(1L).get(1).getBoolean("isUpdateASInfo"));
        assertTrue(rows(1L).get(2).getBoolean("isUpdateASInfo"));
        // the row without a winning supplier is never sent, so it does not stop the second run
        assertEquals("已生成供货清单，不允许多次生成。", TestData.run("sou_bidbillcfm", "tosupplier", 1L).getMessage());
        // The refused second run records nothing, so the first run's single payload is still the
        // only one.
        assertEquals(1, Store.payloads().size());
    }

    @Test
    void refusesUnauditedAllFlaggedAndRowsAnsweredWithError() {
        // Bill 2 is stopped by validation for not being audited; bill 3 gets the "supply list
        // already generated" message and sends nothing.
        assertEquals("非审核状态的单据不能下推供货清单。",
                TestData.run("sou_bidbillcfm", "tosupplier", 2L).getAllErrorOrValidateInfo().get(0).getMessage());
        assertEquals("已生成供货清单，不允许多次生成。", TestData.run("sou_bidbillcfm", "tosupplier", 3L).getMessage());
        assertTrue(Store.payloads().isEmpty());

        OperationResult refused = TestData.run("sou_bidbillcfm", "tosupplier", 4L);
        assertFalse(refused.isSuccess());
        // A refusal from souCompareUpdateSupp is reported with the row prefix for row 1 and a
        // trailing newline; that row stays unflagged while row 2 is flagged.
        assertEquals("第1行refused by souCompareUpdateSupp\n", refused.getMessage());
        assertFalse(rows(4L).get(0).getBoolean("isUpdateASInfo"));
        assertTrue(rows(4L).get(1).getBoolean("isUpdateASInfo"));
    }
}
