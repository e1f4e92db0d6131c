package com.lorretix.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * SQLite backend, the default. The database is one file in the plugin's data folder. Each call
 * opens its own connection, so the plugin's async tasks never share one; a busy timeout makes a
 * writer wait for another instead of failing at once.
 */
public class SQLiteStorage extends AbstractSQLStorage {

    private final File dataFolder;
    private String jdbcUrl;

    public SQLiteStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override
    public void initialize() throws Exception {
        // The driver is on the server's class path; loading it registers it with DriverManager.
        Class.forName("org.sqlite.JDBC");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        jdbcUrl = "jdbc:sqlite:" + new File(dataFolder, "database.db").getAbsolutePath();
        super.initialize();
    }

    @Override
    protected Connection getConnection() throws SQLException {
        Properties properties = new Properties();
        // Milliseconds a statement waits for another connection's lock before failing.
        properties.setProperty("busy_timeout", "5000");
        return DriverManager.getConnection(jdbcUrl, properties);
    }

    @Override
    protected String getAutoIncrementKeyword() {
        return "AUTOINCREMENT";
    }

    @Override
    protected String varcharOrText(int size) {
        // SQLite does not enforce lengths, so every string column is TEXT.
        return "TEXT";
    }

    @Override
    protected String bigintType() {
        // INTEGER holds 64-bit values, and "INTEGER PRIMARY KEY" is what AUTOINCREMENT needs.
        return "INTEGER";
    }

    @Override
    protected String balanceColumnType() {
        return "TEXT";
    }

    @Override
    protected String getBalanceOrderCast() {
        // As text, "9" would sort above "10".
        return "CAST(balance AS NUMERIC)";
    }

    @Override
    protected String upsertCurrencyBalanceSql() {
        return "INSERT INTO currency_balances (player_uuid, currency_id, balance) VALUES (?, ?, ?) "
                + "ON CONFLICT(player_uuid, currency_id) DO UPDATE SET balance = excluded.balance";
    }

    @Override
    protected boolean indexExists(Connection conn, String table, String index) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM sqlite_master WHERE type = 'index' AND tbl_name = ? AND name = ?")) {
            ps.setString(1, table);
            ps.setString(2, index);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Connections are closed after each call, so nothing stays open here.
     */
    @Override
    public void shutdown() {
    }
}
