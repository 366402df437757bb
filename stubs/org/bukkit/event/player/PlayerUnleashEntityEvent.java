/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityUnleashEvent;

public class PlayerUnleashEntityEvent extends EntityUnleashEvent {
    private final Player player;

    public PlayerUnleashEntityEvent(Entity entity, Player player) {
        super(entity);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
