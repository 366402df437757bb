/* Stand-in for BlueMap's API (not served by any registry): only what CrossClaim calls. */
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One rendered map of a world, holding its marker sets by id. */
public class BlueMapMap {

    private final String id;
    private final BlueMapWorld world;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    public BlueMapMap(String id, BlueMapWorld world) {
        this.id = id;
        this.world = world;
    }

    public String getId() {
        return id;
    }

    public BlueMapWorld getWorld() {
        return world;
    }

    public Map<String, MarkerSet> getMarkerSets() {
        return markerSets;
    }
}
