package com.lorretix.command;

import static com.lorretix.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorretix.TestServer;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin jobs: /eco give|take|set|reset, reload, migrate, purge, help, tab completion, module switches. */
class AdminJobsTest {

    @TempDir
    Path dir;

    private TestServer test;

    @AfterEach
    void stop() {
        test.close();
    }

    private void start(String... config) throws Exception {
        test = TestServer.start(dir, config);
    }

    private UUID uuid(String name) {
        return test.plugin().getBalanceManager().resolveUUID(name);
    }

    private void assertBalance(String expected, String name) {
        BigDecimal balance = test.plugin().getBalanceManager().getBalance(uuid(name));
        assertEquals(0, new BigDecimal(expected).compareTo(balance), name + " has " + balance);
    }

    /** Newest first, as "TYPE amount". */
    private List<String> log(String name) {
        return test.plugin().getStorage().getTransactions(uuid(name), 10, 0).stream()
                .map(t -> t.getType() + " " + t.getAmount().stripTrailingZeros().toPlainString()).toList();
    }

    @Test
    void giveTakeSetResetTellTheTargetAndAreLogged() throws Exception {
        start();
        test.run("join Steve");
        assertHas(test.run("eco give Steve 50", "eco take Steve 20", "eco set Steve 300", "eco reset Steve"),
                "[console] Gave $50.00 to Steve. New balance: $150.00.",
                "[Steve] Economy » You received $50.00 from CONSOLE.",
                "[console] Took $20.00 from Steve. New balance: $130.00.",
                "[Steve] Economy » CONSOLE took $20.00 from you.",
                "[Steve] Economy » CONSOLE set your balance to $300.00.",
                "[console] Reset Steve's balance to $100.00.",
                "[Steve] Economy » CONSOLE reset your balance to $100.00.");
        assertBalance("100", "Steve");
        assertEquals(List.of("ADMIN_SET -200", "ADMIN_SET 170", "ADMIN_TAKE -20", "ADMIN_GIVE 50",
                "STARTING_BALANCE 100"), log("Steve"));
    }

    @Test
    void giveAllPaysEachOnlinePlayerThatCanTakeIt() throws Exception {
        start("economy:", "  max-balance: 200");
        test.run("join Steve", "join Alex", "join Bob", "quit Bob", "eco set Steve 198");
        String out = test.run("eco give @a 5");
        assertHas(out, "[Alex] Economy » You received $5.00 from CONSOLE.",
                "[console] Gave $5.00 to 1 online players.");
        assertFalse(out.contains("[Steve]"), out);
        assertBalance("105", "Alex");
        assertBalance("198", "Steve");
        assertBalance("100", "Bob");
        assertEquals("ADMIN_GIVE 5", log("Alex").get(0));
    }

    @Test
    void reloadPicksUpChangedMessagesAndConfig() throws Exception {
        start();
        Path folder = dir.resolve("plugins/EconomyProvider");
        Path lang = folder.resolve("lang/en_US.yml");
        Files.writeString(lang, Files.readString(lang).replace("Player {player} was not found.", "No one called {player}."));
        Path config = folder.resolve("config.yml");
        Files.writeString(config, Files.readString(config).replaceAll("symbol: \\S+", "symbol: E"));
        assertEquals("[console] Player Nobody was not found.", test.run("eco give Nobody 1"));
        test.run("join Steve");
        assertHas(test.run("eco reload", "eco give Nobody 1", "eco give Steve 1"),
                "[console] Configuration, messages and GUIs reloaded.",
                "[console] No one called Nobody.",
                "[console] Gave E1.00 to Steve. New balance: E101.00.");
    }

    @Test
    void migrateEssentialsXImportsNewAccountsOnly() throws Exception {
        start();
        test.run("join Steve");
        Path userdata = Files.createDirectories(dir.resolve("plugins/Essentials/userdata"));
        Files.writeString(userdata.resolve("11111111-2222-3333-4444-555555555555.yml"),
                "money: '250.5'\nlast-account-name: Ess\n");
        Files.writeString(userdata.resolve(uuid("Steve") + ".yml"), "money: '999'\nlast-account-name: Steve\n");
        Files.writeString(userdata.resolve("not-a-uuid.yml"), "money: '5'\n");
        assertHas(test.run("eco migrate essentialsx"),
                "[console] Migrating balances from essentialsx...",
                "[console] Migration complete: 1 imported, 1 skipped, 1 failed.");
        assertBalance("250.5", "Ess");
        assertBalance("100", "Steve");
    }

