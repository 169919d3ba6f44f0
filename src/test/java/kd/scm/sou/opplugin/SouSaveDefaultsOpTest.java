/*
 * Runs the save-time defaulting plug-ins of the sourcing bills and checks what they store. Each
 * test seeds the store from a sample JSON file, runs an operation through TestData.run or
 * Host.executeOperate, and reads the bills back with TestData.stored. Every test seeds again
 * before it runs, so no result depends on an earlier test. row() reaches one line of a bill's
 * "materialentry" entry, and assertQty compares decimals by value. The tests cover creator and
 * create time, bill type, person and phone looked up from the publisher, base-quantity conversion
 * and the repair operation.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Store;

/** The save-time plug-ins shared by the sourcing bills, run through the bindings. */
class SouSaveDefaultsOpTest {

    /**
     * Sample paths are resolved against the working directory, under samples/, and the file is
     * read as UTF-8 text before it is handed to TestData.seed.
     */
    private static void seed(String sample) throws Exception {
        TestData.seed(new String(Files.readAllBytes(Paths.get("samples/" + sample)), "UTF-8"));
    }

    /**
     * The bill is loaded again on each call, so the row shows the state after the latest
     * operation; indexes count from 0, and an index past the entry's last row makes the list
     * throw.
     */
    private static DynamicObject row(String entity, long id, int index) {
        return TestData.stored(entity, id).getDynamicObjectCollection("materialentry").get(index);
    }

    /**
     * compareTo ignores scale, so "120" matches a stored 120.0000000000 where equals would not;
     * the failure message names the field and prints the whole row.
     */
    private static void assertQty(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " of " + row);
    }

    @Test
    void saveFillsMissingCreatorAndCreateTimeOnly() throws Exception {
        seed("save-defaults.json");
        // The start is taken one second early, so a create time rounded down to the second still
        // passes the >= check below.
        long before = System.currentTimeMillis() - 1000;
        // Both bills are saved in one operation: bill 1 lacks the values and bill 2 already has
        // them.
        assertTrue(TestData.run("sou_notice", "save", 1L, 2L).isSuccess());
        DynamicObject filled = TestData.stored("sou_notice", 1L);
        // Bill 1 gets creator 7 and a fresh create time, while bill 2 keeps its given creator 5
        // and its old time, so only missing values are filled.
        assertEquals(7L, filled.getLong("creator_id"));
        assertTrue(filled.getDate("createtime").getTime() >= before);
        DynamicObject kept = TestData.stored("sou_notice", 2L);
        assertEquals(5L, kept.getLong("creator_id"));
        assertEquals("2000-01-01 08:00:00", kept.getString("createtime"));
    }

    @Test
    void saveGivesDefaultEnabledAuditedBillTypeOfTheFormAndKeepsGivenOne() throws Exception {
        seed("save-defaults.json");
        assertTrue(TestData.run("sou_notice", "save", 1L, 2L).isSuccess());
        // Bill 1 has no bill type and receives the default 501; bill 2 keeps the 502 it was given.
        assertEquals(501L, TestData.stored("sou_notice", 1L).getLong("billtype_id"));
        assertEquals(502L, TestData.stored("sou_notice", 2L).getLong("billtype_id"));
    }

    @Test
    void quoteSaveConvertsMissingBaseQuantitiesAndImportConvertsAll() throws Exception {
        seed("save-baseqty.json");
        // Row 0 has no base quantities, so the save fills both of them in base unit 1; row 1
        // already holds 7 and the plain save keeps it.
        assertTrue(TestData.run("sou_quote", "save", 1L).isSuccess());
        DynamicObject converted = row("sou_quote", 1L, 0);
        assertEquals(1L, converted.getLong("basicunit_id"));
        assertQty("120", converted, "basicqty");
        assertQty("60", converted, "cfmbaseqty");
        assertQty("7", row("sou_quote", 1L, 1), "basicqty");

        // With importtype "1", the same save converts every row, so row 1's given 7 becomes 24 in
        // both base quantities. This runs on the data the first save left behind.
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", "1");
        OperationResult imported = Host.executeOperate("save", "sou_quote", new Object[] { 1L }, option);
        assertTrue(imported.isSuccess());
        assertQty("24", row("sou_quote", 1L, 1), "basicqty");
        assertQty("24", row("sou_quote", 1L, 1), "cfmbaseqty");
    }

    @Test
    void repairRecomputesBillsOfTypeInRangeWithARowUnitOtherThanBase() throws Exception {
        seed("save-baseqty.json");
        // The repair operation is run on repair bill 1 alone; the assertions below show which
        // quotes it changed.
        assertTrue(TestData.run("sou_updatebaseqty", "updatebaseqty", 1L).isSuccess());
        // Quote 2 is recomputed, so its base and confirmed base quantities both become 36.
        assertQty("36", row("sou_quote", 2L, 0), "basicqty");
        assertQty("36", row("sou_quote", 2L, 0), "cfmbaseqty");
        // only the second row's units differ, yet the whole bill is recomputed
        assertQty("1", row("sou_quote", 4L, 0), "basicqty");
        assertQty("60", row("sou_quote", 4L, 1), "basicqty");
        assertQty("48", row("sou_quote", 4L, 1), "cfmbaseqty");
        // every row in its base unit: left alone; out of the date range: left alone
        assertQty("0", row("sou_quote", 3L, 0), "basicqty");
        assertQty("0", row("sou_quote", 3L, 1), "basicqty");
        assertQty("1", row("sou_quote", 5L, 0), "basicqty");
    }

    @Test
    void saveTakesEnabledAuditedPersonNamedAfterLastUnderscoreOfPublisher() throws Exception {
        seed("save-defaults.json");
        assertTrue(TestData.run("sou_bidbill", "save", 1L, 2L).isSuccess());
        DynamicObject found = TestData.stored("sou_bidbill", 1L);
        // person is a reference, and getString gives its id, so "31" is the id of the person whose
        // name matched; the person's phone 555 is copied too.
        assertEquals("31", found.getString("person"));
        assertEquals("555", found.getString("phone"));
        DynamicObject unaudited = TestData.stored("sou_bidbill", 2L);
        // Bill 2's matching person is not audited, so no person is set and the phone 123 the bill
        // already had stays.
        assertNull(unaudited.get("person"));
        assertEquals("123", unaudited.getString("phone"));
    }

    @Test
    void personIsLeftWithoutExternalSystemOrWithCqConfigured() throws Exception {
        // Each setting is tried on freshly seeded data: the external system "eas" switched off,
        // and "cqscm" switched on.
        for (String[] setting : new String[][] { { "eas", "false" }, { "cqscm", "true" } }) {
            seed("save-defaults.json");
            Store.putSetting(setting[0], setting[1]);
            // The operation's result is not checked here; only the stored bill is.
            TestData.run("sou_bidbill", "save", 1L);
            assertNull(TestData.stored("sou_bidbill", 1L).get("person"), setting[0]);
            // An empty phone means nothing was stored, because getString gives "" for a missing
            // value; setting[0] in the message names the case that failed.
            assertEquals("", TestData.stored("sou_bidbill", 1L).getString("phone"), setting[0]);
        }
    }
}
