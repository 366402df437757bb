/* Stand-in for the optional CrossLocator plug-in (not served by any registry): only what CrossClaim calls, by reflection. */
package vn.ixsalin.crosslocator.constructors;

/** One waypoint: id, owning player, scope, name, world, position, colour, icon, visibility and times. */
public record WaypointDetail(String id, String owner, WaypointScope scope, String name, String world,
                             double x, double y, double z, String color, String icon,
                             boolean visible, long expiresAt, long createdAt, long updatedAt) {
}
