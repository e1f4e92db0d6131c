package com.lorretix.manager;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.hook.LuckPermsHook;
import com.lorretix.model.PlayerAccount;
import com.lorretix.storage.StorageProvider;
import com.lorretix.util.SchedulerUtil;
import com.lorretix.util.TaskHandle;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.user.User;

/**
 * Manages the cached baltop leaderboard.
 * Async refresh on configurable interval.
 * Resolves LuckPerms prefix/suffix for each top player to enable colored
 * server-chat-style display in GUIs.
 */
public class BaltopManager {

    private final EconomyProviderPlugin plugin;
    private final StorageProvider storage;

    /** Cached top accounts. Cleared and refilled on refresh. */
    private final List<PlayerAccount> cachedTop = new CopyOnWriteArrayList<>();

    /** Cached total player count. */
    private volatile int totalPlayers = 0;

    /** Cached total money in economy. */
    private volatile BigDecimal totalMoney = BigDecimal.ZERO;

    /**
     * Per-top-100 LuckPerms meta cache, keyed by player UUID.
     * Each entry is an array of {@code [prefix, suffix]} (empty string when a
     * field is missing). Replaced as a whole during {@link #refresh()}.
     */
    private volatile Map<UUID, String[]> metaCache = Collections.emptyMap();

    private TaskHandle refreshTask;

    public BaltopManager(EconomyProviderPlugin plugin) {
        this.plugin = plugin;
        this.storage = plugin.getStorage();
    }

    // ================================================================
    // Lifecycle
    // ================================================================

    /**
     * Start the periodic baltop refresh task.
     */
    public void startRefreshTask() {
        int intervalSec = plugin.getEcoConfig().getBaltopRefreshInterval();
        // At 20 ticks per second, 60 seconds becomes 1200 ticks.
        long ticks = intervalSec * 20L;

        // Initial load on the calling thread
        refresh();

        // Periodic refresh
        refreshTask = SchedulerUtil.runAsyncTimer(plugin, this::refresh, ticks, ticks);
    }

    public void stopRefreshTask() {
        if (refreshTask != null) refreshTask.cancel();
    }

    // ================================================================
    // Refresh
    // ================================================================

    /**
     * Refresh the cached baltop data from DB.
     * Heavy/blocking work (including LuckPerms lookups) runs here — callers
     * of getters are non-blocking.
     */
    public void refresh() {
        try {
            // Fetch top 100
            List<PlayerAccount> top = storage.getTopBalances(100, 0);
            cachedTop.clear();
            cachedTop.addAll(top);

            // Cache totals
            totalPlayers = storage.getAccountCount();
            totalMoney = storage.getTotalMoney();

            // Resolve prefix/suffix for the top list.
            refreshLuckPermsMeta(top);

        } catch (Exception e) {
            // Errors are printed, not rethrown. Fields assigned before the failure keep their new
            // values.
            System.err.println("[EconomyProvider] Failed to refresh baltop: " + e.getMessage());
        }
    }

    /**
     * Resolve and cache prefix/suffix for every account found in the top
     * leaderboard. Blocks on {@code loadUser(uuid).join()} for each account.
     */
    private void refreshLuckPermsMeta(List<PlayerAccount> top) {
        if (!LuckPermsHook.isAvailable()) {
            // The map is cleared rather than kept, so prefixes from an earlier refresh do not
            // linger.
            metaCache = Collections.emptyMap();
            return;
        }

        LuckPerms lp;
        try {
            lp = LuckPermsProvider.get();
        } catch (Exception e) {
            metaCache = Collections.emptyMap();
            return;
        }

        Map<UUID, String[]> fresh = new HashMap<>();
        for (PlayerAccount acc : top) {
            UUID uuid = acc.getUuid();
            User user = null;
            try {
                // join blocks until LuckPerms has loaded the user.
                user = lp.getUserManager().loadUser(uuid).join();
                // continue still runs the finally block. With user null, nothing is cleaned up
                // there.
                if (user == null) continue;
                CachedMetaData meta = user.getCachedData().getMetaData();
                String prefix = meta.getPrefix();
                String suffix = meta.getSuffix();
                // Missing prefix or suffix values are stored as empty strings, so the getters
                // never return null.
                fresh.put(uuid, new String[]{
                        prefix != null ? prefix : "",
                        suffix != null ? suffix : "",
                });
            } catch (Exception ignored) {
                // Skip users we can't resolve — they'll render without meta.
            } finally {
                // Release the user we just loaded.
                if (user != null) {
                    try {
                        // Cleanup failures are ignored so that one user cannot stop the loop.
                        lp.getUserManager().cleanupUser(user);
                    } catch (Exception ignored) {}
                }
            }
        }
        // The map is built completely before this single volatile write, so readers see either the
        // old map or the new one, never a partial one.
        metaCache = Collections.unmodifiableMap(fresh);
    }

    // ================================================================
    // Read operations (non-blocking)
    // ================================================================

    /**
     * Get a specific page of the cached baltop.
     */
    public List<PlayerAccount> getPage(int page, int pageSize) {
        // Pages start at 0. Page 2 with size 10 covers entries 20 to 29. page must be at least 0
        // and pageSize above 0.
        int start = page * pageSize;
        if (start >= cachedTop.size()) return Collections.emptyList();
        int end = Math.min(start + pageSize, cachedTop.size());
        // This is a view over cachedTop, not a copy. A CopyOnWriteArrayList sublist throws once
        // the backing list changes, so callers that keep it should copy it.
        return cachedTop.subList(start, end);
    }

    /**
     * Get the rank of a player by UUID.
     * @return rank (1-based), or -1 if not in the cached top list
     */
    public int getRank(UUID uuid) {
        for (int i = 0; i < cachedTop.size(); i++) {
            if (cachedTop.get(i).getUuid().equals(uuid)) {
                return i + 1;
            }
        }
        return -1;
    }

    public int getTotalPages(int pageSize) {
        // An empty leaderboard still reports one page. 45 entries at 10 per page gives 5 pages.
        return Math.max(1, (int) Math.ceil(cachedTop.size() / (double) pageSize));
    }

    public int getTotalPlayers() { return totalPlayers; }
    public BigDecimal getTotalMoney() { return totalMoney; }
    /**
     * This is a read-only view over the live list, so it reflects later refreshes.
     */
    public List<PlayerAccount> getCachedTop() { return Collections.unmodifiableList(cachedTop); }

    /**
     * Get the cached LuckPerms prefix for the top-list entry at {@code index}.
     * Returns an empty string when the index is out of range, the player has no
     * prefix, or LuckPerms is not available.
     */
    public String getPrefixAt(int index) {
        // index is a position in the whole cached list, not within a page.
        if (index < 0 || index >= cachedTop.size()) return "";
        String[] meta = metaCache.get(cachedTop.get(index).getUuid());
        return meta != null ? meta[0] : "";
    }

    /**
     * Get the cached LuckPerms suffix for the top-list entry at {@code index}.
     */
    public String getSuffixAt(int index) {
        if (index < 0 || index >= cachedTop.size()) return "";
        String[] meta = metaCache.get(cachedTop.get(index).getUuid());
        return meta != null ? meta[1] : "";
    }
}
