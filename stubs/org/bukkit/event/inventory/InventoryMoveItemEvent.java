/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

public class InventoryMoveItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final Inventory sourceInventory;
    private final Inventory destinationInventory;

    /**
     * Carries no moved item or initiator, unlike Bukkit, whose constructor also takes the item
     * stack.
     */
    public InventoryMoveItemEvent(Inventory sourceInventory, Inventory destinationInventory) {
        this.sourceInventory = sourceInventory;
        this.destinationInventory = destinationInventory;
    }

    public Inventory getSource() {
        return sourceInventory;
    }

    public Inventory getDestination() {
        return destinationInventory;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
