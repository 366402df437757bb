/* Stand-in for BlueMap's API (not served by any registry): only what CrossClaim calls. */
package de.bluecolored.bluemap.api.markers;

/** Base of every marker: its label. */
public abstract class Marker {

    private final String label;

    protected Marker(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
