/*
 * Feeds rows to the sou_inquiry import through Imports.run and checks the text report it returns.
 * The report is a summary line followed by "  row N: message" lines for refused bills. The tests
 * also check the save operation's unit check, the ISC payloads for new numbers, and that bills
 * without a creator lose their audit fields. Every test starts from samples/import.json.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Imports;
import kd.bos.host.Store;

/** The inquiry import (samples/import.json, samples/import-rows.json) and its save defaults. */
class SouInquiryImportTest {

    @BeforeEach
    void seed() throws Exception {
        TestData.seed(read("samples/import.json"));
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }

    /**
     * Ids of 100000 and up separate imported bills from seeded ones, matching saved=[100000,
     * 100001] in the report; returns null when no bill has that number.
     */
    private static DynamicObject imported(String billno) {
        return Store.loadAll("sou_inquiry").stream().filter(b -> billno.equals(b.getString("billno")) && b.getLong("id") >= 100000)
                .findFirst().orElse(null);
    }

    /** Imports one bill of one material row given as JSON, with the unit column required or not. */
    private static String importOne(boolean unitRequired, String bill) throws Exception {
        // The mapping makes the materialentry unit column required or optional, matched by number,
        // and the one bill is wrapped as the only row.
        return Imports.run("sou_inquiry", "{\"mapping\":{\"entries\":{\"materialentry\":{\"cols\":{\"unit\":{\"mustInput\":"
                + unitRequired + ",\"basedataProp\":\"number\"}}}}},\"rows\":[" + bill + "]}");
    }

    @Test
    void importStoresGoodBillsAndLogsEachRefusedBillOnItsLine() throws Exception {
        String result = Imports.run("sou_inquiry", read("samples/import-rows.json"));
        // Two bills are saved with ids 100000 and 100001, five bills fail, and billno is reported
        // as the override field.
        assertTrue(result.startsWith("success=true saved=[100000, 100001] failed=5 override fields=[billno]"), result);
        List<String> expected = List.of("row 5: 该询价单的物料“M-99”不存在。", "row 6: 该询价单的物料“M-42”不可用。",
                "row 6: 该询价单的物料“M-43”未审核。", "row 6: 该询价单的物料“M-44”的基本单位“kg”不可用。",
                "row 9: 价内税（含税）不是合法输入，请检查计税类型。", "row 10: 必录项为空，请检查物料。");
        // Each expected line must be followed by a newline or end the report, so it cannot match
        // as the start of a longer line.
        expected.forEach(line -> assertTrue(result.contains("\n  " + line + "\n") || result.endsWith("\n  " + line), line + " in " + result));
        // row 11 gets SouBillTplImportValidator's line-type error, then one unit error per entry row; matched by the numbers they carry
        List<String> row11 = result.lines().filter(line -> line.startsWith("  row 11: ")).toList();
        // The first pattern carries the material and line type, and each later one carries an
        // entry row number, with the unit for rows 2 and 3.
        List<String> row11Patterns = List.of("\\W*M-41\\W*LT-SERVICEService\\W*", "\\W*1\\W*", "\\W*2\\W*kg\\W*", "\\W*3\\W*doz\\W*", "\\W*4\\W*");
        assertEquals(row11Patterns.size(), row11.size(), result);
        for (int i = 0; i < row11.size(); i++) {
            assertTrue(row11.get(i).matches("  row 11: " + row11Patterns.get(i)), row11.get(i));
        }
        // 1 summary line + 6 expected lines + 5 row-11 lines = 12 lines.
        assertEquals(12, result.split("\n").length, result);
        // with ISC on, only the number not yet stored goes to the ISC helpers; the bill without a creator loses its audit fields
        assertEquals(List.of("SouInquirySaveUtil.beforeAddEntity [\"inq-new1\"] [\"inq-new1_3\",\"inq-new1_2\",\"inq-new1_1\"]",
                "SouInquirySaveUtil.afterAddEntity [\"inq-new1\"]"), Store.payloads());
        DynamicObject fresh = imported("INQ-NEW1");
        assertNull(fresh.get("creator"));
        assertNull(fresh.get("createtime"));
        // Material row 1 of the new bill ends with basicqty 24.
        assertEquals(0, new BigDecimal("24").compareTo(fresh.getDynamicObjectCollection("materialentry").get(1).getBigDecimal("basicqty")));
        // The existing INQ-OLD keeps creator 7.
        assertEquals(7L, imported("INQ-OLD").getLong("creator_id"));
    }

