/*
 * Checks the Discord webhook posts end to end. A WebhookReceiver collects the HTTP bodies the
 * plugin sends, and each test starts a TestServer whose discord section points at it. The test
 * then runs real commands and inspects the JSON that arrives. Posts may land after run returns, so
 * bodies polls for a count. Checks that nothing was sent read receiver.bodies() directly. The
 * receiver is stopped after every test.
 */
package com.lorretix.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorretix.TestServer;
import com.lorretix.model.Transaction;
import com.lorretix.model.TransactionType;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebhookReceiver;

/** Discord notifications, posted to a receiver on 127.0.0.1 by real commands. */
class WebhookTest {

    @TempDir
    Path dir;

    /**
     * A new receiver for each test instance; start writes its url into the config.
     */
    private final WebhookReceiver receiver = WebhookReceiver.start(0);

    @AfterEach
    void stopReceiver() {
        receiver.stop();
    }

    /** A server posting to the receiver, with extra lines under {@code discord:}. */
    private TestServer start(String... discord) throws Exception {
        // A pay cooldown of 0 lets tests pay several times in a row.
        List<String> lines = new ArrayList<>(List.of("pay:", "  cooldown-ms: 0", "discord:",
                "  webhook-url: " + receiver.url()));
        // Caller lines get two spaces of indent so they sit under discord:.
        for (String line : discord) lines.add("  " + line);
        // "enabled: true" is added only when the caller gave no enabled line, so a test can still
        // turn posting off.
        if (!String.join("", discord).contains("enabled:")) lines.add("  enabled: true");
        return TestServer.start(dir, lines.toArray(String[]::new));
    }

    /** The bodies received, after waiting up to 5 s for at least {@code count}. */
    private List<String> bodies(int count) throws InterruptedException {
        // 250 polls of 20 ms give the 5 s limit. The loop returns early once count bodies are in
        // and can return fewer.
        for (int i = 0; i < 250 && receiver.bodies().size() < count; i++) Thread.sleep(20);
        return receiver.bodies();
    }

    @Test
    void adminGivePostsEmbed() throws Exception {
        try (TestServer test = start()) {
            test.run("join Steve", "eco give Steve 5");
            List<String> bodies = bodies(1);
            assertEquals(1, bodies.size(), bodies.toString());
            // The whole body must match, with only the timestamp left free.
            assertTrue(bodies.get(0).matches("\\{\"embeds\":\\[\\{\"title\":\"Admin Give\",\"description\":\""
                    + "\\*\\*Player:\\*\\* Steve\\\\n\\*\\*Amount:\\*\\* \\$5.00\\\\n\\*\\*Balance:\\*\\* \\$100.00 → \\$105.00"
                    + "\\\\n\\*\\*Source:\\*\\* Admin give by CONSOLE\",\"color\":15844367,\"timestamp\":\"[0-9T:.Z-]+\"}]}"),
                    bodies.get(0));
        }
    }

    @Test
    void largePayPostsOnce() throws Exception {
        // With a threshold of 50, paying 49.99 posts nothing and paying 50 posts once. Steve goes
        // from 100 - 49.99 = 50.01 down to 0.01.
        try (TestServer test = start("large-transaction-threshold: 50")) {
            test.run("join Steve", "join Alex", "as Steve pay Alex 49.99");
            assertEquals(0, receiver.bodies().size());
            test.run("as Steve pay Alex 50");
            List<String> bodies = bodies(1);
            assertEquals(1, bodies.size(), "one post per payment: " + bodies);
            assertTrue(bodies.get(0).contains("\"title\":\"Large Transaction: Payment\"")
                    && bodies.get(0).contains("**Player:** Steve\\n**Other player:** Alex\\n")
                    && bodies.get(0).contains("$50.01 → $0.01"), bodies.get(0));
        }
    }

    @Test
    void withdrawPostsBanknoteActivity() throws Exception {
        try (TestServer test = start()) {
            test.run("join Steve", "as Steve withdraw 20");
            List<String> bodies = bodies(1);
            assertEquals(1, bodies.size(), bodies.toString());
            assertTrue(bodies.get(0).contains("\"title\":\"Banknote Withdraw\"")
                    && bodies.get(0).contains("$100.00 → $80.00"), bodies.get(0));
        }
    }

