/*
 * Each method opens its own connection through getConnection and closes it with
 * try-with-resources, so no connection or statement is kept between calls and any method can be
 * called from any thread the subclass's connections allow. initialize must run first, because it
 * creates the five tables (accounts, transactions, banknotes, currency_balances, snapshots) that
 * every other method queries. Money values go in as BigDecimal.toPlainString text and come back
 * through new BigDecimal, and the private read helpers map rows back into PlayerAccount,
 * Transaction and EconomySnapshot.
 */
package com.lorretix.storage;

import com.lorretix.model.Banknote;
import com.lorretix.model.EconomySnapshot;
import com.lorretix.model.PlayerAccount;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDBC implementation shared by SQLiteStorage and MySQLStorage. Subclasses supply connections
 * and the SQL fragments that differ between the two dialects. Every query logs its failure and
 * returns false, null, zero or an empty result instead of throwing.
 */
public abstract class AbstractSQLStorage implements StorageProvider {

    /**
     * The factory builds storages without the plugin's logger, so failures go to a logger of
     * their own.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    /** Money amounts are stored as text so no precision is lost. */
    private static final String ACCOUNT_COLUMNS = "uuid, username, balance, first_join, last_seen";
    /**
     * The order matches the seven parameters of the insert in logTransaction; readTransactions
     * reads these columns by name.
     */
    private static final String TRANSACTION_COLUMNS =
            "player_uuid, amount, balance_before, balance_after, type, source, timestamp";
    /**
     * Includes id, which readSnapshot needs; saveSnapshot lists its own columns without id because
     * the table assigns it.
     */
    private static final String SNAPSHOT_COLUMNS =
            "id, snapshot_date, total_money, account_count, active_accounts, transaction_count, "
                    + "money_created, money_destroyed, avg_balance, created_at";

    // ================================================================
    // Dialect hooks
    // ================================================================

    protected abstract Connection getConnection() throws SQLException;

    /**
     * Appended after "PRIMARY KEY" when building the id column of the transactions and snapshots
     * tables.
     */
    protected abstract String getAutoIncrementKeyword();

    /**
     * Used for every text column with its length: 36 for uuids, 64 for usernames and currency ids,
     * 32 for the type, 255 for the source and 10 for snapshot dates.
     */
    protected abstract String varcharOrText(int size);

    /**
     * Used for epoch-millis columns and for the generated id columns.
     */
    protected abstract String bigintType();

    /**
     * Used for every money column; the values written into it are always plain decimal text.
     */
    protected abstract String balanceColumnType();

    /** ORDER BY expression that sorts the text balance column numerically. */
    protected abstract String getBalanceOrderCast();

    /** Parameters: player_uuid, currency_id, balance. */
    protected abstract String upsertCurrencyBalanceSql();

    /**
     * Checked before each CREATE INDEX in initialize, which issues those statements without IF NOT
     * EXISTS, so a second initialize would otherwise fail on the existing index.
     */
    protected abstract boolean indexExists(Connection conn, String table, String index) throws SQLException;

    // ================================================================
    // Schema
    // ================================================================

