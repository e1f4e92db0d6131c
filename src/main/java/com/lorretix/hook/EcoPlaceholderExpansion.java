package com.lorretix.hook;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.manager.BaltopManager;
import com.lorretix.model.PlayerAccount;
import com.lorretix.util.MoneyUtil;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion, identifier {@code economyprovider}.
 *
 * <ul>
 *   <li>{@code balance}, {@code balance_short}, {@code rank}: the requesting player</li>
 *   <li>{@code top_<n>_name|balance|prefix|suffix}: the n-th (1-based) leaderboard entry</li>
 *   <li>{@code total_money}, {@code total_players}</li>
 * </ul>
 * Leaderboard values and totals come from BaltopManager's cache, so they change only when it
 * refreshes.
 */
public class EcoPlaceholderExpansion extends PlaceholderExpansion {

    private final EconomyProviderPlugin plugin;

    public EcoPlaceholderExpansion(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "economyprovider";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Keeps the expansion registered across PlaceholderAPI reloads; nothing would register it
     * again.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        BaltopManager baltop = plugin.getBaltopManager();

        return switch (params) {
            case "total_money" -> MoneyUtil.format(baltop.getTotalMoney());
            case "total_players" -> String.valueOf(baltop.getTotalPlayers());
            case "balance" -> player == null ? ""
                    : MoneyUtil.format(plugin.getBalanceManager().getBalance(player.getUniqueId()));
            case "balance_short" -> player == null ? ""
                    : MoneyUtil.formatShort(plugin.getBalanceManager().getBalance(player.getUniqueId()));
            case "rank" -> {
                if (player == null) yield "";
                int rank = baltop.getRank(player.getUniqueId());
                // Players outside the cached top list have no rank.
                yield rank > 0 ? String.valueOf(rank) : "";
            }
            // PlaceholderAPI leaves unknown placeholders untouched when null is returned.
            default -> params.startsWith("top_") ? onTopRequest(baltop, params.substring("top_".length())) : null;
        };
    }

    /**
     * Handles {@code <n>_<field>}, the part after "top_". Positions past the cached list give an
     * empty string; a malformed position or unknown field gives null.
     */
    private String onTopRequest(BaltopManager baltop, String rest) {
        int split = rest.indexOf('_');
        if (split < 0) return null;

        int position;
        try {
            position = Integer.parseInt(rest.substring(0, split));
        } catch (NumberFormatException e) {
            return null;
        }
        // The placeholder is 1-based; the BaltopManager getters take a 0-based index.
        int index = position - 1;
        // A snapshot, so a refresh clearing the live list between the size check and get cannot
        // throw.
        List<PlayerAccount> top = List.copyOf(baltop.getCachedTop());
        PlayerAccount account = index >= 0 && index < top.size() ? top.get(index) : null;

        return switch (rest.substring(split + 1)) {
            case "name" -> account != null ? account.getUsername() : "";
            case "balance" -> account != null ? MoneyUtil.format(account.getBalance()) : "";
            case "prefix" -> baltop.getPrefixAt(index);
            case "suffix" -> baltop.getSuffixAt(index);
            default -> null;
        };
    }
}
