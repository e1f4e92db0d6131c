/*
 * Drives the player commands end to end on a TestServer. Each test starts a server in a JUnit temp
 * folder and sends scripted lines such as "join", "as <player> <command>", "inv", "click" and
 * "use" through run. It then matches the returned console and chat text with assertHas. Some tests
 * register listeners on the plugin's events to record or cancel them, or read its storage, baltop,
 * banknote and lock objects to check state the output does not show. The server is closed after
 * every test.
 */
package com.lorretix.command;

import static com.lorretix.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorretix.TestServer;
import com.lorretix.event.BanknoteCreateEvent;
import com.lorretix.event.BanknoteRedeemEvent;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.util.TransactionLock;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player jobs: balance, pay, baltop, withdraw, deposit, right-click, join/quit, events. */
class PlayerJobsTest {

    @TempDir
    Path dir;
    /**
     * Set by each test so stop can close it; it stays null if start threw, which is why stop
     * checks for null.
     */
    TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    @Test
    void balanceSelfOtherAndConsole() throws Exception {
        // Alex gets 5 on top of the starting 100, so both Steve's and the console's look at Alex
        // show 105. A bare "balance" from the console has no account of its own and is refused.
        test = TestServer.start(dir);
        assertHas(test.run("join Steve", "join Alex", "eco give Alex 5", "as Steve balance", "as Steve bal Alex",
                        "balance Alex", "balance"),
                "[Steve] Economy » Your balance: $100.00", "[Steve] Economy » Alex's balance: $105.00",
                "[console] Alex's balance: $105.00", "[console] Only players can use this command.");
    }

