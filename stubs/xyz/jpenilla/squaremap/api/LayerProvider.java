/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

import java.util.Collection;

import xyz.jpenilla.squaremap.api.marker.Marker;

/** A map layer: its label and the markers it draws. */
public interface LayerProvider {

    String getLabel();

    Collection<Marker> getMarkers();
}
