/*
 * Immutable record of economy-wide figures captured at one point, with every value fixed by the
 * constructor and exposed through getters.
 */
package com.lorretix.model;

import java.math.BigDecimal;

public class EconomySnapshot {

    private final int id;
    /**
     * Kept as a string, separate from the createdAt timestamp held as a long; no parsing or format
     * check happens here.
     */
    private final String snapshotDate;
    private final BigDecimal totalMoney;
    private final int accountCount;
    private final int activeAccounts;
    private final int transactionCount;
    private final BigDecimal moneyCreated;
    private final BigDecimal moneyDestroyed;
    /**
     * Stored as given, not computed from totalMoney and accountCount, so it agrees with them only
     * if the caller supplies it that way.
     */
    private final BigDecimal avgBalance;
    private final long createdAt;

    /**
     * Ten positional arguments, several of the same type. Swapping accountCount and
     * activeAccounts, or moneyCreated and moneyDestroyed, still compiles, so callers must pass
     * values in this parameter order.
     */
    public EconomySnapshot(int id, String snapshotDate, BigDecimal totalMoney, int accountCount,
                           int activeAccounts, int transactionCount, BigDecimal moneyCreated,
                           BigDecimal moneyDestroyed, BigDecimal avgBalance, long createdAt) {
        this.id = id;
        this.snapshotDate = snapshotDate;
        this.totalMoney = totalMoney;
        this.accountCount = accountCount;
        this.activeAccounts = activeAccounts;
        this.transactionCount = transactionCount;
        this.moneyCreated = moneyCreated;
        this.moneyDestroyed = moneyDestroyed;
        this.avgBalance = avgBalance;
        this.createdAt = createdAt;
    }

    public int getId() { return id; }
    public String getSnapshotDate() { return snapshotDate; }
    public BigDecimal getTotalMoney() { return totalMoney; }
    public int getAccountCount() { return accountCount; }
    public int getActiveAccounts() { return activeAccounts; }
    public int getTransactionCount() { return transactionCount; }
    public BigDecimal getMoneyCreated() { return moneyCreated; }
    public BigDecimal getMoneyDestroyed() { return moneyDestroyed; }
    public BigDecimal getAvgBalance() { return avgBalance; }
    public long getCreatedAt() { return createdAt; }
}
