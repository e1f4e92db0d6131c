package com.lorretix.webhook;

import com.lorretix.EconomyProviderPlugin;
import com.lorretix.config.EcoConfig;
import com.lorretix.event.EconomyTransactionCompleteEvent;
import com.lorretix.manager.BaltopManager;
import com.lorretix.model.PlayerAccount;
import com.lorretix.model.TransactionType;
import com.lorretix.util.MoneyUtil;
import com.lorretix.util.SchedulerUtil;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Turns completed transactions into Discord notifications: admin commands, large transactions,
 * banknote activity and suspicious patterns, each behind its own {@code discord.notify-*} switch.
 *
 * The event may arrive on any thread. The suspicious-activity state is only touched inside
 * {@link #checkSuspicious}, which is synchronized.
 */
public class WebhookListener implements Listener {

    /* Embed colours */
    private static final int COLOR_ADMIN = 0xF1C40F;
    private static final int COLOR_LARGE = 0xE67E22;
    private static final int COLOR_BANKNOTE = 0x2ECC71;
    private static final int COLOR_SUSPICIOUS = 0xE74C3C;

    private final EconomyProviderPlugin plugin;
    private final WebhookService webhookService;

    // ================================================================
    // Suspicious-activity state (guarded by this)
    // ================================================================

    /** Per player: each gain inside the window. */
    private final Map<UUID, Deque<Gain>> gains = new HashMap<>();

    /** Per sender: each receiver paid inside the window, with the time of the latest payment. */
    private final Map<UUID, Map<UUID, Long>> payees = new HashMap<>();

    /** Per pair of players (see {@link #pairKey}): each payment between them inside the window. */
    private final Map<String, Deque<PairPayment>> pairPayments = new HashMap<>();

    /** Alert key -> time until which that alert stays quiet, so each fires once per window. */
    private final Map<String, Long> alertedUntil = new HashMap<>();

    private record Gain(long time, BigDecimal amount) {}

    /** {@code fromFirst} is true when the payment went from the pair's first UUID to its second. */
    private record PairPayment(long time, boolean fromFirst) {}

    public WebhookListener(EconomyProviderPlugin plugin, WebhookService webhookService) {
        this.plugin = plugin;
        this.webhookService = webhookService;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTransactionComplete(EconomyTransactionCompleteEvent event) {
        EcoConfig config = plugin.getEcoConfig();
        if (!config.isDiscordEnabled()) return;

        TransactionType type = event.getType();
        // A payment fires one event per side. Only the sender's side (negative amount, receiver as
        // target) is reported, so one /pay gives one notification.
        boolean payReceiverSide = type == TransactionType.PAY && event.getAmount().signum() > 0;

        if (config.isDiscordNotifyAdminCommands()
                && (type == TransactionType.ADMIN_GIVE || type == TransactionType.ADMIN_TAKE
                    || type == TransactionType.ADMIN_SET)) {
            notify(type.getDisplayName(), event, COLOR_ADMIN);
        }

        if (config.isDiscordNotifyLargeTransactions() && !payReceiverSide
                && event.getAmount().abs().compareTo(config.getDiscordLargeTransactionThreshold()) >= 0) {
            notify("Large Transaction: " + type.getDisplayName(), event, COLOR_LARGE);
        }

        if (config.isDiscordNotifyBanknoteActivity()
                && (type == TransactionType.BANKNOTE_WITHDRAW || type == TransactionType.BANKNOTE_DEPOSIT)) {
            notify(type.getDisplayName(), event, COLOR_BANKNOTE);
        }

        if (config.isDiscordNotifySuspiciousActivity()) {
            checkSuspicious(event, config);
        }
    }

    /**
     * Posts the transaction's details. Player names may need a storage lookup, so the embed is
     * built on an async thread.
     */
    private void notify(String title, EconomyTransactionCompleteEvent event, int color) {
        UUID playerUuid = event.getPlayerUuid();
        UUID targetUuid = event.getTargetUuid();
        BigDecimal amount = event.getAmount();
        BigDecimal before = event.getBalanceBefore();
        BigDecimal after = event.getBalanceAfter();
        String source = event.getSource();

        SchedulerUtil.runAsync(plugin, () -> {
            StringBuilder description = new StringBuilder()
                    .append("**Player:** ").append(nameOf(playerUuid)).append('\n');
            if (targetUuid != null) {
                description.append("**Other player:** ").append(nameOf(targetUuid)).append('\n');
            }
            description.append("**Amount:** ").append(MoneyUtil.format(amount)).append('\n')
                    .append("**Balance:** ").append(MoneyUtil.format(before))
                    .append(" → ").append(MoneyUtil.format(after));
            if (source != null) {
                description.append('\n').append("**Source:** ").append(source);
            }
            webhookService.sendEmbed(title, description.toString(), color);
        });
    }

    // ================================================================
    // Suspicious activity
    // ================================================================

    /**
     * Records the transaction and raises any alert whose threshold it crosses. Each alert fires
     * once per player (or pair) per window.
     */
    private synchronized void checkSuspicious(EconomyTransactionCompleteEvent event, EcoConfig config) {
        long now = System.currentTimeMillis();
        int windowHours = config.getDiscordSuspiciousWindowHours();
        long window = windowHours * 60L * 60 * 1000;
        long cutoff = now - window;

        pruneIdle(cutoff, now);

        UUID player = event.getPlayerUuid();
        BigDecimal amount = event.getAmount();

        // Gains: every positive amount counts, whatever its type.
        if (amount.signum() > 0) {
            Deque<Gain> list = gains.computeIfAbsent(player, k -> new ArrayDeque<>());
            list.addLast(new Gain(now, amount));
            while (!list.isEmpty() && list.peekFirst().time() < cutoff) list.pollFirst();

            BigDecimal total = BigDecimal.ZERO;
            for (Gain gain : list) total = total.add(gain.amount());

            BigDecimal average = serverAverage();
            if (average != null && average.compareTo(config.getDiscordSuspiciousMinServerAvg()) >= 0) {
                BigDecimal limit = average.multiply(BigDecimal.valueOf(config.getDiscordSuspiciousThresholdMultiplier()));
                if (total.compareTo(limit) > 0 && claimAlert("gain:" + player, now, window)) {
                    alert(player, null, "Gained " + MoneyUtil.format(total) + " in the last " + windowHours
                            + "h (server average balance " + MoneyUtil.format(average) + ")");
                }
            }
        }

        // Payments: only the sender's side, which names the receiver as target.
        UUID target = event.getTargetUuid();
        if (event.getType() != TransactionType.PAY || target == null || amount.signum() >= 0) return;

        // Fan-out: distinct receivers of one sender.
        Map<UUID, Long> paid = payees.computeIfAbsent(player, k -> new HashMap<>());
        paid.put(target, now);
        paid.values().removeIf(time -> time < cutoff);
        if (paid.size() >= config.getDiscordFanOutThreshold() && claimAlert("fanout:" + player, now, window)) {
            alert(player, null, "Paid " + paid.size() + " different players in the last " + windowHours + "h");
        }

        // Circular: payments between one pair, in both directions.
        String pair = pairKey(player, target);
        boolean fromFirst = pair.startsWith(player.toString());
        Deque<PairPayment> payments = pairPayments.computeIfAbsent(pair, k -> new ArrayDeque<>());
        payments.addLast(new PairPayment(now, fromFirst));
        while (!payments.isEmpty() && payments.peekFirst().time() < cutoff) payments.pollFirst();

        boolean forth = false;
        boolean back = false;
        for (PairPayment payment : payments) {
            if (payment.fromFirst()) forth = true; else back = true;
        }
        if (forth && back && payments.size() >= config.getDiscordCircularPaymentThreshold()
                && claimAlert("circular:" + pair, now, window)) {
            alert(player, target, payments.size() + " payments back and forth in the last " + windowHours + "h");
        }
    }

    /**
     * Total money over accounts, as BaltopManager last cached them. Null when there are no
     * accounts.
     */
    private BigDecimal serverAverage() {
        BaltopManager baltop = plugin.getBaltopManager();
        int accounts = baltop.getTotalPlayers();
        if (accounts <= 0) return null;
        return baltop.getTotalMoney().divide(BigDecimal.valueOf(accounts), MoneyUtil.SCALE, MoneyUtil.ROUNDING);
    }

    /**
     * True when the alert may fire now, and then keeps it quiet until the window has passed.
     */
    private boolean claimAlert(String key, long now, long window) {
        Long until = alertedUntil.get(key);
        if (until != null && now < until) return false;
        alertedUntil.put(key, now + window);
        return true;
    }

    /** Drops players and pairs with nothing left inside the window, and expired alert marks. */
    private void pruneIdle(long cutoff, long now) {
        gains.values().removeIf(list -> list.isEmpty() || list.peekLast().time() < cutoff);
        payees.values().removeIf(map -> map.values().stream().allMatch(time -> time < cutoff));
        pairPayments.values().removeIf(list -> list.isEmpty() || list.peekLast().time() < cutoff);
        alertedUntil.values().removeIf(until -> until < now);
    }

    /** Orders the two UUIDs so A→B and B→A share one key. */
    private static String pairKey(UUID a, UUID b) {
        return a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
    }

    private void alert(UUID player, UUID other, String reason) {
        SchedulerUtil.runAsync(plugin, () -> {
            String players = other == null ? nameOf(player) : nameOf(player) + " ↔ " + nameOf(other);
            webhookService.sendEmbed("Suspicious Activity",
                    "**Player:** " + players + "\n**Reason:** " + reason, COLOR_SUSPICIOUS);
        });
    }

    /**
     * Online name, else the stored name, else the UUID. Call off the main thread: the fallback
     * queries storage.
     */
    private String nameOf(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) return online.getName();
        PlayerAccount account = plugin.getStorage().getAccount(uuid);
        return account != null ? account.getUsername() : uuid.toString();
    }
}
