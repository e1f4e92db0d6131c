/*
 * Supplies the MySQL and MariaDB dialect for AbstractSQLStorage: SQL type names, an upsert, an
 * index lookup, and connections drawn from a Hikari pool built from the constructor's settings.
 * The pool exists only after initialize, so getConnection must not be called before it, and
 * shutdown closes the pool.
 */
package com.lorretix.storage;

import com.lorretix.libs.hikari.HikariConfig;
import com.lorretix.libs.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MySQLStorage extends AbstractSQLStorage {

    private HikariDataSource dataSource;
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final int poolSize;
    private final int minIdle;
    private final long connectionTimeout;
    private final long maxLifetime;
    private final long keepaliveTime;

    public MySQLStorage(String host, int port, String database, String username, String password,
                        int poolSize, int minIdle, long connectionTimeout, long maxLifetime, long keepaliveTime) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.poolSize = poolSize;
        this.minIdle = minIdle;
        this.connectionTimeout = connectionTimeout;
        this.maxLifetime = maxLifetime;
        this.keepaliveTime = keepaliveTime;
    }

    @Override
    public void initialize() throws Exception {
        // Loading the driver class with initialization runs its static setup, which registers it
        // with JDBC so the mariadb URL below resolves through the plugin's own class loader.
        Class.forName("com.lorretix.libs.mariadb.jdbc.Driver", true, getClass().getClassLoader());

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setJdbcUrl("jdbc:mariadb://" + host + ":" + port + "/" + database + "?characterEncoding=utf8mb4");
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        hikariConfig.setMaximumPoolSize(poolSize);
        hikariConfig.setMinimumIdle(minIdle);
        hikariConfig.setConnectionTimeout(connectionTimeout);
        hikariConfig.setMaxLifetime(maxLifetime);
        hikariConfig.setKeepaliveTime(keepaliveTime);
        // idleTimeout must be less than maxLifetime, or disabled (0)
        long idleTimeout = Math.min(600000, maxLifetime - 60000);
        // Worked values: maxLifetime 1800000 gives min(600000, 1740000) = 600000; maxLifetime
        // 65000 gives 5000, below the 10000 floor, so 0 is used and idle connections are not
        // retired.
        hikariConfig.setIdleTimeout(idleTimeout >= 10000 ? idleTimeout : 0);

        dataSource = new HikariDataSource(hikariConfig);
        // The base initialize runs last so any connection it requests comes from the pool just
        // assigned, not a null field.
        super.initialize();
    }

    @Override
    protected Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    protected String getAutoIncrementKeyword() {
        return "AUTO_INCREMENT";
    }

    @Override
    protected String varcharOrText(int size) {
        return "VARCHAR(" + size + ")";
    }

    @Override
    protected String bigintType() {
        return "BIGINT";
    }

    @Override
    protected String balanceColumnType() {
        // Balances are stored as text, which is why ordering goes through the numeric cast in
        // getBalanceOrderCast.
        return "VARCHAR(64)";
    }

    @Override
    protected String getBalanceOrderCast() {
        // Casting avoids string ordering, where "9.00" would sort above "10.00"; 65 is MySQL's
        // largest DECIMAL precision.
        return "CAST(balance AS DECIMAL(65,2))";
    }

    @Override
    protected String upsertCurrencyBalanceSql() {
        // On a primary or unique key collision the stored balance is replaced with the supplied
        // value, not added to.
        return "INSERT INTO currency_balances (player_uuid, currency_id, balance) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE balance = VALUES(balance)";
    }

    @Override
    protected boolean indexExists(Connection conn, String table, String index) throws SQLException {
        // DATABASE() limits the lookup to the schema of this connection, so same-named tables in
        // other schemas are ignored.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM information_schema.STATISTICS WHERE table_schema = DATABASE() AND table_name = ? AND index_name = ? LIMIT 1")) {
            ps.setString(1, table);
            ps.setString(2, index);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Override
    public void shutdown() {
        // Null when initialize never reached pool creation.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
