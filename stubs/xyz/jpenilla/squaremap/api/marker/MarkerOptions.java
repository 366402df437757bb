/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api.marker;

import java.awt.Color;

/** How a marker is drawn: stroke, fill and hover tooltip. */
public record MarkerOptions(Color strokeColor, int strokeWeight, Color fillColor, double fillOpacity,
                            String hoverTooltip) {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unlike squaremap's builder, which also sets stroke opacity, fill rule and click tooltip,
     * this stub keeps only these five options.
     */
    public static final class Builder {
        private Color strokeColor = Color.BLUE;
        private int strokeWeight = 3;
        private Color fillColor = Color.BLUE;
        private double fillOpacity = 0.2;
        private String hoverTooltip;

        public Builder strokeColor(Color color) {
            this.strokeColor = color;
            return this;
        }

        public Builder strokeWeight(int weight) {
            this.strokeWeight = weight;
            return this;
        }

        public Builder fillColor(Color color) {
            this.fillColor = color;
            return this;
        }

        public Builder fillOpacity(double opacity) {
            this.fillOpacity = opacity;
            return this;
        }

        public Builder hoverTooltip(String tooltip) {
            this.hoverTooltip = tooltip;
            return this;
        }

        public MarkerOptions build() {
            return new MarkerOptions(strokeColor, strokeWeight, fillColor, fillOpacity, hoverTooltip);
        }
    }
}
