package com.lorretix.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorretix.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A balance survives quit and a server restart on MariaDB (SQLite: LifecycleTest and the join/quit test). */
class StorageJobsTest {

    @TempDir
    Path dir;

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
            // The database outlives the test, so each run uses a player it has not seen.
            String name = "P" + System.nanoTime() % 1_000_000_000L;
            test.run("join " + name, "eco give " + name + " 42.5", "quit " + name);
            test.restart();
            String out = test.run("balance " + name);
            assertTrue(out.contains(name + "'s balance: $142.50"), out);
        }
    }
}
