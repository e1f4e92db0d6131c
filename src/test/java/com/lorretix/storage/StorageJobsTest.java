package com.lorretix.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorretix.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A balance survives quit and a server restart, on SQLite and on MariaDB. */
class StorageJobsTest {

    @TempDir
    Path dir;

    @Test
    void sqliteKeepsBalanceAcrossRestart() throws Exception {
        try (TestServer test = TestServer.start(dir)) {
            keepsBalanceAcrossRestart(test);
        }
    }

    @Test
    void mariadbKeepsBalanceAcrossRestart() throws Exception {
        try (TestServer test = TestServer.start(dir,
                "storage:",
                "  type: mariadb",
                "  mysql:",
                "    host: 127.0.0.1",
                "    port: 3306",
                "    database: economy_test",
                "    username: eco",
                "    password: eco")) {
            assertTrue(test.run("eco give Nobody 1").contains("not found"), "MariaDB storage did not start");
            test.run("eco set Steve 0");
            keepsBalanceAcrossRestart(test);
        }
    }

    private static void keepsBalanceAcrossRestart(TestServer test) {
        test.run("join Steve", "eco give Steve 42.5", "quit Steve");
        test.restart();
        String out = test.run("balance Steve");
        assertTrue(out.contains("142.50") || out.contains("42.50"), out);
    }
}
