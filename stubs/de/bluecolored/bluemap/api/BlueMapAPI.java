/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package de.bluecolored.bluemap.api;

public abstract class BlueMapAPI {
}