    @Test
    void saveOfStoredInquiriesChecksUnitsAndClearsAuditFieldsWithoutCreator() {
        Store.save(Store.fromJson("sou_inquiry", JSON.parseObject("{\"id\":2,\"billno\":\"INQ-2\",\"billstatus\":\"A\","
                + "\"auditor\":{\"$entity\":\"bos_user\",\"id\":7},\"materialentry\":[{\"id\":21,\"seq\":1,"
                + "\"material\":{\"$entity\":\"bd_material\",\"id\":41},\"unit\":{\"$entity\":\"bd_measureunits\",\"id\":31},\"qty\":1}]}")));
        Store.save(Store.fromJson("sou_inquiry", JSON.parseObject("{\"id\":3,\"billno\":\"INQ-3\",\"billstatus\":\"A\","
                + "\"materialentry\":[{\"id\":31,\"seq\":1,\"material\":{\"$entity\":\"bd_material\",\"id\":41},"
                + "\"unit\":{\"$entity\":\"bd_measureunits\",\"id\":34},\"qty\":1}]}")));
        // Bills 1 and 2 save; bill 3 fails with a single error carrying row 1 and unit doz.
        OperationResult result = TestData.run("sou_inquiry", "save", 1L, 2L, 3L);
        assertEquals(List.of(1L, 2L), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        String message = result.getAllErrorOrValidateInfo().get(0).getMessage();
        assertTrue(message.matches("\\W*1\\W*doz\\W*"), message);
        assertTrue(Store.payloads().isEmpty(), Store.payloads().toString());
        // Bill 2 was stored with an auditor but no creator, and it loses the auditor; no ISC
        // payload is recorded.
        assertNull(TestData.stored("sou_inquiry", 2L).get("auditor"));
        assertEquals(7L, TestData.stored("sou_inquiry", 1L).getLong("creator_id"));
    }

    @Test
    void importChecksRequiredUnitLetsTaxInPriceThroughWithExternalSystemAndSurvivesAllDropped() throws Exception {
        String noUnit = "{\"billno\":\"INQ-U\",\"taxtype\":\"1\",\"materialentry\":[{\"material\":{\"$entity\":\"bd_material\",\"number\":\"M-41\"}}]}";
        String required = importOne(true, noUnit);
        // Nothing is saved, and the missing required unit is reported on row 1.
        assertTrue(required.startsWith("success=true saved=[] failed=1") && required.contains("row 1: 必录项为空，请检查计量单位。"), required);
        // Unknown material M-99 still fails with the unit optional.
        assertTrue(importOne(false, "{\"billno\":\"INQ-X\",\"materialentry\":[{\"material\":{\"number\":\"M-99\"}}]}")
                .startsWith("success=true saved=[] failed=1"));
        // With the "eas" setting on, tax type "3" is imported instead of refused as it was on
        // report row 9.
        Store.putSetting("eas", "true");
        String taxInPrice = importOne(true, "{\"billno\":\"INQ-T\",\"taxtype\":\"3\",\"materialentry\":[{\"material\":"
                + "{\"$entity\":\"bd_material\",\"number\":\"M-41\"},\"unit\":{\"$entity\":\"bd_measureunits\",\"number\":\"pcs\"}}]}");
        assertTrue(taxInPrice.contains("failed=0") && imported("INQ-T") != null, taxInPrice);
    }
}
