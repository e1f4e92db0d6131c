/* Stand-in for the Paper API: an offline-mode player driven from the console (join, as, use, click...). */
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private volatile boolean online;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile InventoryView openView;

    StandInPlayer(StandInServer server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    void setOnline(boolean online) { this.online = online; }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean hasPermission(String permission) { return server.hasPermission(server.isOp(name), permission); }

    @Override
    public void sendMessage(String message) { server.deliver(name, message); }

    @Override
    public void sendMessage(Component message) { server.deliver(name, message); }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    /**
     * No PlayerGameModeChangeEvent is fired, unlike Paper, where a listener can cancel the change.
     */
    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent or InventoryCloseEvent is fired here or in closeInventory, unlike
        // Paper.
        Component title = top instanceof StandInInventory own ? own.title() : Component.empty();
        openView = new InventoryView(top, this, title);
        return openView;
    }

    /** The open view; with none open, a view of the player's own inventory. */
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        // With nothing open, Paper's view has the player's crafting grid on top. Here the top is
        // the player's own 36 slots.
        return view != null ? view : new InventoryView(inventory, this, inventory.title());
    }

    /** True while an inventory other than the player's own is open. */
    boolean hasOpenInventory() { return openView != null; }

    @Override
    public void closeInventory() { openView = null; }

    @Override
    public Location getLocation() { return new Location(); }

    @Override
    public World getWorld() { return server.world(); }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {}

    @Override
    public void kick(Component reason) { server.kick(this, reason); }

    /** Runs a command line (without the leading slash) as this player. */
    public boolean performCommand(String command) { return server.dispatch(this, command); }

    @Override
    public String toString() { return "StandInPlayer{" + name + "}"; }
}
