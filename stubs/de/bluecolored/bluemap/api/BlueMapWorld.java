/* Stand-in for BlueMap's API (not served by any registry): only what CrossClaim calls. */
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A world BlueMap renders, with its maps. */
public class BlueMapWorld {

    private final String id;
    private final List<BlueMapMap> maps = new ArrayList<>();

    public BlueMapWorld(String id, String... mapIds) {
        this.id = id;
        for (String mapId : mapIds) maps.add(new BlueMapMap(mapId, this));
    }

    public String getId() {
        return id;
    }

    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}
