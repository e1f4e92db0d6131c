/*
 * Checks the plugin's integrations as other plug-ins see them. These are the Vault Economy service
 * loaded from Bukkit's services manager, the PlaceholderAPI placeholders, and LuckPerms meta and
 * prefixes. Each is driven through TestServer lines such as "vault", "papi", "meta" and "prefix",
 * or by calling the service directly. A Recorder logs each before event and complete event in
 * order and can cancel the before event, so a test can check that a cancel stops both the money
 * move and the complete event.
 */
package com.lorretix.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorretix.TestServer;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.event.EconomyTransactionEvent;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Vault provider, the PlaceholderAPI expansion and the LuckPerms meta overrides. */
class HooksTest {

    @TempDir
    Path dir;

    /** Another plug-in's listener: records both events, cancels the first while told to. */
    public static class Recorder implements Listener {
        /**
         * Copy-on-write because the events can fire off the main thread while the test reads the
         * list.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /**
         * Volatile so a flag set by the test is seen by a handler on another thread.
         */
        volatile boolean cancel;

        @EventHandler
        public void before(EconomyTransactionEvent e) {
            seen.add(e.getType() + " " + e.getAmount());
            // The flag is read on each event, so flipping it affects only later calls.
            e.setCancelled(cancel);
        }

        @EventHandler
        public void after(EconomyTransactionCompleteEvent e) {
            seen.add("done " + e.getAmount() + " -> " + e.getBalanceAfter());
        }
    }

    @Test
    void vaultDepositAndWithdrawMoveMoneyLogAndFireEvents() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            Recorder recorder = new Recorder();
            Bukkit.getPluginManager().registerEvents(recorder, test.plugin());
            test.run("join Steve");
            UUID steve = Bukkit.getOfflinePlayer("Steve").getUniqueId();

            // Deposit of 5 on the main thread: 100 becomes 105.
            assertTrue(test.run("vault deposit Steve 5").contains("SUCCESS amount=5.0 balance=105.0"));
            // Off the main thread, as another plug-in's async task calls it: the events are async.
            EconomyResponse withdrawn = Bukkit.getServicesManager().load(Economy.class)
                    .withdrawPlayer(Bukkit.getOfflinePlayer(steve), 3);
            // Settled before checking, so the off-thread withdraw's events are already in the
            // recorder.
            test.server().settle();
            assertTrue(withdrawn.transactionSuccess(), withdrawn.errorMessage);
            assertEquals(102.0, withdrawn.balance);
            // Each move fires its before event, then its complete event; withdraw amounts are
            // negative, and 105 - 3 = 102.
            assertEquals(List.of("PLUGIN_DEPOSIT 5.00", "done 5.00 -> 105.00",
                    "PLUGIN_WITHDRAW -3.00", "done -3.00 -> 102.00"), recorder.seen);
            // Each Vault move is logged once, with Vault as its source.
            assertEquals("5.00", logged(test, steve, TransactionType.PLUGIN_DEPOSIT));
            assertEquals("-3.00", logged(test, steve, TransactionType.PLUGIN_WITHDRAW));

