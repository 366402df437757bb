/* Stand-in for the optional CrossLocator plug-in (not served by any registry): only what CrossClaim calls, by reflection. */
package vn.ixsalin.crosslocator;

/** The running plug-in: its waypoint store and the system that sends waypoints to players. */
public class CrossLocator {
    private static volatile CrossLocator instance;
    private final WaypointManager waypointManager = new WaypointManager();
    private final WaypointPacketSystem waypointPacketSystem = new WaypointPacketSystem(waypointManager);

    public static CrossLocator getInstance() {
        return instance;
    }

    /** Stand-in helper: the stand-in server enables or (with null) disables the plug-in. */
    public static void setInstance(CrossLocator value) {
        instance = value;
    }

    public WaypointManager getWaypointManager() {
        return waypointManager;
    }

    public WaypointPacketSystem getWaypointPacketSystem() {
        return waypointPacketSystem;
    }
}
