/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api.marker;

import java.util.List;

import xyz.jpenilla.squaremap.api.Point;

/** A filled polygon with optional holes. */
public final class Polygon extends Marker {

    private final List<Point> mainPolygon;
    private final List<List<Point>> negativeSpace;

    Polygon(List<Point> mainPolygon, List<List<Point>> negativeSpace) {
        this.mainPolygon = List.copyOf(mainPolygon);
        this.negativeSpace = List.copyOf(negativeSpace);
    }

    public List<Point> mainPolygon() {
        return mainPolygon;
    }

    public List<List<Point>> negativeSpace() {
        return negativeSpace;
    }

    @Override
    public String toString() {
        return "Polygon{points=" + mainPolygon + ", holes=" + negativeSpace + ", options=" + markerOptions() + "}";
    }
}
