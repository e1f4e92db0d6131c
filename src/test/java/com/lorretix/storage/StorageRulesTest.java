/*
 * Tests SQLiteStorage directly, without a server, on a fresh database in a JUnit temp folder that
 * is initialized before each test and shut down after it. One test checks that a redeemed banknote
 * can be un-redeemed once and then redeemed again. The other logs transactions of several types
 * and ages and checks which ones count as money created or destroyed since a cutoff.
 */
package com.lorretix.storage;

import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The storage rules other jobs rest on, checked on a SQLite database in a temporary folder.
 */
class StorageRulesTest {

    @TempDir
    File dataFolder;

    private SQLiteStorage storage;

    @BeforeEach
    void open() throws Exception {
        storage = new SQLiteStorage(dataFolder);
        storage.initialize();
    }

    @AfterEach
    void close() {
        storage.shutdown();
    }

    @Test
    void unredeemRearmsRedeemedNote() {
        UUID note = UUID.randomUUID();
        UUID player = UUID.randomUUID();
        assertTrue(storage.createBanknote(note, new BigDecimal("50"), player));
        assertTrue(storage.redeemBanknote(note, player));

        // The first unredeem flips the note back; the second finds nothing redeemed and returns
        // false.
        assertTrue(storage.unredeemBanknote(note));
        assertFalse(storage.unredeemBanknote(note), "note is not redeemed any more");
        assertFalse(storage.getBanknote(note).isRedeemed());
        assertTrue(storage.redeemBanknote(note, player), "re-armed note redeems again");
    }

    @Test
    void moneyCreatedAndDestroyedLeavePayAndBanknotesOut() {
        long now = System.currentTimeMillis();
        log(TransactionType.ADMIN_GIVE, "100", now);
        log(TransactionType.PLUGIN_DEPOSIT, "5.25", now);
        log(TransactionType.ADMIN_TAKE, "-30", now);
        log(TransactionType.PAY, "-40", now);
        log(TransactionType.PAY, "40", now);
        log(TransactionType.BANKNOTE_WITHDRAW, "-20", now);
        log(TransactionType.BANKNOTE_DEPOSIT, "20", now);
        // This row is two minutes old, before the one-minute cutoff, so the 1000 is left out.
        log(TransactionType.ADMIN_GIVE, "1000", now - 120_000);

        long cutoff = now - 60_000;
        // Created is 100 + 5.25 = 105.25, and PAY and banknote rows count on neither side.
        // compareTo ignores scale, so the match holds whatever number of decimals the sum carries.
        assertEquals(0, new BigDecimal("105.25").compareTo(storage.getMoneyCreatedSince(cutoff)));
        // Destroyed is the 30 from ADMIN_TAKE, reported as a positive amount.
        assertEquals(0, new BigDecimal("30").compareTo(storage.getMoneyDestroyedSince(cutoff)));
    }

    private void log(TransactionType type, String amount, long timestamp) {
        // Each row gets a fresh random player and zero balances; only its type, amount and time
        // matter to these sums.
        storage.logTransaction(Transaction.builder()
                .playerUuid(UUID.randomUUID()).amount(new BigDecimal(amount))
                .balanceBefore(BigDecimal.ZERO).balanceAfter(BigDecimal.ZERO)
                .type(type).source("test").timestamp(timestamp).build());
    }
}
