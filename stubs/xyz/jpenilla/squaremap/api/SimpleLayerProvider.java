/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xyz.jpenilla.squaremap.api.marker.Marker;

/** A layer holding markers by key. */
public class SimpleLayerProvider implements LayerProvider {

    private final String label;
    private final Map<Key, Marker> markers = new ConcurrentHashMap<>();

    private SimpleLayerProvider(String label) {
        this.label = label;
    }

    /**
     * This stub's builder keeps only the label, while squaremap's builder also sets control
     * visibility, default hiding, layer priority and z-index.
     */
    public static Builder builder(String label) {
        return new Builder(label);
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Collection<Marker> getMarkers() {
        return List.copyOf(markers.values());
    }

    public void addMarker(Key key, Marker marker) {
        markers.put(key, marker);
    }

    public void clearMarkers() {
        markers.clear();
    }

    public static final class Builder {
        private final String label;

        private Builder(String label) {
            this.label = label;
        }

        public SimpleLayerProvider build() {
            return new SimpleLayerProvider(label);
        }
    }
}
