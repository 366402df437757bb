/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api.marker;

import java.util.List;

import xyz.jpenilla.squaremap.api.Point;

/** Base of every marker: its display options. */
public abstract class Marker {

    private MarkerOptions options = MarkerOptions.builder().build();

    /** A polygon with holes (negativeSpace). */
    public static Polygon polygon(List<Point> mainPolygon, List<List<Point>> negativeSpace) {
        return new Polygon(mainPolygon, negativeSpace);
    }

    public MarkerOptions markerOptions() {
        return options;
    }

    public Marker markerOptions(MarkerOptions options) {
        this.options = options;
        return this;
    }
}
