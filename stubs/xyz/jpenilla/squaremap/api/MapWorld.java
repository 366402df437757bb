/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

import org.bukkit.World;

/** A world squaremap renders, with its layer registry. */
public class MapWorld {

    private final World world;
    private final Registry<LayerProvider> layerRegistry = new Registry<>();

    public MapWorld(World world) {
        this.world = world;
    }

    public Registry<LayerProvider> layerRegistry() {
        return layerRegistry;
    }

    World world() {
        return world;
    }
}
