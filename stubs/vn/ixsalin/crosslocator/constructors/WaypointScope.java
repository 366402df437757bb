/* Stand-in for the optional CrossLocator plug-in (not served by any registry): only what CrossClaim calls, by reflection. */
package vn.ixsalin.crosslocator.constructors;

/** Who sees a waypoint. */
public enum WaypointScope {
    PRIVATE,
    SHARED
}
