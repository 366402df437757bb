/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

/** A point on the x/z plane. */
public record Point(double x, double z) {

    public static Point of(double x, double z) {
        return new Point(x, z);
    }
}
