/*
 * A cancellable Bukkit event raised before a balance change. It carries the player, an optional
 * target, the amount, the transaction type and an optional source string. A listener may set it
 * cancelled to veto the change.
 */
package com.lorretix.event;

import com.lorretix.model.TransactionType;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fires when a deposit/withdraw/set is about to happen (pre-completion).
 * Cancellable to prevent the transaction.
 */
public class EconomyTransactionEvent extends Event implements Cancellable {
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final UUID playerUuid;
    private final UUID targetUuid;
    private final BigDecimal amount;
    private final TransactionType type;
    private final String source;
    /**
     * Defaults to false. Since it is a plain mutable flag, the last listener to call setCancelled
     * decides the outcome.
     */
    private boolean cancelled;

    public EconomyTransactionEvent(@NotNull UUID playerUuid, @Nullable UUID targetUuid,
                                    @NotNull BigDecimal amount, @NotNull TransactionType type,
                                    @Nullable String source) {
        // The async flag mirrors the constructing thread, so the event must be fired on that same
        // kind of thread. When fired off the main thread, listeners also run off it and see the
        // async flag set.
        super(!Bukkit.isPrimaryThread());
        this.playerUuid = playerUuid;
        this.targetUuid = targetUuid;
        this.amount = amount;
        this.type = type;
        this.source = source;
    }

    @NotNull public UUID getPlayerUuid() { return playerUuid; }
    @Nullable public UUID getTargetUuid() { return targetUuid; }
    @NotNull public BigDecimal getAmount() { return amount; }
    @NotNull public TransactionType getType() { return type; }
    @Nullable public String getSource() { return source; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override @NotNull public HandlerList getHandlers() { return HANDLER_LIST; }
    @NotNull public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
