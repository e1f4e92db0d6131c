package com.lorretix.storage;

import static com.lorretix.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorretix.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A balance survives quit and a server restart on MariaDB (SQLite: LifecycleTest and the join/quit
 * test); a PAM account, whose password goes in clear text, is refused without SSL.
 */
class StorageJobsTest {

    @TempDir
    Path dir;

    @Test
    void mariadbKeepsBalanceAcrossRestart() throws Exception {
        try (TestServer test = TestServer.start(dir, mariadb("eco"))) {
            // The database outlives the test, so each run uses a player it has not seen.
            String name = "P" + System.nanoTime() % 1_000_000_000L;
            test.run("join " + name, "eco give " + name + " 42.5", "quit " + name);
            test.restart();
            String out = test.run("balance " + name);
            assertTrue(out.contains(name + "'s balance: $142.50"), out);
        }
    }

    @Test
    void mariadbRefusesClearTextPamLoginWithoutSsl() throws Exception {
        try (TestServer test = TestServer.start(dir, mariadb("ecopam"))) {
            String out = String.join("\n", test.server().output());
            assertHas(out, "Cannot use authentication plugin dialog if SSL is not enabled");
        }
    }

    private static String[] mariadb(String user) {
        return new String[] {"storage:", "  type: mariadb", "  mysql:", "    host: 127.0.0.1", "    port: 3306",
                "    database: economy_test", "    username: " + user, "    password: eco"};
    }
}
