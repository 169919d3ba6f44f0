package kd.bos.host;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Stand-in for the host platform: runs an upgrade plug-in on the in-memory database, after the
 * rows of a SQL data file.
 */
public final class Upgrades {
    private Upgrades() {
    }

    /** Empties the database, runs the data SQL, then the plug-in; gives its result and the rows of the tables the SQL named. */
    public static String run(String className, String dataSql) throws ReflectiveOperationException {
        DB.reset();
        DB.runScript(dataSql);
        IUpgradeService service = (IUpgradeService) Class.forName(className).getDeclaredConstructor().newInstance();
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
        StringBuilder text = new StringBuilder("success=").append(result.isSuccess());
        text.append("\nlog: ").append(result.getLog()).append("\nerror: ").append(result.getErrorInfo());
        java.util.regex.Matcher tables = java.util.regex.Pattern.compile("(?i)insert\\s+into\\s+(\\w+)").matcher(dataSql);
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        while (tables.find()) {
            seen.add(tables.group(1).toUpperCase());
        }
        for (String table : seen) {
            try (DataSet rows = DB.queryDataSet("runner", new DBRoute("scm"), "select * from " + table)) {
                for (kd.bos.algo.Row row : rows) {
                    text.append("\n").append(table).append(": ").append(row.values());
                }
            }
        }
        return text.toString();
    }
}
