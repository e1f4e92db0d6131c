/*
 * A cancellable Bukkit event that carries the redeeming player, the amount and the banknote's
 * UUID; listeners may veto the redemption.
 */
package com.lorretix.event;

import java.math.BigDecimal;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fires when a player redeems a banknote.
 */
public class BanknoteRedeemEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList. getHandlers returns the same
     * shared instance.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Player player;
    private final BigDecimal amount;
    private final UUID banknoteUuid;
    /**
     * Starts false. A later listener calling setCancelled(false) undoes an earlier cancel.
     */
    private boolean cancelled;

    public BanknoteRedeemEvent(@NotNull Player player, @NotNull BigDecimal amount, @NotNull UUID banknoteUuid) {
        // Passing false marks the event synchronous. Bukkit refuses to fire a synchronous event
        // off the main thread, so it must be called from there.
        super(false);
        this.player = player;
        this.amount = amount;
        this.banknoteUuid = banknoteUuid;
    }

    @NotNull
    public Player getPlayer() { return player; }
    @NotNull public BigDecimal getAmount() { return amount; }
    @NotNull public UUID getBanknoteUuid() { return banknoteUuid; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override @NotNull public HandlerList getHandlers() { return HANDLER_LIST; }
    @NotNull public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
