/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.entity.LightningStrike;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class LightningStrikeEvent extends WeatherEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final LightningStrike bolt;

    public LightningStrikeEvent(World world, LightningStrike bolt) {
        super(world);
        this.bolt = bolt;
    }

    public LightningStrike getLightning() {
        return bolt;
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
