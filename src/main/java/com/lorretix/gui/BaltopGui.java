/*
 * Builds the paged leaderboard inventory. open clamps the requested page and fetches that page's
 * accounts from BaltopManager. It stores page and entries in a BaltopGuiHolder, fills the
 * background and puts a ranked head in each configured listing slot. buildNavigation then adds
 * paging, summary, viewer-rank and close items. Finally the inventory is opened through
 * SchedulerUtil on the player's scheduler. Entries per page equal the number of listing slots.
 * Placeholders are supplied in both {x} and %x% forms.
 */
package com.lorretix.gui;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.GuiConfig;
import com.lorretix.manager.BaltopManager;
import com.lorretix.model.PlayerAccount;
import com.lorretix.util.MoneyUtil;
import com.lorretix.util.SchedulerUtil;
import com.lorretix.util.TimeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Baltop leaderboard GUI.
 * Navigation elements (previous-page, page-info, next-page, your-rank) are loaded from the GUI config.
 */
public class BaltopGui {

    /**
     * Name under which the GUI config manager holds this screen's layout.
     */
    private static final String GUI_CONFIG_KEY = "baltop";

    /**
     * Open the baltop GUI for a player at a specific page.
     */
    public static void open(Player player, EconomyProviderPlugin plugin, int page) {
        GuiConfig guiCfg = plugin.getGuiConfigManager().get(GUI_CONFIG_KEY);
        BaltopManager baltop = plugin.getBaltopManager();

        int[] listingSlots = guiCfg.getListingSlots();
        // Page size follows the layout: 28 listing slots means 28 players per page.
        int entriesPerPage = listingSlots.length;
        int totalPages = baltop.getTotalPages(entriesPerPage);
        // Clamps into range: with 3 pages, page 7 becomes 2 and -1 becomes 0. With 0 pages, min
        // gives -1 and max lifts it to 0.
        int safePage = Math.max(0, Math.min(page, totalPages - 1));

        List<PlayerAccount> entries = baltop.getPage(safePage, entriesPerPage);

        // Create custom holder
        BaltopGuiHolder holder = new BaltopGuiHolder(safePage);
        // The holder keeps the clamped page and the exact entries shown, alongside the inventory.
        holder.setCachedEntries(entries);

        Component title = guiCfg.getTitleComponent(
                "{page}", String.valueOf(safePage + 1),
                "{pages}", String.valueOf(totalPages)
        );
        // The holder is passed in so the inventory's getHolder returns it; setInventory follows
        // because the holder had to exist first.
        Inventory inv = Bukkit.createInventory(holder, guiCfg.getSize(), title);
        holder.setInventory(inv);

        // Fill background
        guiCfg.fillEmpty(inv);

        // Place head items in configured listing slots
        int globalOffset = safePage * entriesPerPage;
        // Bounded by both sizes, so entries beyond the slot count are ignored and short pages
        // leave slots as background.
        for (int i = 0; i < entries.size() && i < listingSlots.length; i++) {
            PlayerAccount account = entries.get(i);
            // Ranks are global: page index 2 with 10 per page gives i = 0 rank 21.
            int rank = globalOffset + i + 1;
            inv.setItem(listingSlots[i], createRankHead(account, rank, guiCfg));
        }

        // Navigation elements from config
        buildNavigation(inv, guiCfg, player, plugin, safePage, totalPages);

        // Open on the player's scheduler
        SchedulerUtil.runOnEntity(plugin, player, () -> player.openInventory(inv));
    }

    private static ItemStack createRankHead(PlayerAccount account, int rank, GuiConfig guiCfg) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // The edit runs only if the item's meta is a SkullMeta, which a player head's is.
        head.editMeta(SkullMeta.class, meta -> {
            // Set skull owner for player head texture
            String username = account.getUsername();
            if (username != null && !username.isEmpty()) {
                // Null or empty names keep the default head texture.
                meta.setOwner(username);
            }

            // Rank-based coloring for the name
            String rankColor = getRankColor(rank);
            // Rank 2 for "bob" gives "&7#2 &fbob"; a null name shows "Unknown".
            String nameStr = rankColor + "#" + rank + " &f" +
                    (username != null ? username : "Unknown");
            // Italic is turned off because item names and lore render italic by default once
            // customised.
            meta.displayName(GuiConfig.parseText(nameStr)
                    .decoration(TextDecoration.ITALIC, false));

            // Lore
            List<Component> lore = new ArrayList<>();
            lore.add(GuiConfig.parseText("&7Balance: &a" + MoneyUtil.format(account.getBalance()))
                    .decoration(TextDecoration.ITALIC, false));
            lore.add(GuiConfig.parseText("&7Rank: " + rankColor + "#" + rank)
                    .decoration(TextDecoration.ITALIC, false));

            // Timestamps of 0 or below are treated as unset, and their lore lines are left out.
            if (account.getFirstJoin() > 0) {
                lore.add(GuiConfig.parseText("&7First joined: &f" + TimeUtil.formatTimestamp(account.getFirstJoin()))
                        .decoration(TextDecoration.ITALIC, false));
            }
            if (account.getLastSeen() > 0) {
                lore.add(GuiConfig.parseText("&7Last seen: &f" + TimeUtil.formatTimestamp(account.getLastSeen()))
                        .decoration(TextDecoration.ITALIC, false));
            }

            // A blank lore line separating the details from the short-form balance.
            lore.add(Component.empty());
            lore.add(GuiConfig.parseText("&8" + MoneyUtil.formatShort(account.getBalance()))
                    .decoration(TextDecoration.ITALIC, false));

            meta.lore(lore);
        });

