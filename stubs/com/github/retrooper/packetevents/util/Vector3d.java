/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.util;

public class Vector3d {
}