    @Test
    void fanOutAlertsOnceAtThreshold() throws Exception {
        try (TestServer test = start("fan-out-threshold: 3")) {
            // Steve pays Alex, Bob, then Alex again: two distinct receivers, below the threshold
            // of 3.
            test.run("join Steve", "join Alex", "join Bob", "join Carl", "join Dave",
                    "as Steve pay Alex 1", "as Steve pay Bob 1", "as Steve pay Alex 1");
            assertEquals(0, receiver.bodies().size(), "two different players");
            // Carl is the third distinct receiver, which gives one alert.
            test.run("as Steve pay Carl 1");
            assertEquals(1, bodies(1).size());
            // A fourth receiver and a repeat payment add no second alert.
            test.run("as Steve pay Dave 1", "as Steve pay Carl 1");
            List<String> bodies = receiver.bodies();
            assertEquals(1, bodies.size(), "alert repeated: " + bodies);
            assertTrue(bodies.get(0).contains("\"title\":\"Suspicious Activity\"")
                    && bodies.get(0).contains("**Player:** Steve\\n**Reason:** Paid 3 different players"), bodies.get(0));
        }
    }

    @Test
    void circularPaymentsAlertOnceAtThreshold() throws Exception {
        try (TestServer test = start("circular-payment-threshold: 4")) {
            // Four payments in one direction do not alert.
            test.run("join Steve", "join Alex", "as Steve pay Alex 1", "as Steve pay Alex 1",
                    "as Steve pay Alex 1", "as Steve pay Alex 1");
            assertEquals(0, receiver.bodies().size(), "one direction only");
            // Alex's reply makes 5 payments back and forth, and the alert fires once.
            test.run("as Alex pay Steve 1");
            assertEquals(1, bodies(1).size());
            test.run("as Steve pay Alex 1", "as Alex pay Steve 1");
            List<String> bodies = receiver.bodies();
            assertEquals(1, bodies.size(), "alert repeated: " + bodies);
            assertTrue(bodies.get(0).contains("**Player:** Alex ↔ Steve\\n**Reason:** 5 payments back and forth"),
                    bodies.get(0));
        }
    }

    @Test
    void nothingPostedWhenDisabled() throws Exception {
        // enabled: false overrides every other switch, even a summary sent by hand.
        try (TestServer test = start("enabled: false", "daily-summary: true", "large-transaction-threshold: 1",
                "fan-out-threshold: 1")) {
            test.run("join Steve", "join Alex", "eco give Steve 5", "as Steve pay Alex 2", "as Steve withdraw 10");
            test.plugin().getWebhookService().sendDailySummary();
            test.server().settle();
            assertEquals(List.of(), receiver.bodies());
        }
    }

    @Test
    void dailySummaryCountsLastDay() throws Exception {
        // notify-admin-commands: false keeps give and take from posting, so the summary is the
        // only body.
        try (TestServer test = start("daily-summary: true", "notify-admin-commands: false")) {
            test.run("join Steve", "join Alex", "eco give Steve 50", "eco take Alex 20", "as Steve pay Alex 10");
            // Two days old: outside the summary.
            test.plugin().getStorage().logTransaction(Transaction.builder()
                    .playerUuid(Bukkit.getOfflinePlayer("Steve").getUniqueId()).amount(new BigDecimal("999"))
                    .balanceBefore(BigDecimal.ZERO).balanceAfter(BigDecimal.ZERO).type(TransactionType.ADMIN_GIVE)
                    .source("old").timestamp(System.currentTimeMillis() - 48 * 3600_000L).build());
            // Synced so the summary's totals include the cached balances.
            test.plugin().getBalanceManager().syncAll();
            test.plugin().getWebhookService().sendDailySummary();
            List<String> bodies = bodies(1);
            assertEquals(1, bodies.size(), bodies.toString());
            // Created is 100 + 100 starting + 50 given = 250, and destroyed is 20. The 6
            // transactions are 2 starting balances, the give, the take and both sides of the pay.
            // The total is Steve's 140 + Alex's 90 = 230, and the 999 row falls outside the day.
            assertTrue(bodies.get(0).contains("\"title\":\"Daily Economy Summary\",\"description\":\""
                    + "**Money created:** $250.00\\n**Money destroyed:** $20.00\\n**Transactions:** 6\\n"
                    + "**Active players:** 2\\n**Total money:** $230.00\\n**Accounts:** 2\""), bodies.get(0));
        }
    }

    @Test
    void deadUrlOnlyLogs() throws Exception {
        // The receiver is stopped before the server starts, so posts fail; the give must still
        // succeed, with only a warning logged.
        receiver.stop();
        try (TestServer test = start()) {
            String out = test.run("join Steve", "eco give Steve 5");
            assertTrue(out.contains("[console] Gave $5.00 to Steve. New balance: $105.00."), out);
            assertTrue(out.contains("WARNING: Discord webhook failed: java.net.ConnectException"), out);
        }
    }
}
