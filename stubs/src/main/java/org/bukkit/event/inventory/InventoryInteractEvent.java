/* Stand-in for the Paper API: a player acting on an open inventory view; cancelled means denied. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends Event implements Cancellable {

    protected final InventoryView view;
    private Result result = Result.DEFAULT;

    protected InventoryInteractEvent(InventoryView view) {
        this.view = view;
    }

    public InventoryView getView() { return view; }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }

    public void setResult(Result result) { this.result = result; }

    @Override
    public boolean isCancelled() { return result == Result.DENY; }

    /**
     * Uncancelling sets DEFAULT in this stub, unlike Bukkit, which sets ALLOW.
     */
    @Override
    public void setCancelled(boolean cancel) { this.result = cancel ? Result.DENY : Result.DEFAULT; }
}
