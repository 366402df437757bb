/* Stand-in for BlueMap's API (not served by any registry): only what CrossClaim calls. */
package de.bluecolored.bluemap.api.math;

/** An RGBA colour; alpha runs from 0 to 1. */
public class Color {

    private final int r;
    private final int g;
    private final int b;
    private final float alpha;

    /** Takes red, green and blue from a 0xRRGGBB integer. */
    public Color(int rgb, float alpha) {
        this.r = (rgb >> 16) & 0xFF;
        this.g = (rgb >> 8) & 0xFF;
        this.b = rgb & 0xFF;
        this.alpha = alpha;
    }

    @Override
    public String toString() {
        return "rgba(" + r + "," + g + "," + b + "," + alpha + ")";
    }
}
