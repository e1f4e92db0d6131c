/*
 * Defines the calls the plugin makes for optional Pro features. Every method has a default that
 * does nothing, returns false or returns null, so the plugin's anonymous fallback and
 * ProFeaturesImpl, which overrides only isPro, both behave as the free build.
 */
package com.lorretix;

import com.lorretix.currency.CurrencyManager;
import com.lorretix.gui.AdminDashboardHolder;
import com.lorretix.gui.TransactionHistoryHolder;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryHolder;

/**
 * Pro feature gateway. Every method defaults to the free behaviour.
 */
public interface ProFeatures {

    default boolean isPro() { return false; }

    default void initManagers(EconomyProviderPlugin plugin) {}

    default void shutdownManagers() {}

    default void registerListeners(EconomyProviderPlugin plugin) {}

    default boolean handleCommand(Player sender, String subcommand, String[] args, EconomyProviderPlugin plugin) {
        return false;
    }

    /**
     * The default returns null, so callers using the default implementation get no currency
     * manager.
     */
    default CurrencyManager getCurrencyManager() { return null; }

    default void openDashboard(Player player, EconomyProviderPlugin plugin) {}

    default void openHistory(Player player, UUID target, EconomyProviderPlugin plugin, int page) {}

    default void handleDashboardClick(Player player, AdminDashboardHolder holder, int slot,
                                      ClickType clickType, EconomyProviderPlugin plugin) {}

    default void handleHistoryClick(Player player, TransactionHistoryHolder holder, int slot,
                                    EconomyProviderPlugin plugin) {}

    default boolean isProGui(InventoryHolder holder) { return false; }
}