    @Test
    void migrateCmiAndGemsEconomyReadTheirFiles() throws Exception {
        start();
        Path cmi = Files.createDirectories(dir.resolve("plugins/CMI/Players"));
        Files.writeString(cmi.resolve("Cmi.yml"), "uuid: 11111111-2222-3333-4444-000000000001\nBalance: 12.25\nuserName: Cmi\n");
        Path gems = Files.createDirectories(dir.resolve("plugins/GemsEconomy"));
        Files.writeString(gems.resolve("data.yml"),
                "accounts:\n  11111111-2222-3333-4444-000000000002:\n    balance: 30\n    name: Single\n");
        Files.writeString(Files.createDirectories(gems.resolve("data")).resolve("11111111-2222-3333-4444-000000000003.yml"),
                "balance: 7.5\nname: PerPlayer\n");
        assertHas(test.run("eco migrate cmi"), "[console] Migration complete: 1 imported, 0 skipped, 0 failed.");
        // The data folder is read when it exists, data.yml only without it.
        assertHas(test.run("eco migrate gemseconomy"), "[console] Migration complete: 1 imported, 0 skipped, 0 failed.");
        Files.delete(gems.resolve("data/11111111-2222-3333-4444-000000000003.yml"));
        Files.delete(gems.resolve("data"));
        assertHas(test.run("eco migrate gemseconomy"), "[console] Migration complete: 1 imported, 0 skipped, 0 failed.");
        assertBalance("12.25", "Cmi");
        assertBalance("7.5", "PerPlayer");
        assertBalance("30", "Single");
    }

    @Test
    void purgeRemovesOnlyAccountsIdlePastTheThreshold() throws Exception {
        start();
        test.run("join Old", "join Recent", "join Back", "quit Old", "quit Recent", "quit Back");
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/EconomyProvider/database.db"))) {
            db.createStatement().executeUpdate("UPDATE accounts SET last_seen = " + (now - 31 * day) + " WHERE username IN ('Old', 'Back')");
            db.createStatement().executeUpdate("UPDATE accounts SET last_seen = " + (now - 29 * day) + " WHERE username = 'Recent'");
        }
        // A returning player is seen again on join and quit, though no balance changes.
        test.run("join Back", "quit Back");
        assertHas(test.run("eco purge 30"), "[console] Purged 1 accounts inactive for more than 30 days.");
        assertNull(test.plugin().getStorage().getAccountByName("Old"));
        assertNotNull(test.plugin().getStorage().getAccountByName("Recent"));
        assertNotNull(test.plugin().getStorage().getAccountByName("Back"));
    }

    @Test
    void helpListsCommandsAndProSubcommandsAnswerPro() throws Exception {
        start();
        test.run("join Steve", "join Alex", "op Alex");
        for (String line : new String[] {"eco", "eco help", "eco nonsense"}) {
            String out = test.run(line);
            assertHas(out, "[console] Economy commands", "[console] /pay <player> <amount> - pay a player",
                    "[console] Admin commands", "[console] /eco purge <days> - remove inactive accounts");
            assertFalse(out.contains("dashboard"), out);
        }
        assertFalse(test.run("as Steve eco help").contains("Admin commands"));
        assertEquals(String.join("\n",
                "[Alex] Economy » This feature is only available in the Pro version.",
                "[Alex] Economy » This feature is only available in the Pro version.",
                "[Alex] Economy » Multiple currencies are only available in the Pro version."),
                test.run("as Alex eco dashboard", "as Alex eco history Steve", "as Alex eco currency"));
    }

    @Test
    void tabCompletesEveryCommand() throws Exception {
        start();
        test.run("join Steve", "join Alex");
        String amounts = "100, 1k, 10k, 100k, 1m";
        String[][] cases = {
            {"tab console eco ", "give, take, set, reset, reload, migrate, purge"},
            {"tab Steve economy ", ""},
            {"tab console eco give ", "Steve, Alex, @a"},
            {"tab console eco take Steve 1", amounts},
            {"tab console eco set A", "Alex"},
            {"tab console eco reset ", "Steve, Alex"},
            {"tab console eco migrate g", "gemseconomy"},
            {"tab console eco purge ", "30, 60, 90, 180, 365"},
            {"tab console eco history ", ""},
            {"tab Steve pay A", "Alex"},
            {"tab Steve pay Alex ", amounts},
            {"tab Steve bal ", "Steve, Alex"},
            {"tab Steve balance S", "Steve"},
            {"tab Steve baltop ", "1, 2, 3, 4, 5"},
            {"tab Steve withdraw ", amounts},
            {"tab Steve deposit ", ""},
        };
        for (String[] c : cases) assertEquals(("[tab] " + c[1]).trim(), test.run(c[0]), c[0]);
    }

    @Test
    void switchedOffModuleLeavesItsCommandUnhandled() throws Exception {
        start("modules:", "  pay: false");
        test.run("join Steve", "join Alex");
        assertEquals("[Steve] /pay <player> <amount>", test.run("as Steve pay Alex 10"));
        assertBalance("100", "Alex");
        assertBalance("100", "Steve");
        String help = test.run("eco help");
        assertFalse(help.contains("/pay"), help);
        assertTrue(help.contains("/baltop"), help);
    }

    @Test
    void ecoGiveRejectsBadAmountUnknownPlayerAndNonOps() throws Exception {
        start();
        test.run("join Steve");
        for (String amount : new String[] {"abc", "0", "-5"}) {
            assertEquals("[console] Invalid amount.", test.run("eco give Steve " + amount), amount);
        }
        assertEquals("[console] Player Nobody was not found.", test.run("eco give Nobody 5"));
        assertEquals("[Steve] Economy » You don't have permission to do that.", test.run("as Steve eco give Steve 5"));
        assertBalance("100", "Steve");
        assertEquals(List.of("STARTING_BALANCE 100"), log("Steve"));
    }
}
