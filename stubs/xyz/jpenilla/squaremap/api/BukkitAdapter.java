/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

import org.bukkit.World;

/** Converts between squaremap and Bukkit types. */
public final class BukkitAdapter {

    private BukkitAdapter() {
    }

    public static World bukkitWorld(MapWorld mapWorld) {
        return mapWorld.world();
    }
}
