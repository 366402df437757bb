/* Stand-in for BlueMap's API (not served by any registry): only what CrossClaim calls. */
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.Arrays;
import java.util.List;

/** A flat polygon drawn at height shapeY, with optional holes, line and fill colours. */
public class ShapeMarker extends Marker {

    /**
     * All fields are final here; BlueMap's ShapeMarker has setters for them and also keeps a
     * position, which this stub does not.
     */
    private final String detail;
    private final Shape shape;
    private final float shapeY;
    private final List<Shape> holes;
    private final Color lineColor;
    private final Color fillColor;
    private final int lineWidth;
    private final boolean depthTestEnabled;

    private ShapeMarker(Builder b) {
        super(b.label);
        this.detail = b.detail;
        this.shape = b.shape;
        this.shapeY = b.shapeY;
        this.holes = b.holes;
        this.lineColor = b.lineColor;
        this.fillColor = b.fillColor;
        this.lineWidth = b.lineWidth;
        this.depthTestEnabled = b.depthTestEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getDetail() {
        return detail;
    }

    public Shape getShape() {
        return shape;
    }

    public float getShapeY() {
        return shapeY;
    }

    public List<Shape> getHoles() {
        return holes;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    @Override
    public String toString() {
        return "ShapeMarker{label=" + getLabel() + ", shape=" + shape + ", y=" + shapeY + ", holes=" + holes
                + ", line=" + lineColor + "/" + lineWidth + ", fill=" + fillColor + ", depthTest=" + depthTestEnabled + "}";
    }

    public static final class Builder {
        private String label = "";
        private String detail;
        private Shape shape;
        private float shapeY;
        private List<Shape> holes = List.of();
        /**
         * Unset colours stay null here, whereas BlueMap's ShapeMarker starts with its own default
         * line and fill colours.
         */
        private Color lineColor;
        private Color fillColor;
        private int lineWidth = 2;
        private boolean depthTestEnabled = true;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public Builder shape(Shape shape, float shapeY) {
            this.shape = shape;
            this.shapeY = shapeY;
            return this;
        }

        public Builder holes(Shape... holes) {
            this.holes = Arrays.asList(holes);
            return this;
        }

        public Builder lineColor(Color color) {
            this.lineColor = color;
            return this;
        }

        public Builder fillColor(Color color) {
            this.fillColor = color;
            return this;
        }

        public Builder lineWidth(int width) {
            this.lineWidth = width;
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            this.depthTestEnabled = enabled;
            return this;
        }

        /** The shape is required; the detail defaults to the label. */
        public ShapeMarker build() {
            if (shape == null) throw new IllegalStateException("shape not set");
            if (detail == null) detail = label;
            return new ShapeMarker(this);
        }
    }
}
