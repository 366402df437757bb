/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api.marker;

public class MarkerOptions {
}