    @Test
    void payTaxesTellsBothSidesFiresCompleteEventsAndCoolsDown() throws Exception {
        // A 10% tax on 50 is 5, so Alex receives 45. The 60 s cooldown makes Steve's second pay in
        // this test fail.
        test = TestServer.start(dir, "pay:", "  tax-percent: 10", "  cooldown-ms: 60000");
        // Copy-on-write, so the handler can add and the test can read without extra locking.
        List<EconomyTransactionCompleteEvent> seen = new CopyOnWriteArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(EconomyTransactionCompleteEvent e) { seen.add(e); }
        }, test.plugin());
        test.run("join Steve", "join Alex");
        assertHas(test.run("as Steve pay Alex 50"),
                "[Steve] Economy » You paid Alex $50.00 (tax $5.00, they received $45.00).",
                "[Alex] Economy » You received $45.00 from Steve ($50.00 minus $5.00 tax).");
        // One complete event per side: the payer's -50.00 first, then the 45.00 Alex gets after
        // tax. The first event's target is Alex.
        assertEquals(List.of("-50.00", "45.00"), seen.stream().map(e -> e.getAmount().toPlainString()).toList());
        assertEquals(test.server().player("Alex").getUniqueId(), seen.get(0).getTargetUuid());
        // The refused second pay leaves Steve at 100 - 50 = 50 and Alex at 100 + 45 = 145.
        assertHas(test.run("as Steve pay Alex 5", "balance Steve", "balance Alex"),
                "[Steve] Economy » Please wait a moment before paying again.",
                "Steve's balance: $50.00", "Alex's balance: $145.00");
    }

    @Test
    void baltopShowsRankedHeadsAndPagesOn() throws Exception {
        test = TestServer.start(dir);
        test.run("join Steve");
        // Accounts P1..P46 with balances 1..46, plus Steve at 100, make 47 ranked entries. Steve
        // is #1 and rank k for k >= 2 is P(48-k), so slot 44 holds #45 = P3.
        for (int i = 1; i <= 46; i++) {
            test.plugin().getStorage().createAccount(UUID.randomUUID(), "P" + i, BigDecimal.valueOf(i));
        }
        // Refreshed by hand so the ranking includes the accounts just written straight into
        // storage.
        test.plugin().getBaltopManager().refresh();
        assertHas(test.run("as Steve baltop", "inv Steve"), "\"Top balances (1/2)\"", "[inv] 0 PLAYER_HEAD x1 \"#1 Steve\"",
                "[inv] 1 PLAYER_HEAD x1 \"#2 P46\"", "[inv] 44 PLAYER_HEAD x1 \"#45 P3\"", "Your rank: 1", "53 ARROW");
        // Slot 53 is the next-page arrow. With 45 heads per page, page 2 holds only #46 P2 and #47
        // P1, has its back arrow in slot 45 and leaves slot 2 empty.
        String out = test.run("click Steve 53", "inv Steve");
        assertHas(out, "[click] slot 53 cancelled", "\"Top balances (2/2)\"", "[inv] 0 PLAYER_HEAD x1 \"#46 P2\"",
                "[inv] 1 PLAYER_HEAD x1 \"#47 P1\"", "45 ARROW");
        assertFalse(out.contains("[inv] 2 PLAYER_HEAD"), out);
        Thread.sleep(250); // GuiSecurity drops clicks within 200 ms of the last one
        assertHas(test.run("click Steve 45", "inv Steve"), "\"Top balances (1/2)\"", "[inv] 0 PLAYER_HEAD x1 \"#1 Steve\"");
        Thread.sleep(250);
        // Slot 48 has no page action: the click is still cancelled but no menu title appears.
        out = test.run("click Steve 48", "inv Steve");
        assertHas(out, "[click] slot 48 cancelled");
        assertFalse(out.contains("Top balances"), out);
        Path gui = dir.resolve("plugins/EconomyProvider/guis/baltop.yml");
        // Breaks the "45-53" range in baltop.yml to "45-"; after a reload the menu must still open
        // on page 1.
        Files.writeString(gui, Files.readString(gui).replace("\"45-53\"", "\"45-\""));
        assertHas(test.run("eco reload", "as Steve baltop", "inv Steve"), "\"Top balances (1/2)\"");
    }

    @Test
    void withdrawGivesTaggedNoteForAmountPlusTaxUnlessCreateEventCancelled() throws Exception {
        // A 10% tax on a 20 note is 2, so 22 is taken and 78 is left.
        test = TestServer.start(dir, "banknotes:", "  tax-percent: 10");
        // One-element array, so the anonymous listener reads a flag the test flips later.
        boolean[] cancel = {false};
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(BanknoteCreateEvent e) { e.setCancelled(cancel[0]); }
        }, test.plugin());
        test.run("join Steve");
        assertHas(test.run("as Steve withdraw 20", "inv Steve", "balance Steve"),
                "[Steve] Economy » You withdrew a banknote worth $20.00 (tax $2.00, total $22.00).",
                "[inv] 0 PAPER x1 \"Banknote - $20.00\" [", "Amount: $20.00", "Steve's balance: $78.00");
        Player steve = test.server().player("Steve");
        // The new note lands in the main hand and must be recognised by the banknote manager.
        assertTrue(test.plugin().getBanknoteManager().isBanknote(steve.getInventory().getItemInMainHand()));
        // A cancelled create event must refuse the withdraw and keep the balance at 78.
        cancel[0] = true;
        assertHas(test.run("as Steve withdraw 10", "balance Steve"),
                "[Steve] Economy » The banknote could not be created.", "Steve's balance: $78.00");
    }

    @Test
    void depositRedeemsHeldNoteOnceOnly() throws Exception {
        test = TestServer.start(dir);
        test.run("join Steve", "as Steve withdraw 30");
        Player steve = test.server().player("Steve");
        // Cloned before the deposit so the same note can be offered a second time.
        ItemStack copy = steve.getInventory().getItemInMainHand().clone();
        // The withdraw took exactly 30, and the deposit brings the balance back to 100.
        assertHas(test.run("as Steve deposit", "balance Steve"),
                "[Steve] Economy » You deposited a banknote worth $30.00.", "Steve's balance: $100.00");
        // The clone is the same note, so the second deposit is refused and the balance stays 100.
        steve.getInventory().addItem(copy);
        assertHas(test.run("as Steve deposit", "balance Steve"),
                "[Steve] Economy » This banknote has already been redeemed.", "Steve's balance: $100.00");
    }

    @Test
    void rightClickRedeemsNoteUnlessRedeemEventCancelled() throws Exception {
        test = TestServer.start(dir);
        // Cancelling from the start, so the first use keeps the paper and the balance stays 100 -
        // 25 = 75.
        boolean[] cancel = {true};
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(BanknoteRedeemEvent e) { e.setCancelled(cancel[0]); }
        }, test.plugin());
        test.run("join Steve", "as Steve withdraw 25");
        assertHas(test.run("use Steve", "balance Steve", "inv Steve"),
                "[Steve] Economy » The banknote could not be redeemed.", "Steve's balance: $75.00", "PAPER x1");
        cancel[0] = false;
        // Uncancelled, the use event itself is cancelled ("[use] cancelled"), the 25 comes back
        // and the paper is gone.
        String out = test.run("use Steve", "balance Steve", "inv Steve");
        assertHas(out, "[use] cancelled", "[Steve] Economy » You redeemed a banknote worth $25.00.", "Steve's balance: $100.00");
        assertFalse(out.contains("PAPER"), out);
        // Two clicks before the first redeem is done: the second is not taken for a spent note.
        test.run("as Steve withdraw 10");
        // Output is cleared so only lines from the two back-to-back uses are checked.
        test.server().clearOutput();
        Bukkit.getScheduler().runTask(test.plugin(), () -> {
            test.server().run("use Steve");
            test.server().run("use Steve");
        });
        test.server().settle();
        out = String.join("\n", test.server().output());
        assertHas(out, "[Steve] Economy » You redeemed a banknote worth $10.00.");
        assertFalse(out.contains("already been redeemed"), out);
    }

    @Test
    void firstJoinGetsStartingBalanceAndQuitFlushesIt() throws Exception {
        // A starting balance of 250 replaces the usual 100 for a first join.
        test = TestServer.start(dir, "economy:", "  starting-balance: 250");
        test.run("join Steve");
        UUID uuid = test.server().player("Steve").getUniqueId();
        assertEquals(250, test.plugin().getStorage().getAccount(uuid).getBalance().doubleValue());
        // The test holds the player's transaction lock across the give and the quit, to check that
        // quitting does not drop a lock in use.
        ReentrantLock lock = TransactionLock.getPlayerLock(uuid);
        lock.lock();
        test.run("eco give Steve 5", "quit Steve");
        assertSame(lock, TransactionLock.getPlayerLock(uuid), "a held lock outlives the quit");
        lock.unlock();
        // After unlocking, storage has the give: 250 + 5 = 255.
        assertEquals(255, test.plugin().getStorage().getAccount(uuid).getBalance().doubleValue());
        // A deposit made while offline is kept when the player joins before the sync task writes it.
        assertHas(test.run("eco give Steve 10", "join Steve", "balance Steve"), "Steve's balance: $265.00");
    }
}
