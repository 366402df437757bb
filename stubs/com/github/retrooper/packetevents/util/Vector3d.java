/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.util;

/** An immutable double vector. */
public record Vector3d(double x, double y, double z) {
}
