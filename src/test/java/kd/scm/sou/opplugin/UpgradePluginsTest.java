/*
 * Runs the upgrade plug-ins through Upgrades.run and checks both the report text they return and
 * the database rows. Each run first seeds the store from JSON, then passes an SQL script to the
 * runner. Rows are queried straight through DB and compared as the strings that rows() builds, so
 * column order and decimal scale are part of every expectation. The tests cover switching schedule
 * jobs off, counting valid quotes, converting quote currencies, filling material name text,
 * working through pages past the first, and failures whose message carries the progress log.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.Upgrades;

/** The upgrade plug-ins run as the runner runs them, on the samples/upgrade-* data. */
class UpgradePluginsTest {
    /**
     * Plug-in names are given relative to this prefix, so "upgrade.SouScheduleUpgradePlugin" names
     * a class in a sub-package.
     */
    private static final String PKG = "kd.scm.sou.opplugin.";

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }

    /**
     * The store is seeded before the plug-in runs, so the plug-in sees the JSON data; the returned
     * report is expected to begin with "success=true" when the run succeeds.
     */
    private static String upgrade(String json, String plugin, String sql) throws Exception {
        TestData.seed(json);
        return Upgrades.run(PKG + plugin, sql);
    }

    /** Each row's values joined by ':', rows joined by ','. */
    private static String rows(String sql) {
        List<String> out = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", new DBRoute("scm"), sql)) {
            for (Row row : ds) {
                List<String> values = new ArrayList<>();
                // Values come out in the query's column order, and String.valueOf prints null as
                // "null" and decimals with their full scale. For example, fentryid 311 with
                // fvalidnum 2 gives "311:2".
                row.values().values().forEach(v -> values.add(String.valueOf(v)));
                out.add(String.join(":", values));
            }
        }
        return String.join(",", out);
    }

    @Test
    void scheduleJobsSwitchedOffOnlyWhenAllSourcingTablesAreEmpty() throws Exception {
        String sql = read("samples/schedule.sql");
        String query = "select fstatus from T_SCH_SCHEDULE";
        // With an empty store, three of the four schedule rows are switched to 0 and the last
        // keeps 1.
        assertTrue(upgrade("{}", "upgrade.SouScheduleUpgradePlugin", sql).startsWith("success=true"));
        assertEquals("0,0,0,1", rows(query));
        // a row in the last sourcing table checked keeps the jobs as they were
        assertTrue(upgrade("{}", "upgrade.SouScheduleUpgradePlugin", sql + "INSERT INTO T_PUR_COMPARE VALUES ();")
                .startsWith("success=true"));
        assertEquals("1,1,1,1", rows(query));
    }

    @Test
    void validNumCountsValidAuditedQuoteRowsOfTheInquiryRow() throws Exception {
        String result = upgrade(read("samples/upgrade-validnum.json"), "SouInvalidNumUpgradePlugin",
                read("samples/upgrade-validnum.sql"));
        assertTrue(result.startsWith("success=true"), result);
        // A comparison bill without an inquiry number is reported in the text for CMP-02, yet the
        // run as a whole still succeeds.
        assertTrue(result.contains("CMP-02该比价单的询价单号为空。"), result);
        // Entry 311 ends with 2 valid quotes, 312 with 1 and 321 with 7.
        assertEquals("311:2,312:1,321:7", rows("select fentryid, fvalidnum from T_PUR_COMPARENTRY order by fentryid"));
    }

    @Test
    void multiCurrFillsSameCurrencyRowsAndConvertsOtherCurrencyQuotes() throws Exception {
        String result = upgrade(read("samples/upgrade-multicurr.json"), "SouMultiCurrUpgradePlugin",
                read("samples/upgrade-multicurr.sql"));
        assertTrue(result.startsWith("success=true"), result);
        // Every quote ends in currency 1, and on each one the tax-inclusive total equals the
        // amount plus the tax: 113 = 100 + 13, 710 = 639 + 71 and 730 = 657 + 73. The ten decimal
        // places are part of the expected text.
        assertEquals("101:1:113.0000000000:100.0000000000:13.0000000000,102:1:710.0000000000:639.0000000000:71.0000000000,"
                + "103:1:730.0000000000:657.0000000000:73.0000000000",
                rows("select fid, fcurrid, fsumtaxamount, fsumamount, fsumtax from T_PUR_QUOTE order by fid"));
        // Sorting by fid and then fquotecurr keeps quote 101's two entries together: currency 1 at
        // rate 1 and currency 3 at rate 0.5.
        assertEquals("101:1:1.0000000000,101:3:0.5000000000,102:2:7.1000000000,103:2:7.3000000000",
                rows("select fid, fquotecurr, fexrate from T_PUR_QUOTENTRY order by fid, fquotecurr"));
    }

    @Test
    void materialNameTextFilledInDefaultLanguage() throws Exception {
        String result = upgrade(read("samples/upgrade-material.json"), "SouInquiryMaterialUpgradePlugin",
                read("samples/upgrade-material.sql"));
        assertTrue(result.startsWith("success=true"), result);
        // Both entries of material 1 receive "Screw", and material 2's entry receives "Hex nut
        // M8".
        assertEquals("1:Screw,1:Screw,2:Hex nut M8",
                rows("select fmaterialid, fmaterialnametext from T_PUR_INQUIRYENTRY order by fmaterialid"));
    }

    @Test
    void eachPageIsUpgradedPastTheFirst() throws Exception {
        // 201 comparisons: pages of 200 bills
        JSONObject data = JSON.parseObject(read("samples/upgrade-validnum.json"));
        JSONArray compares = data.getJSONArray("sou_compare");
        StringBuilder sql = new StringBuilder(read("samples/upgrade-validnum.sql"));
        // Each added comparison 1000+i has one entry 5000+i pointing at source entry 221 of
        // INQ-2099-01, plus an entry row starting at fvalidnum 0. All 199 must reach 2, including
        // those on the second page.
        for (int i = 0; i < 199; i++) {
            compares.add(JSON.parseObject("{\"id\":" + (1000 + i) + ",\"billno\":\"CMP-P" + i
                    + "\",\"inquiryno\":\"INQ-2099-01\",\"materialentry\":[{\"id\":" + (5000 + i)
                    + ",\"srcentryid\":221}]}"));
            sql.append("INSERT INTO T_PUR_COMPARENTRY (FENTRYID, FVALIDNUM) VALUES (").append(5000 + i).append(", 0);\n");
        }
        // The report is not checked here; the counts below show that every page was processed.
        upgrade(data.toJSONString(), "SouInvalidNumUpgradePlugin", sql.toString());
        assertEquals("199", rows("select count(*) from T_PUR_COMPARENTRY where fentryid >= 5000 and fvalidnum = 2"));
        // The sample's own entries must still come out as they do in a single-page run.
        assertEquals("311:2,312:1", rows("select fentryid, fvalidnum from T_PUR_COMPARENTRY where fentryid < 321 order by fentryid"));

        // 1001 quotes in their inquiry's currency: pages of 1000
        sql = new StringBuilder("INSERT INTO T_PUR_INQUIRY (FBILLNO, FCURRID, FEXCHTYPEID) VALUES ('INQ-2099-01', 1, 5);\n");
        for (int i = 1; i <= 1001; i++) {
            sql.append("INSERT INTO T_PUR_QUOTE (FID, FINQUIRYNO, FCURRID) VALUES (").append(i).append(", 'INQ-2099-01', 1);\n");
            sql.append("INSERT INTO T_PUR_QUOTENTRY (FID, FQUOTECURR, FEXRATE) VALUES (").append(i).append(", 0, 0);\n");
        }
        // An empty store, so all the data comes from the SQL.
        upgrade("{}", "SouMultiCurrUpgradePlugin", sql.toString());
        assertEquals("1001", rows("select count(*) from T_PUR_QUOTENTRY where fquotecurr = 1 and fexrate = 1"));

        // 201 materials with a blank name text: pages of 200
        sql = new StringBuilder();
        for (int i = 1; i <= 201; i++) {
            sql.append("INSERT INTO T_BD_MATERIAL (FID) VALUES (").append(i).append(");\n");
            sql.append("INSERT INTO T_BD_MATERIAL_L (FID, FLOCALEID, FNAME) VALUES (").append(i).append(", 'zh_CN', 'M").append(i).append("');\n");
            // A single space counts as blank name text; each material i has only a zh_CN name
            // "Mi".
            sql.append("INSERT INTO T_PUR_INQUIRYENTRY (FMATERIALID, FMATERIALNAMETEXT) VALUES (").append(i).append(", ' ');\n");
        }
        upgrade("{}", "SouInquiryMaterialUpgradePlugin", sql.toString());
        // H2's || turns the id into text, so material 7 is expected to hold "M7"; the count comes
        // back as the text "201".
        assertEquals("201", rows("select count(*) from T_PUR_INQUIRYENTRY where fmaterialnametext = 'M' || fmaterialid"));
    }

    @Test
    void failingStatementRaisesErrorWithProgressLog() throws Exception {
        // This script makes a statement fail, and the runner's report turns into a thrown
        // KDBizException.
        KDBizException overflow = assertThrows(KDBizException.class, () -> upgrade(
                read("samples/upgrade-multicurr.json"), "SouMultiCurrUpgradePlugin", read("samples/upgrade-multicurr-error.sql")));
        // The message begins with the log lines written before the failure, and it names the
        // column FSUMTAXAMOUNT.
        assertTrue(overflow.getMessage().startsWith("获取总数据量\n共获取1条数据。\n"), overflow.getMessage());
        assertTrue(overflow.getMessage().contains("FSUMTAXAMOUNT"), overflow.getMessage());
        // Quote 102 still holds currency 2 and its oversized total, so the failed update left the
        // row as it was.
        assertEquals("102:2:9999999999999.0000000000", rows("select fid, fcurrid, fsumtaxamount from T_PUR_QUOTE"));

        // Dropping the entry table makes the first update fail. Its parameters, valid number 2 for
        // entry 311, appear in the message together with the table name.
        KDBizException noTable = assertThrows(KDBizException.class, () -> upgrade(read("samples/upgrade-validnum.json"),
                "SouInvalidNumUpgradePlugin", "DROP TABLE T_PUR_COMPARENTRY;"));
        assertTrue(noTable.getMessage().contains("prepare to update,parms:2,311"), noTable.getMessage());
        assertTrue(noTable.getMessage().contains("T_PUR_COMPARENTRY"), noTable.getMessage());
    }
}