    /**
     * Creates the tables that are missing, then the indexes that indexExists reports missing.
     */
    @Override
    public void initialize() throws Exception {
        String uuidType = varcharOrText(36);
        String money = balanceColumnType();
        String bigint = bigintType();
        // The id column definition becomes "id <bigint type> PRIMARY KEY <keyword>" and is shared
        // by the transactions and snapshots tables.
        String autoId = "id " + bigint + " PRIMARY KEY " + getAutoIncrementKeyword();

        // Unlike the other methods, initialize does not catch SQLException, so a schema failure
        // propagates to the caller.
        try (Connection conn = getConnection(); Statement st = conn.createStatement()) {
            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so changing a column
            // definition here has no effect on a database that already has the table.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS accounts ("
                    + "uuid " + uuidType + " PRIMARY KEY, "
                    + "username " + varcharOrText(64) + " NOT NULL, "
                    + "balance " + money + " NOT NULL, "
                    + "first_join " + bigint + " NOT NULL, "
                    + "last_seen " + bigint + " NOT NULL)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS transactions ("
                    + autoId + ", "
                    + "player_uuid " + uuidType + " NOT NULL, "
                    + "amount " + money + " NOT NULL, "
                    + "balance_before " + money + ", "
                    + "balance_after " + money + ", "
                    + "type " + varcharOrText(32) + " NOT NULL, "
                    + "source " + varcharOrText(255) + ", "
                    + "timestamp " + bigint + " NOT NULL)");
            // redeemed holds 0 or 1; redeemed_by and redeemed_at stay NULL until redeemBanknote
            // sets them, and unredeemBanknote clears them again.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS banknotes ("
                    + "uuid " + uuidType + " PRIMARY KEY, "
                    + "amount " + money + " NOT NULL, "
                    + "creator_uuid " + uuidType + " NOT NULL, "
                    + "created_at " + bigint + " NOT NULL, "
                    + "redeemed INTEGER NOT NULL DEFAULT 0, "
                    + "redeemed_by " + uuidType + ", "
                    + "redeemed_at " + bigint + ")");
            // The composite key allows one row per player and currency, the key the currency
            // upsert relies on.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS currency_balances ("
                    + "player_uuid " + uuidType + " NOT NULL, "
                    + "currency_id " + varcharOrText(64) + " NOT NULL, "
                    + "balance " + money + " NOT NULL, "
                    + "PRIMARY KEY (player_uuid, currency_id))");
            // The unique date limits the table to one snapshot per day.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS snapshots ("
                    + autoId + ", "
                    + "snapshot_date " + varcharOrText(10) + " NOT NULL UNIQUE, "
                    + "total_money " + money + " NOT NULL, "
                    + "account_count INTEGER NOT NULL, "
                    + "active_accounts INTEGER NOT NULL, "
                    + "transaction_count INTEGER NOT NULL, "
                    + "money_created " + money + " NOT NULL, "
                    + "money_destroyed " + money + " NOT NULL, "
                    + "avg_balance " + money + " NOT NULL, "
                    + "created_at " + bigint + " NOT NULL)");

            if (!indexExists(conn, "transactions", "idx_transactions_player")) {
                st.executeUpdate("CREATE INDEX idx_transactions_player ON transactions (player_uuid)");
            }
            if (!indexExists(conn, "transactions", "idx_transactions_timestamp")) {
                st.executeUpdate("CREATE INDEX idx_transactions_timestamp ON transactions (timestamp)");
            }
        }
    }

    // ================================================================
    // Accounts
    // ================================================================

    @Override
    public boolean createAccount(UUID playerId, String username, BigDecimal initialBalance) {
        // An existing account is left untouched and false is returned, so its balance and username
        // are never overwritten here; the check and the insert use separate connections.
        if (accountExists(playerId)) return false;
        // first_join and last_seen both start at the creation time.
        long now = System.currentTimeMillis();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO accounts (" + ACCOUNT_COLUMNS + ") VALUES (?, ?, ?, ?, ?)")) {
            ps.setString(1, playerId.toString());
            ps.setString(2, username);
            // toPlainString keeps the text free of exponents, for example a value of 1E+3 is
            // stored as "1000", so the text parses back to the same number.
            ps.setString(3, initialBalance.toPlainString());
            ps.setLong(4, now);
            ps.setLong(5, now);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            // Also reached when another thread created the same uuid in between.
            logger.log(Level.SEVERE, "Failed to create account " + playerId, e);
            return false;
        }
    }

    @Override
    public boolean accountExists(UUID playerId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM accounts WHERE uuid = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Any matching row means true; a SQL failure also gives false.
                return rs.next();
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to check account " + playerId, e);
            return false;
        }
    }

    @Override
    public PlayerAccount getAccount(UUID playerId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT " + ACCOUNT_COLUMNS + " FROM accounts WHERE uuid = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Null when no account has this uuid.
                return rs.next() ? readAccount(rs) : null;
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load account " + playerId, e);
            return null;
        }
    }

    /**
     * Names match regardless of case. If two accounts share a name, either may be returned.
     */
    @Override
    public PlayerAccount getAccountByName(String username) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT " + ACCOUNT_COLUMNS + " FROM accounts WHERE LOWER(username) = LOWER(?) LIMIT 1")) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readAccount(rs) : null;
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load account " + username, e);
            return null;
        }
    }

    @Override
    public boolean updateBalance(UUID playerId, BigDecimal newBalance) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE accounts SET balance = ?, last_seen = ? WHERE uuid = ?")) {
            ps.setString(1, newBalance.toPlainString());
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, playerId.toString());
            // Zero updated rows, meaning no account with this uuid, gives false.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to update balance of " + playerId, e);
            return false;
        }
    }

    @Override
    public boolean updateUsername(UUID playerId, String newName) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE accounts SET username = ?, last_seen = ? WHERE uuid = ?")) {
            ps.setString(1, newName);
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, playerId.toString());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to update username of " + playerId, e);
            return false;
        }
    }

    /**
     * Both updates run in one JDBC transaction. If either fails or finds no account, both are
     * rolled back and false is returned. The amount itself is not stored.
     */
    @Override
    public boolean atomicTransfer(UUID fromId, UUID toId, BigDecimal amount, BigDecimal newFromBalance, BigDecimal newToBalance) {
        try (Connection conn = getConnection()) {
            // With auto-commit off, neither update becomes visible until the commit below.
            conn.setAutoCommit(false);
            // One statement is reused for both updates with new parameters; unlike updateBalance
            // this does not touch last_seen.
            try (PreparedStatement ps = conn.prepareStatement("UPDATE accounts SET balance = ? WHERE uuid = ?")) {
                ps.setString(1, newFromBalance.toPlainString());
                ps.setString(2, fromId.toString());
                int fromRows = ps.executeUpdate();
                ps.setString(1, newToBalance.toPlainString());
                ps.setString(2, toId.toString());
                int toRows = ps.executeUpdate();
                // A uuid with no account updates zero rows; for example from found (1 row) and to
                // missing (0 rows) rolls back the debit that already ran and returns false.
                if (fromRows == 0 || toRows == 0) {
                    conn.rollback();
                    return false;
                }
                conn.commit();
                return true;
            } catch (SQLException e) {
                // Rolls back, then rethrows so the outer catch logs and returns false.
                conn.rollback();
                throw e;
            } finally {
                // Restores auto-commit before try-with-resources closes the connection, on every
                // path including the early returns.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to transfer " + amount + " from " + fromId + " to " + toId, e);
            return false;
        }
    }

    @Override
    public List<PlayerAccount> getTopBalances(int limit, int offset) {
        List<PlayerAccount> result = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT " + ACCOUNT_COLUMNS + " FROM accounts ORDER BY " + getBalanceOrderCast()
                             + " DESC LIMIT ? OFFSET ?")) {
            ps.setInt(1, limit);
            ps.setInt(2, offset);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(readAccount(rs));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load top balances", e);
        }
        // If reading fails partway, the rows already read are still returned.
        return result;
    }

    @Override
    public int getAccountCount() {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM accounts")) {
            // queryInt returns 0 when the query yields no row.
            return queryInt(ps);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to count accounts", e);
            return 0;
        }
    }

    /**
     * Summed here as BigDecimal rather than in SQL, so the total is exact.
     */
    @Override
    public BigDecimal getTotalMoney() {
        BigDecimal total = BigDecimal.ZERO;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT balance FROM accounts");
             ResultSet rs = ps.executeQuery()) {
            // Every balance row is read and parsed, so this walks the whole accounts table; "0.1"
            // plus "0.2" gives exactly 0.3.
            while (rs.next()) {
                total = total.add(new BigDecimal(rs.getString(1)));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to sum balances", e);
            // On failure zero is returned, not the partial sum.
            return BigDecimal.ZERO;
        }
        return total;
    }

    @Override
    public int getActivePlayerCount(long cutoffMillis) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM accounts WHERE last_seen >= ?")) {
            ps.setLong(1, cutoffMillis);
            return queryInt(ps);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to count active players", e);
            return 0;
        }
    }

    @Override
    public int purgeInactiveAccounts(long olderThanMillis) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM accounts WHERE last_seen < ?")) {
            ps.setLong(1, olderThanMillis);
            return ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to purge inactive accounts", e);
            return 0;
        }
    }

    @Override
    public Map<String, UUID> getAllNameUuidMappings() {
        Map<String, UUID> result = new HashMap<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT username, uuid FROM accounts");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Keys keep the stored case; if two accounts share a username, the row read last
                // wins.
                result.put(rs.getString(1), UUID.fromString(rs.getString(2)));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load name mappings", e);
        }
        return result;
    }

    // ================================================================
    // Transactions
    // ================================================================

    @Override
    public void logTransaction(Transaction transaction) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO transactions (" + TRANSACTION_COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, transaction.getPlayerUuid().toString());
            // logTransaction needs the uuid, amount and type set, since methods are called on them
            // directly.
            ps.setString(2, transaction.getAmount().toPlainString());
            // plain turns a null balance into a SQL NULL instead of failing.
            ps.setString(3, plain(transaction.getBalanceBefore()));
            ps.setString(4, plain(transaction.getBalanceAfter()));
            // Stored by enum name; readTransactions turns it back with TransactionType.valueOf,
            // which throws for a name no longer in the enum.
            ps.setString(5, transaction.getType().name());
            ps.setString(6, transaction.getSource());
            // A timestamp never set on the builder is stored as 0.
            ps.setLong(7, transaction.getTimestamp());
            ps.executeUpdate();
        } catch (SQLException e) {
            // Failures are only logged; the caller gets no signal that the entry is missing.
            logger.log(Level.SEVERE, "Failed to log transaction for " + transaction.getPlayerUuid(), e);
        }
    }

    /** Newest first. */
    @Override
    public List<Transaction> getTransactions(UUID playerId, int limit, int offset) {
        List<Transaction> result = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT " + TRANSACTION_COLUMNS + " FROM transactions WHERE player_uuid = ? "
                             + "ORDER BY timestamp DESC, id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, playerId.toString());
            ps.setInt(2, limit);
            ps.setInt(3, offset);
            readTransactions(ps, result);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load transactions of " + playerId, e);
        }
        return result;
    }

    /** Newest first. */
    @Override
    public List<Transaction> getTransactionsByType(UUID playerId, TransactionType type, int limit, int offset) {
        List<Transaction> result = new ArrayList<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT " + TRANSACTION_COLUMNS + " FROM transactions WHERE player_uuid = ? AND type = ? "
                             + "ORDER BY timestamp DESC, id DESC LIMIT ? OFFSET ?")) {
            ps.setString(1, playerId.toString());
            // Matches the enum name written by logTransaction.
            ps.setString(2, type.name());
            ps.setInt(3, limit);
            ps.setInt(4, offset);
            readTransactions(ps, result);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load transactions of " + playerId, e);
        }
        return result;
    }

    @Override
    public int getTransactionCount(UUID playerId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM transactions WHERE player_uuid = ?")) {
            ps.setString(1, playerId.toString());
            return queryInt(ps);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to count transactions of " + playerId, e);
            return 0;
        }
    }

    @Override
    public void purgeTransactions(long olderThanMillis) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM transactions WHERE timestamp < ?")) {
            ps.setLong(1, olderThanMillis);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to purge transactions", e);
        }
    }

    /**
     * Payments and banknotes only move money between players, so they are left out.
     */
    @Override
    public BigDecimal getMoneyCreatedSince(long cutoffMillis) {
        // Only positive amounts are summed, so this is money added by types other than the
        // excluded transfers.
        return sumMintedAmounts(cutoffMillis, 1);
    }

    /**
     * Returned as a positive figure. Payments and banknotes are left out, as for money created.
     */
    @Override
    public BigDecimal getMoneyDestroyedSince(long cutoffMillis) {
        // The negative amounts sum to a negative total, which is flipped: -5 and -2.5 give -7.5,
        // returned as 7.5.
        return sumMintedAmounts(cutoffMillis, -1).negate();
    }

    @Override
    public int getTransactionCountSince(long cutoffMillis) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM transactions WHERE timestamp >= ?")) {
            ps.setLong(1, cutoffMillis);
            return queryInt(ps);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to count transactions", e);
            return 0;
        }
    }

    // ================================================================
    // Banknotes
    // ================================================================

    @Override
    public boolean createBanknote(UUID id, BigDecimal amount, UUID issuedBy) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO banknotes (uuid, amount, creator_uuid, created_at, redeemed) VALUES (?, ?, ?, ?, 0)")) {
            ps.setString(1, id.toString());
            ps.setString(2, amount.toPlainString());
            ps.setString(3, issuedBy.toString());
            ps.setLong(4, System.currentTimeMillis());
            // Reusing an existing note uuid fails on the primary key, which is logged and returns
            // false.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to create banknote " + id, e);
            return false;
        }
    }

    @Override
    public Banknote getBanknote(UUID id) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT uuid, amount, creator_uuid, created_at, redeemed, redeemed_by, redeemed_at "
                             + "FROM banknotes WHERE uuid = ?")) {
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                // Read as text first because the column is NULL until the note is redeemed.
                String redeemedBy = rs.getString("redeemed_by");
                // For an unredeemed note redeemed_at is NULL, which ResultSet.getLong returns as
                // 0.
                return new Banknote(
                        UUID.fromString(rs.getString("uuid")),
                        new BigDecimal(rs.getString("amount")),
                        UUID.fromString(rs.getString("creator_uuid")),
                        rs.getLong("created_at"),
                        rs.getInt("redeemed") != 0,
                        redeemedBy != null ? UUID.fromString(redeemedBy) : null,
                        rs.getLong("redeemed_at"));
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load banknote " + id, e);
            return null;
        }
    }

    /**
     * The anti-dupe guard: the single conditional UPDATE changes a row only while the note is
     * unredeemed, so of two redeems of one note exactly one returns true.
     */
    @Override
    public boolean redeemBanknote(UUID id, UUID redeemedBy) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE banknotes SET redeemed = 1, redeemed_by = ?, redeemed_at = ? WHERE uuid = ? AND redeemed = 0")) {
            ps.setString(1, redeemedBy.toString());
            ps.setLong(2, System.currentTimeMillis());
            ps.setString(3, id.toString());
            // Zero rows covers both an unknown note and one already redeemed; both give false, as
            // does a SQL failure.
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to redeem banknote " + id, e);
            return false;
        }
    }

    /**
     * Re-arms a redeemed note. Returns false when the note is missing or not redeemed.
     */
    @Override
    public boolean unredeemBanknote(UUID id) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE banknotes SET redeemed = 0, redeemed_by = NULL, redeemed_at = NULL WHERE uuid = ? AND redeemed = 1")) {
            ps.setString(1, id.toString());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to unredeem banknote " + id, e);
            return false;
        }
    }

    // ================================================================
    // Currency balances
    // ================================================================

    /** Zero when the player has no row for the currency. */
    @Override
    public BigDecimal getCurrencyBalance(UUID playerId, String currencyId) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT balance FROM currency_balances WHERE player_uuid = ? AND currency_id = ?")) {
            ps.setString(1, playerId.toString());
            ps.setString(2, currencyId);
            try (ResultSet rs = ps.executeQuery()) {
                // A player with no row for the currency and a failed query both read as zero.
                return rs.next() ? new BigDecimal(rs.getString(1)) : BigDecimal.ZERO;
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load " + currencyId + " balance of " + playerId, e);
            return BigDecimal.ZERO;
        }
    }

    @Override
    public boolean setCurrencyBalance(UUID playerId, String currencyId, BigDecimal balance) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(upsertCurrencyBalanceSql())) {
            ps.setString(1, playerId.toString());
            ps.setString(2, currencyId);
            ps.setString(3, balance.toPlainString());
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to set " + currencyId + " balance of " + playerId, e);
            return false;
        }
    }

    @Override
    public Map<String, BigDecimal> getAllCurrencyBalances(UUID playerId) {
        Map<String, BigDecimal> result = new HashMap<>();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT currency_id, balance FROM currency_balances WHERE player_uuid = ?")) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Keyed by currency id; a player with no currency rows gets an empty map.
                    result.put(rs.getString(1), new BigDecimal(rs.getString(2)));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load currency balances of " + playerId, e);
        }
        return result;
    }

    // ================================================================
    // Snapshots
    // ================================================================

    /**
     * The id of the snapshot is ignored; the table assigns one. A second snapshot for the same
     * date fails on the unique date and is logged.
     */
    @Override
    public void saveSnapshot(EconomySnapshot snapshot) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO snapshots (snapshot_date, total_money, account_count, active_accounts, "
                             + "transaction_count, money_created, money_destroyed, avg_balance, created_at) "
                             + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // Stored as given; getRecentSnapshots compares these as text, so dates must use the
            // yyyy-MM-dd form to order correctly.
            ps.setString(1, snapshot.getSnapshotDate());
            ps.setString(2, snapshot.getTotalMoney().toPlainString());
            ps.setInt(3, snapshot.getAccountCount());
            ps.setInt(4, snapshot.getActiveAccounts());
            ps.setInt(5, snapshot.getTransactionCount());
            ps.setString(6, snapshot.getMoneyCreated().toPlainString());
            ps.setString(7, snapshot.getMoneyDestroyed().toPlainString());
            ps.setString(8, snapshot.getAvgBalance().toPlainString());
            ps.setLong(9, snapshot.getCreatedAt());
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to save snapshot " + snapshot.getSnapshotDate(), e);
        }
    }

    /**
     * Snapshots of the last {@code days} days, today included, oldest first. Dates are
     * yyyy-MM-dd text, so comparing them as text compares them as dates.
     */
    @Override
    public List<EconomySnapshot> getRecentSnapshots(int days) {
        List<EconomySnapshot> result = new ArrayList<>();
        // days = 7 starts six days before today, so today plus six earlier days; days = 1 means
        // today only, and days of 0 or less start at tomorrow or later and so normally match
        // nothing.
        String since = LocalDate.now().minusDays(days - 1L).toString();
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT " + SNAPSHOT_COLUMNS + " FROM snapshots WHERE snapshot_date >= ? ORDER BY snapshot_date ASC")) {
            ps.setString(1, since);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(readSnapshot(rs));
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load recent snapshots", e);
        }
        return result;
    }

    @Override
    public EconomySnapshot getSnapshotByDate(String date) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT " + SNAPSHOT_COLUMNS + " FROM snapshots WHERE snapshot_date = ?")) {
            ps.setString(1, date);
            try (ResultSet rs = ps.executeQuery()) {
                // Null when no snapshot has exactly this date text.
                return rs.next() ? readSnapshot(rs) : null;
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to load snapshot " + date, e);
            return null;
        }
    }

    @Override
    public void purgeSnapshotsBefore(String date) {
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM snapshots WHERE snapshot_date < ?")) {
            // Strict comparison, so the snapshot on the given date is kept.
            ps.setString(1, date);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to purge snapshots before " + date, e);
        }
    }

    /**
     * Opens a connection and asks the driver whether it is still valid.
     */
    @Override
    public boolean isConnected() {
        try (Connection conn = getConnection()) {
            // The argument is a timeout in seconds; a failure to get a connection lands in the
            // catch and returns false without logging.
            return conn.isValid(2);
        } catch (Exception e) {
            return false;
        }
    }

    // ================================================================
    // Helpers
    // ================================================================

    private PlayerAccount readAccount(ResultSet rs) throws SQLException {
        // Columns are read by name, so this works with any select that includes the
        // ACCOUNT_COLUMNS names.
        return new PlayerAccount(
                UUID.fromString(rs.getString("uuid")),
                rs.getString("username"),
                new BigDecimal(rs.getString("balance")),
                rs.getLong("first_join"),
                rs.getLong("last_seen"));
    }

    private void readTransactions(PreparedStatement ps, List<Transaction> into) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Both balances may be NULL and stay null in the built transaction.
                String before = rs.getString("balance_before");
                String after = rs.getString("balance_after");
                into.add(Transaction.builder()
                        .playerUuid(UUID.fromString(rs.getString("player_uuid")))
                        .amount(new BigDecimal(rs.getString("amount")))
                        .balanceBefore(before != null ? new BigDecimal(before) : null)
                        .balanceAfter(after != null ? new BigDecimal(after) : null)
                        .type(TransactionType.valueOf(rs.getString("type")))
                        .source(rs.getString("source"))
                        .timestamp(rs.getLong("timestamp"))
                        .build());
            }
        }
    }

    private EconomySnapshot readSnapshot(ResultSet rs) throws SQLException {
        // Needs the id column, which SNAPSHOT_COLUMNS includes and saveSnapshot's insert does not.
        return new EconomySnapshot(
                rs.getInt("id"),
                rs.getString("snapshot_date"),
                new BigDecimal(rs.getString("total_money")),
                rs.getInt("account_count"),
                rs.getInt("active_accounts"),
                rs.getInt("transaction_count"),
                new BigDecimal(rs.getString("money_created")),
                new BigDecimal(rs.getString("money_destroyed")),
                new BigDecimal(rs.getString("avg_balance")),
                rs.getLong("created_at"));
    }

    /**
     * Sums the amounts with the given sign since the cutoff, leaving out PAY and both banknote
     * types. Amounts are text, so the sign is checked here rather than in SQL.
     */
    private BigDecimal sumMintedAmounts(long cutoffMillis, int signum) {
        BigDecimal total = BigDecimal.ZERO;
        try (Connection conn = getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT amount FROM transactions WHERE timestamp >= ? AND type NOT IN (?, ?, ?)")) {
            ps.setLong(1, cutoffMillis);
            ps.setString(2, TransactionType.PAY.name());
            ps.setString(3, TransactionType.BANKNOTE_WITHDRAW.name());
            ps.setString(4, TransactionType.BANKNOTE_DEPOSIT.name());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal amount = new BigDecimal(rs.getString(1));
                    // Zero amounts match neither sign: for amounts 10, -4 and 0, signum 1 sums to
                    // 10 and signum -1 to -4.
                    if (amount.signum() == signum) {
                        total = total.add(amount);
                    }
                }
            }
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to sum transaction amounts", e);
            return BigDecimal.ZERO;
        }
        return total;
    }

    private static int queryInt(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            // A result with no row gives 0.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    private static String plain(BigDecimal value) {
        // Keeps null as null so nullable money columns receive SQL NULL.
        return value != null ? value.toPlainString() : null;
    }
}