        return head;
    }

    private static String getRankColor(int rank) {
        // Ranks 1 to 3 get distinct codes; every other rank is white.
        return switch (rank) {
            case 1 -> "&6";  // Gold
            case 2 -> "&7";  // Silver
            case 3 -> "&c";  // Bronze
            default -> "&f"; // White
        };
    }

    private static void buildNavigation(Inventory inv, GuiConfig guiCfg,
                                          Player player, EconomyProviderPlugin plugin,
                                          int currentPage, int totalPages) {
        BaltopManager baltop = plugin.getBaltopManager();

        // Previous page
        if (currentPage > 0) {
            // The previous button appears only after the first page. A negative slot from config
            // falls back to 45.
            int prevSlot = guiCfg.getItemSlot("previous-page");
            if (prevSlot < 0) prevSlot = 45;
            // The label is the 1-based number of the target page: at index 2 the previous page is
            // index 1, shown as "2", which equals currentPage.
            ItemStack prevItem = guiCfg.buildItem("previous-page",
                    "{page}", String.valueOf(currentPage),
                    "%page%", String.valueOf(currentPage));
            // Set material from config
            prevItem.setType(guiCfg.getItemMaterial("previous-page"));
            inv.setItem(prevSlot, prevItem);
        }

        // Next page
        if (currentPage < totalPages - 1) {
            // The next button appears only before the last page; with 0 or 1 pages it is never
            // added. A negative slot falls back to 53.
            int nextSlot = guiCfg.getItemSlot("next-page");
            if (nextSlot < 0) nextSlot = 53;
            // currentPage + 2 is the next page's 1-based number: index 0 shows "2".
            ItemStack nextItem = guiCfg.buildItem("next-page",
                    "{page}", String.valueOf(currentPage + 2),
                    "%page%", String.valueOf(currentPage + 2));
            nextItem.setType(guiCfg.getItemMaterial("next-page"));
            inv.setItem(nextSlot, nextItem);
        }

        // Page info
        int infoSlot = guiCfg.getItemSlot("page-info");
        if (infoSlot < 0) infoSlot = 49;
        // The page info item is always placed (fallback slot 49) with page counts and server-wide
        // totals.
        ItemStack infoItem = guiCfg.buildItem("page-info",
                "{page}", String.valueOf(currentPage + 1),
                "%page%", String.valueOf(currentPage + 1),
                "{pages}", String.valueOf(totalPages),
                "%pages%", String.valueOf(totalPages),
                "{total_players}", String.valueOf(baltop.getTotalPlayers()),
                "%total_players%", String.valueOf(baltop.getTotalPlayers()),
                "{total_money}", MoneyUtil.format(baltop.getTotalMoney()),
                "%total_money%", MoneyUtil.format(baltop.getTotalMoney()));
        inv.setItem(infoSlot, infoItem);

        // Your rank
        int yourRankSlot = guiCfg.getItemSlot("your-rank");
        if (yourRankSlot < 0) yourRankSlot = 46;
        // Ranks of 0 or below display as "N/A"; a null balance displays as formatted zero.
        int playerRank = baltop.getRank(player.getUniqueId());
        BigDecimal playerBalance = plugin.getBalanceManager().getBalance(player.getUniqueId());
        String rankDisplay = playerRank > 0 ? String.valueOf(playerRank) : "N/A";
        String balanceDisplay = playerBalance != null
                ? MoneyUtil.format(playerBalance)
                : MoneyUtil.format(BigDecimal.ZERO);

        // Built by hand rather than through buildItem so the head can carry the viewer's own skin.
        // Only the name and lore come from config, with the rank and balance placeholders
        // replaced.
        ItemStack yourRankItem = new ItemStack(Material.PLAYER_HEAD);
        yourRankItem.editMeta(SkullMeta.class, meta -> {
            meta.setOwner(player.getName());
            String name = guiCfg.getItemName("your-rank");
            // Replace rank/balance placeholders in config name
            name = name.replace("{your_rank}", rankDisplay)
                       .replace("%your_rank%", rankDisplay)
                       .replace("{your_balance}", balanceDisplay)
                       .replace("%your_balance%", balanceDisplay);
            meta.displayName(GuiConfig.parseText(name)
                    .decoration(TextDecoration.ITALIC, false));

            // Process lore placeholders
            List<Component> loreComponents = new ArrayList<>();
            // Each lore line from config gets the same placeholder replacement as the name.
            for (String line : guiCfg.getItemLore("your-rank")) {
                String processed = line
                        .replace("{your_rank}", rankDisplay)
                        .replace("%your_rank%", rankDisplay)
                        .replace("{your_balance}", balanceDisplay)
                        .replace("%your_balance%", balanceDisplay);
                loreComponents.add(GuiConfig.parseText(processed)
                        .decoration(TextDecoration.ITALIC, false));
            }
            meta.lore(loreComponents);
        });
        inv.setItem(yourRankSlot, yourRankItem);

        // Close button
        int closeSlot = guiCfg.getItemSlot("close");
        // The close button is always placed, at slot 48 when config gives a negative slot.
        if (closeSlot < 0) closeSlot = 48;
        inv.setItem(closeSlot, guiCfg.buildItem("close"));
    }
}