            recorder.cancel = true;
            String out = test.run("vault deposit Steve 50", "vault withdraw Steve 50", "balance Steve");
            // With cancel on, both calls fail and the balance stays at 102.
            assertTrue(out.contains("deposit Steve 50.0: FAILURE") && out.contains("withdraw Steve 50.0: FAILURE"), out);
            assertTrue(out.contains("$102.00"), out);
            // Only the two cancelled before events were added: 4 + 2 = 6.
            assertEquals(6, recorder.seen.size(), "no completion after a cancel");
        }
    }

    @Test
    void vaultRefusesBadAmountsAndOverdraw() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            // Tries negative, below-minimum, NaN and overdraw amounts, then has and balance reads,
            // then a player who never joined.
            String out = test.run("join Steve", "vault deposit Steve -1", "vault withdraw Steve -1",
                    "vault deposit Steve 0.004", "vault withdraw Steve NaN", "vault withdraw Steve 100.01",
                    "vault has Steve 100.01", "vault balance Steve", "vault deposit Ghost 50", "vault balance Ghost");
            assertTrue(out.contains("error=Cannot deposit a negative amount")
                    && out.contains("error=Cannot withdraw a negative amount"), out);
            // 0.004 is below the minimum, so nothing moves and the response reports an amount of
            // 0.
            assertTrue(out.contains("0.004: FAILURE amount=0.0 balance=100.0 error=Amount is below the minimum"), out);
            assertTrue(out.contains("NaN: FAILURE") && out.contains("100.01: FAILURE amount=0.0 balance=100.0 error=Insufficient funds"), out);
            assertTrue(out.contains("has Steve 100.01 = false") && out.contains("balance Steve = 100.0"), out);
            // No account would store the money: refused, and nothing stays behind in the cache.
            assertTrue(out.contains("Ghost 50.0: FAILURE amount=0.0 balance=0.0 error=Player has no account")
                    && out.contains("balance Ghost = 0.0"), out);
            // Only the starting balance was logged: none of the refused calls left a row.
            UUID steve = Bukkit.getOfflinePlayer("Steve").getUniqueId();
            assertEquals(List.of(TransactionType.STARTING_BALANCE), test.plugin().getStorage()
                    .getTransactions(steve, 10, 0).stream().map(Transaction::getType).toList());
        }
    }

    @Test
    void vaultNameWorldAndBankOverloadsHandOn() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            test.run("join Steve");
            Economy economy = Bukkit.getServicesManager().load(Economy.class);
            // The name and world overloads read the same account as the OfflinePlayer forms.
            assertEquals(100.0, economy.getBalance("Steve"));
            assertEquals(100.0, economy.getBalance("Steve", "world"));
            assertFalse(economy.has("Steve", "world", 500));
            assertTrue(economy.depositPlayer("Steve", 5).transactionSuccess());
            // 100 + 5 deposited by name, then 3 withdrawn with a world, gives 102.
            assertEquals(102.0, economy.withdrawPlayer(Bukkit.getOfflinePlayer("Steve"), "world", 3).balance);
            assertFalse(economy.hasAccount("Nobody"));
            // Creating an account by name makes hasAccount true for the matching OfflinePlayer.
            assertTrue(economy.createPlayerAccount("Nobody", "world"));
            assertTrue(economy.hasAccount(Bukkit.getOfflinePlayer("Nobody"), "world"));
            // Banks are not supported: bank calls answer NOT_IMPLEMENTED and no banks are listed.
            assertEquals(EconomyResponse.ResponseType.NOT_IMPLEMENTED, economy.bankBalance("town").type);
            assertTrue(economy.getBanks().isEmpty());
        }
    }

    @Test
    void placeholdersShowBalanceAndLeaderboard() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            // Alex has 100 + 234.5 = 334.50 and Steve has 100.
            test.run("join Steve", "join Alex", "eco give Alex 234.5");
            refreshBaltop(test);
            String out = test.run("papi Steve %economyprovider_balance%|%economyprovider_rank%|"
                    + "%economyprovider_top_1_name% %economyprovider_top_1_balance%|%economyprovider_top_3_name%|"
                    + "%economyprovider_total_money%|%economyprovider_nope%");
            // Steve ranks 2nd behind Alex; top_3 is empty with only two accounts; the total is
            // 434.50; the unknown placeholder is left as written.
            assertEquals("[papi] $100.00|2|Alex $334.50||$434.50|%economyprovider_nope%", out);
        }
    }

    @Test
    void luckPermsMetaSetsPayTaxMaxBalanceAndPrefix() throws Exception {
        // A cooldown of 0 lets Steve pay twice in a row.
        try (TestServer test = TestServer.start(dir, "pay:", "  cooldown-ms: 0")) {
            // Per-player meta gives Steve a 10% pay tax: paying 10 costs tax 1 and Alex gets 9.
            String out = test.run("join Steve", "join Alex", "meta Steve economyprovider-pay-tax 10",
                    "as Steve pay Alex 10");
            assertTrue(out.contains("[Steve] Economy » You paid Alex $10.00 (tax $1.00, they received $9.00)."), out);
            // A non-number meta value falls back to the config, which takes no tax here.
            out = test.run("meta Steve economyprovider-pay-tax ten", "as Steve pay Alex 10");
            assertTrue(out.contains("[Steve] Economy » You paid Alex $10.00."), "non-number meta falls back: " + out);

            // Alex holds 100 + 9 + 10 = 119. Under a meta cap of 150, depositing 31.01 would reach
            // 150.01 and is refused, while 31 reaches exactly 150.
            out = test.run("meta Alex economyprovider-max-balance 150", "vault deposit Alex 31.01",
                    "vault deposit Alex 31", "balance Alex");
            assertTrue(out.contains("31.01: FAILURE") && out.contains("max balance"), out);
            assertTrue(out.contains("31.0: SUCCESS") && out.contains("$150.00"), out);

            // Alex's prefix shows in top_1_prefix; Steve, now at 100 - 20 = 80, has none, so
            // top_2_prefix is empty.
            test.run("prefix Alex [Rich]");
            refreshBaltop(test);
            assertEquals("[papi] Alex [Rich]|", test.run(
                    "papi Steve %economyprovider_top_1_name% %economyprovider_top_1_prefix%|%economyprovider_top_2_prefix%"));
        }
    }

    private static String logged(TestServer test, UUID player, TransactionType type) {
        // Reads up to 10 rows of the type; exactly one must exist, and its source must be Vault.
        List<Transaction> rows = test.plugin().getStorage().getTransactionsByType(player, type, 10, 0);
        assertEquals(1, rows.size(), type.name());
        assertEquals("Vault", rows.get(0).getSource());
        return rows.get(0).getAmount().toPlainString();
    }

    /** Writes cached balances to storage and refreshes the baltop cache the placeholders read. */
    private static void refreshBaltop(TestServer test) {
        // Sync must come first, because the refresh reads storage and would otherwise miss
        // balances held only in the cache.
        test.plugin().getBalanceManager().syncAll();
        test.plugin().getBaltopManager().refresh();
    }
}
