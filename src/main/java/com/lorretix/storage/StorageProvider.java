package com.lorretix.storage;

import com.lorretix.model.Banknote;
import com.lorretix.model.EconomySnapshot;
import com.lorretix.model.PlayerAccount;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Persistence contract implemented by SQLiteStorage and MySQLStorage and chosen by StorageFactory.
 * All money values are BigDecimal.
 */
public interface StorageProvider {

    /**
     * MySQLStorage builds its connection pool here, so calls made before this have no connection
     * to use.
     */
    void initialize() throws Exception;

    /**
     * MySQLStorage allows this even when initialize never ran.
     */
    void shutdown() throws Exception;

    boolean createAccount(UUID playerId, String username, BigDecimal initialBalance);

    boolean accountExists(UUID playerId);

    PlayerAccount getAccount(UUID playerId);

    PlayerAccount getAccountByName(String username);

    /** Sets a player's balance to an exact value. */
    boolean updateBalance(UUID playerId, BigDecimal newBalance);

    boolean updateUsername(UUID playerId, String newName);

    /** Transfers between two accounts, writing both new balances atomically. */
    boolean atomicTransfer(UUID fromId, UUID toId, BigDecimal amount, BigDecimal newFromBalance, BigDecimal newToBalance);

    /**
     * limit and offset page through the results. For example, offset 20 with limit 10 returns the
     * third page of ten.
     */
    List<PlayerAccount> getTopBalances(int limit, int offset);

    int getAccountCount();

    /** Total money in circulation across all accounts. */
    BigDecimal getTotalMoney();

    /** Counts accounts active since the given epoch millis. */
    int getActivePlayerCount(long cutoffMillis);

    void logTransaction(Transaction transaction);

    /** Fetches transactions involving a player. */
    List<Transaction> getTransactions(UUID playerId, int limit, int offset);

    List<Transaction> getTransactionsByType(UUID playerId, TransactionType type, int limit, int offset);

    int getTransactionCount(UUID playerId);

    /**
     * The millis arguments here and below are epoch milliseconds, the same as the documented
     * cutoff methods.
     */
    void purgeTransactions(long olderThanMillis);

    /** Money created since the given epoch millis. */
    BigDecimal getMoneyCreatedSince(long cutoffMillis);

    /** Money destroyed since the given epoch millis. */
    BigDecimal getMoneyDestroyedSince(long cutoffMillis);

    int getTransactionCountSince(long cutoffMillis);

    boolean createBanknote(UUID id, BigDecimal amount, UUID issuedBy);

    Banknote getBanknote(UUID id);

    /** Marks a banknote as redeemed. */
    boolean redeemBanknote(UUID id, UUID redeemedBy);

    /**
     * Counterpart of redeemBanknote.
     */
    boolean unredeemBanknote(UUID id);

    int purgeInactiveAccounts(long olderThanMillis);

    /** Maps username to UUID for all accounts. */
    Map<String, UUID> getAllNameUuidMappings();

    /** Gets the balance for a player in a specific currency. */
    BigDecimal getCurrencyBalance(UUID playerId, String currencyId);

    /** Sets the balance for a player in a specific currency. */
    boolean setCurrencyBalance(UUID playerId, String currencyId, BigDecimal balance);

    /** Gets all currency balances for a player as a map of currencyId -> balance. */
    Map<String, BigDecimal> getAllCurrencyBalances(UUID playerId);

    /** Saves an economy snapshot. */
    void saveSnapshot(EconomySnapshot snapshot);

    List<EconomySnapshot> getRecentSnapshots(int days);

    /**
     * Snapshot dates are passed as strings, both here and in purgeSnapshotsBefore.
     */
    EconomySnapshot getSnapshotByDate(String date);

    /** Deletes snapshots older than the given date string. */
    void purgeSnapshotsBefore(String date);

    boolean isConnected();
}
