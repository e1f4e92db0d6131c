/*
 * Immutable record of one balance change, assembled through the nested Builder: each Builder
 * setter stores one field and returns the same builder, and build copies all seven values into a
 * new Transaction whose fields are final. AbstractSQLStorage writes these objects with
 * logTransaction and rebuilds them from rows in readTransactions.
 */
package com.lorretix.model;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One entry of the transaction log, built through {@link Builder}. The amount is signed: money
 * leaving the player is negative.
 */
public class Transaction {

    private final UUID playerUuid;
    private final BigDecimal amount;
    /**
     * Together with balanceAfter this may be null; the storage writes null for it and reads a NULL
     * column back as null.
     */
    private final BigDecimal balanceBefore;
    private final BigDecimal balanceAfter;
    private final TransactionType type;
    /**
     * May be null; the source column of the transactions table accepts NULL.
     */
    private final String source;
    /** Epoch millis. */
    private final long timestamp;

    /**
     * Private, so build is the only way to create an instance; the values are copied at build
     * time, so changing the builder afterwards does not alter a built Transaction.
     */
    private Transaction(Builder builder) {
        this.playerUuid = builder.playerUuid;
        this.amount = builder.amount;
        this.balanceBefore = builder.balanceBefore;
        this.balanceAfter = builder.balanceAfter;
        this.type = builder.type;
        this.source = builder.source;
        this.timestamp = builder.timestamp;
    }

    public static Builder builder() {
        return new Builder();
    }

    public UUID getPlayerUuid() { return playerUuid; }
    public BigDecimal getAmount() { return amount; }
    public BigDecimal getBalanceBefore() { return balanceBefore; }
    public BigDecimal getBalanceAfter() { return balanceAfter; }
    public TransactionType getType() { return type; }
    public String getSource() { return source; }
    public long getTimestamp() { return timestamp; }

    /**
     * Fields left unset stay null (or 0 for the timestamp).
     */
    public static class Builder {

        private UUID playerUuid;
        private BigDecimal amount;
        private BigDecimal balanceBefore;
        private BigDecimal balanceAfter;
        private TransactionType type;
        private String source;
        private long timestamp;

        public Builder playerUuid(UUID playerUuid) { this.playerUuid = playerUuid; return this; }
        public Builder amount(BigDecimal amount) { this.amount = amount; return this; }
        public Builder balanceBefore(BigDecimal balanceBefore) { this.balanceBefore = balanceBefore; return this; }
        public Builder balanceAfter(BigDecimal balanceAfter) { this.balanceAfter = balanceAfter; return this; }
        public Builder type(TransactionType type) { this.type = type; return this; }
        public Builder source(String source) { this.source = source; return this; }
        public Builder timestamp(long timestamp) { this.timestamp = timestamp; return this; }

        /**
         * No field is checked here; AbstractSQLStorage.logTransaction calls methods on the player
         * uuid, amount and type, so those three must be set before a transaction is logged.
         */
        public Transaction build() {
            return new Transaction(this);
        }
    }
}
