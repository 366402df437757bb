/* Stand-in for BlueMap's API (not served by any registry): only what CrossClaim calls. */
package de.bluecolored.bluemap.api.math;

import com.flowpowered.math.vector.Vector2d;

import java.util.Collection;
import java.util.List;

/** A closed polygon on the x/z plane. */
public class Shape {

    private final List<Vector2d> points;

    public Shape(Collection<Vector2d> points) {
        if (points.size() < 3) throw new IllegalArgumentException("a shape needs at least 3 points");
        this.points = List.copyOf(points);
    }

    public List<Vector2d> getPoints() {
        return points;
    }

    @Override
    public String toString() {
        return points.toString();
    }
}
