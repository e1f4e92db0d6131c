package com.lorretix.event;

import java.math.BigDecimal;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fires when a player is about to withdraw a banknote, before any money moves.
 */
public class BanknoteCreateEvent extends Event implements Cancellable {

    /**
     * Bukkit needs one static handler list per event class, returned by both getHandlers and
     * getHandlerList.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Player player;
    private final BigDecimal amount;
    private boolean cancelled;

    public BanknoteCreateEvent(@NotNull Player player, @NotNull BigDecimal amount) {
        // Always synchronous, so this event must be fired from the server thread.
        super(false);
        this.player = player;
        this.amount = amount;
    }

    @NotNull
    public Player getPlayer() { return player; }
    /**
     * The note's face value, without any withdraw tax.
     */
    @NotNull public BigDecimal getAmount() { return amount; }

    @Override public boolean isCancelled() { return cancelled; }
    /**
     * Cancelling only sets this flag. WithdrawCommand checks it and then takes no money.
     */
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override @NotNull public HandlerList getHandlers() { return HANDLER_LIST; }
    @NotNull public static HandlerList getHandlerList() { return HANDLER_LIST; }
}
