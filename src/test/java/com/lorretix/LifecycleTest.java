package com.lorretix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorretix.module.Module;
import com.lorretix.module.ModuleManager;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop: files written and merged, Vault registered, balances saved, add-on modules. */
class LifecycleTest {

    @TempDir
    Path dir;

    @Test
    void startWritesFilesAndStopSavesBalances() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/EconomyProvider"));
        Files.writeString(data.resolve("messages.yml"), "balance-self: \"Old file: {balance}\"\n");
        try (TestServer test = TestServer.start(dir, "economy:", "  starting-balance: 7")) {
            String config = Files.readString(data.resolve("config.yml"));
            assertTrue(config.contains("starting-balance: 7") && config.contains("webhook-url"), config);
            assertTrue(Files.exists(data.resolve("guis/baltop.yml")));
            assertNotNull(Bukkit.getServicesManager().getRegistration(Economy.class));
            // An old messages.yml becomes lang/en_US.yml; the bundled keys fill in the rest.
            assertTrue(test.run("join Steve", "as Steve balance").contains("[Steve] Economy » Old file: $7.00"));

            // The give only marks the cached balance dirty; stopping the server writes it.
            test.run("eco give Steve 5");
            test.restart();
            assertTrue(test.run("balance Steve").contains("[console] Steve's balance: $12.00"));
        }
    }

    @Test
    void syncTaskWritesChangedBalances() throws Exception {
        try (TestServer test = TestServer.start(dir, "balance-cache:", "  sync-interval: 1")) {
            test.run("join Steve", "eco give Steve 5");
            UUID uuid = test.plugin().getBalanceManager().resolveUUID("Steve");
            BigDecimal stored = null;
            for (int i = 0; i < 50 && !new BigDecimal("105").equals(stored); i++) {
                Thread.sleep(100);
                stored = test.plugin().getStorage().getAccount(uuid).getBalance().stripTrailingZeros();
            }
            assertEquals(new BigDecimal("105"), stored);
        }
    }

    @Test
    void addOnModulesFollowTheirSwitch() throws Exception {
        List<String> calls = new ArrayList<>();
        try (TestServer test = TestServer.start(dir, "modules:", "  addon-off: false")) {
            ModuleManager modules = test.plugin().getModuleManager();
            modules.register(module("addon-off", calls));
            modules.register(module("addon-on", calls));
            assertFalse(modules.isEnabled("addon-off"));
            assertTrue(modules.isEnabled("addon-on"));
        }
        assertEquals(List.of("enable addon-on", "disable addon-on"), calls);
    }

    private static Module module(String name, List<String> calls) {
        return new Module() {
            public String getName() { return name; }
            public void onEnable() { calls.add("enable " + name); }
            public void onDisable() { calls.add("disable " + name); }
        };
    }
}
