/*
 * Writes transaction records to storage and reads them back in pages. Both write paths first check
 * the "transaction-logging" module flag and drop the record without error when it is off. logAsync
 * hands the write to the async scheduler so the caller does not wait, while logSync writes on the
 * calling thread. log builds a record stamped with the current time and routes it through
 * logAsync. The query methods skip the flag and call storage directly.
 */
package com.lorretix.manager;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;
import com.lorretix.storage.StorageProvider;
import com.lorretix.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Transaction logger.
 * Writes are dispatched asynchronously unless {@link #logSync(Transaction)} is used.
 */
public class TransactionLogger {

    private final EconomyProviderPlugin plugin;
    private final StorageProvider storage;

    public TransactionLogger(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
        this.storage = plugin.getStorage();
    }

    /**
     * Log a transaction asynchronously.
     */
    public void logAsync(Transaction transaction) {
        // The flag is read when this is called, not when the scheduled write runs.
        if (!plugin.getEcoConfig().isModuleEnabled("transaction-logging")) return;

        SchedulerUtil.runAsync(plugin, () -> storage.logTransaction(transaction));
    }

    /**
     * Log a transaction on the current thread.
     */
    public void logSync(Transaction transaction) {
        if (!plugin.getEcoConfig().isModuleEnabled("transaction-logging")) return;
        storage.logTransaction(transaction);
    }

    /**
     * Create and log a transaction (convenience method).
     */
    public void log(UUID playerUuid, BigDecimal amount, BigDecimal balanceBefore, BigDecimal balanceAfter,
                    TransactionType type, String source) {
        // The timestamp is taken here, before the async write, so it records when log was called
        // rather than when storage saved the record.
        logAsync(new Transaction.Builder()
                .playerUuid(playerUuid)
                .amount(amount)
                .balanceBefore(balanceBefore)
                .balanceAfter(balanceAfter)
                .type(type)
                .source(source)
                .timestamp(System.currentTimeMillis())
                .build());
    }

    // ================================================================
    // Query methods (run on the calling thread)
    // ================================================================

    public List<Transaction> getTransactions(UUID playerUuid, int page, int pageSize) {
        // Pages are zero-based and become an offset: page 2 with pageSize 10 asks storage for 10
        // rows starting at offset 20.
        return storage.getTransactions(playerUuid, pageSize, page * pageSize);
    }

    public List<Transaction> getTransactionsByType(UUID playerUuid, TransactionType type, int page, int pageSize) {
        // Paging works as in getTransactions, with the type filter applied by storage.
        return storage.getTransactionsByType(playerUuid, type, pageSize, page * pageSize);
    }

    public int getTransactionCount(UUID playerUuid) {
        return storage.getTransactionCount(playerUuid);
    }
}
