package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the host platform: runs SQL on one in-memory H2 database shared by all routes,
 * created from the classpath resource /schema.sql when first used.
 */
public final class DB {
    private static final String URL = "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1";
    private static Connection connection;

    private DB() {
    }

    public static void execute(DBRoute route, String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            // Here the route only labels the error text, because every route runs on the one H2
            // database; on the platform, the route chooses the database.
            throw failure(route, e);
        }
    }

    /** Runs the statement once for each parameter row. */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(st, params);
                st.addBatch();
            }
            st.executeBatch();
        } catch (SQLException e) {
            throw failure(route, e);
        }
    }

    /** The rows of the query, keyed by column label; params may be null or empty. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement st = connection().prepareStatement(sql)) {
            bind(st, params);
            try (ResultSet rs = st.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw failure(route, e);
        }
        return new DataSet(rows);
    }

    /** Runs an SQL script, e.g. the rows of a data file. */
    public static void runScript(String sql) {
        try {
            RunScript.execute(connection(), new StringReader(sql));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Empties the database back to the schema. */
    public static synchronized void reset() {
        runScript("DROP ALL OBJECTS");
        try {
            loadSchema(connection());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static IllegalStateException failure(DBRoute route, SQLException e) {
        return new IllegalStateException("route " + route.getRouteKey() + ": " + e.getMessage(), e);
    }

    private static void bind(PreparedStatement st, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            st.setObject(i + 1, params[i]);
        }
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            Connection conn = DriverManager.getConnection(URL);
            loadSchema(conn);
            connection = conn;
        }
        return connection;
    }

    private static void loadSchema(Connection conn) throws SQLException {
        try (InputStream in = DB.class.getResourceAsStream("/schema.sql")) {
            if (in == null) {
                throw new IllegalStateException("schema.sql not found on the classpath");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                RunScript.execute(conn, reader);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
