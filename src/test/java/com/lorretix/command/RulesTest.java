/*
 * Checks that each bad payment or banknote request is refused with its message and moves no money.
 * It runs scripted commands on a TestServer configured with a balance cap, a minimum payment, a
 * banknote maximum and a kick for spent notes.
 */
package com.lorretix.command;

import static com.lorretix.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lorretix.TestServer;

import java.nio.file.Path;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wrong input to the player commands is refused with its message and moves no money. */
class RulesTest {

    @TempDir
    Path dir;
    TestServer test;

    @AfterEach
    void stop() {
        if (test != null) test.close();
    }

    @Test
    void payRefusesBadAmountsUnknownOrSelfTargetsCreativeAndReceiverCap() throws Exception {
        // A max-balance of 150 stops Alex, at 100, from receiving 60; a min-amount of 1 refuses
        // 0.5.
        test = TestServer.start(dir, "economy:", "  max-balance: 150", "pay:", "  min-amount: 1");
        test.run("join Steve", "join Alex");
        // "abc" and -5 both give "Invalid amount", 101 is more than Steve's 100, and the last pay
        // comes after switching Steve to creative.
        String out = test.run("as Steve pay Alex abc", "as Steve pay Alex -5", "as Steve pay Alex 0.5",
                "as Steve pay Alex 101", "as Steve pay Nobody 5", "as Steve pay Steve 5", "as Steve pay Alex 60",
                "gamemode Steve creative", "as Steve pay Alex 5", "balance Steve", "balance Alex");
        assertHas(out, "[Steve] Economy » Invalid amount.\n[Steve] Economy » Invalid amount.",
                "[Steve] Economy » The minimum payment is $1.00.", "[Steve] Economy » You don't have enough money.",
                "[Steve] Economy » Player Nobody was not found.", "[Steve] Economy » You can't pay yourself.",
                "[Steve] Economy » Alex can't receive that much money.",
                "[Steve] Economy » You can't pay in creative mode.",
                "Steve's balance: $100.00", "Alex's balance: $100.00");
        // No refused pay may reach Alex, so no line is addressed to him.
        assertFalse(out.contains("[Alex]"), out);
        assertHas(test.run("as Steve balance Nobody"), "[Steve] Economy » Player Nobody was not found.");
    }

    @Test
    void banknoteAmountLimitsAndSpentNoteKicks() throws Exception {
        // A max-amount of 50 refuses 60; the $1.00 minimum that refuses 0.5 is not set here.
        test = TestServer.start(dir, "banknotes:", "  max-amount: 50", "  anti-dupe-action: kick");
        test.run("join Steve");
        assertHas(test.run("as Steve withdraw 60", "as Steve withdraw 0.5", "as Steve withdraw x", "balance Steve"),
                "[Steve] Economy » The maximum banknote amount is $50.00.",
                "[Steve] Economy » The minimum banknote amount is $1.00.",
                "[Steve] Economy » Invalid amount.", "Steve's balance: $100.00");
        // Withdraws a note for 40, redeems it, then puts a clone of the spent note back into the
        // inventory.
        test.run("as Steve withdraw 40");
        ItemStack copy = test.server().player("Steve").getInventory().getItemInMainHand().clone();
        test.run("use Steve");
        test.server().player("Steve").getInventory().addItem(copy);
        // Creative mode is refused before the note is checked, so there is no kick yet.
        assertHas(test.run("gamemode Steve creative", "use Steve"),
                "[Steve] Economy » You can't redeem banknotes in creative mode.");
        // In survival the spent note is refused and, with anti-dupe-action set to kick, Steve is
        // kicked. The balance is 100 - 40 + 40 = 100.
        assertHas(test.run("gamemode Steve survival", "use Steve", "balance Steve"),
                "[Steve] Economy » This banknote has already been redeemed.",
                "[Steve kicked] This banknote has already been redeemed.", "Steve's balance: $100.00");
        // After rejoining, the copied note is gone from the inventory.
        assertFalse(test.run("join Steve", "inv Steve").contains("PAPER"));
    }
}
