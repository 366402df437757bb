/* Stand-in for the optional CrossLocator plug-in (not served by any registry): only what CrossClaim calls, by reflection. */
package vn.ixsalin.crosslocator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vn.ixsalin.crosslocator.constructors.WaypointDetail;

/** Waypoints by id; transient ones live in memory only. */
public class WaypointManager {
    private final Map<String, WaypointDetail> waypoints = new ConcurrentHashMap<>();

    public void putTransientWaypoint(WaypointDetail detail) {
        waypoints.put(detail.id(), detail);
    }

    /** Removes the waypoint; persist says whether the removal is saved (transient ones have nothing saved). */
    public void removeWaypointById(String id, boolean persist) {
        waypoints.remove(id);
    }

    /** Stand-in helper: every waypoint held. */
    public Map<String, WaypointDetail> getWaypoints() {
        return waypoints;
    }
}
