/* Stand-in for the optional CrossLocator plug-in (not served by any registry): only what CrossClaim calls, by reflection. */
package vn.ixsalin.crosslocator;

import java.util.List;

import org.bukkit.entity.Player;
import vn.ixsalin.crosslocator.constructors.WaypointDetail;

/** Sends a player the waypoints they own; the stand-in shows them as one line. */
public class WaypointPacketSystem {
    private final WaypointManager manager;

    WaypointPacketSystem(WaypointManager manager) {
        this.manager = manager;
    }

    public void syncPlayer(Player player, long now) {
        List<String> own = manager.getWaypoints().values().stream()
                .filter(w -> w.owner().equals(player.getUniqueId().toString()))
                .map(w -> w.name() + " " + w.world() + " " + w.x() + " " + w.y() + " " + w.z()).sorted().toList();
        player.show("waypoints", String.join(", ", own));
    }
}
