/*
 * A non-cancellable Bukkit event that reports a finished balance change. It carries the player, an
 * optional target, the amount, the balance before and after, the transaction type and an optional
 * source string. Listeners can only observe it, since every field is final and there is no cancel
 * flag.
 */
package com.lorretix.event;

import com.lorretix.model.TransactionType;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fires after a transaction has been completed.
 * Read-only counterpart of the pre-completion {@link EconomyTransactionEvent}.
 */
public class EconomyTransactionCompleteEvent extends Event {

    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final UUID playerUuid;
    /**
     * May be null, so listeners must check it before use.
     */
    private final UUID targetUuid;
    private final BigDecimal amount;
    private final BigDecimal balanceBefore;
    private final BigDecimal balanceAfter;
    private final TransactionType type;
    /**
     * Also nullable; listeners should not assume every transaction names a source.
     */
    private final String source;

    public EconomyTransactionCompleteEvent(@NotNull UUID playerUuid, @Nullable UUID targetUuid,
                                           @NotNull BigDecimal amount,
                                           @NotNull BigDecimal balanceBefore,
                                           @NotNull BigDecimal balanceAfter,
                                           @NotNull TransactionType type,
                                           @Nullable String source) {
        // The async flag is taken from the thread constructing the event. Bukkit requires async
        // events to be fired off the main thread and sync events on it. An instance must therefore
        // be fired on the same kind of thread that built it. Built on the main thread, for
        // example, it is sync and listeners run there.
        super(!Bukkit.isPrimaryThread());
        this.playerUuid = playerUuid;
        this.targetUuid = targetUuid;
        this.amount = amount;
        this.balanceBefore = balanceBefore;
        this.balanceAfter = balanceAfter;
        this.type = type;
        this.source = source;
    }

    @NotNull public UUID getPlayerUuid() { return playerUuid; }
    @Nullable public UUID getTargetUuid() { return targetUuid; }
    @NotNull public BigDecimal getAmount() { return amount; }
    @NotNull public BigDecimal getBalanceBefore() { return balanceBefore; }
    @NotNull public BigDecimal getBalanceAfter() { return balanceAfter; }
    @NotNull public TransactionType getType() { return type; }
    @Nullable public String getSource() { return source; }

    @Override @NotNull public HandlerList getHandlers() { return HANDLER_LIST; }

    @NotNull public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
