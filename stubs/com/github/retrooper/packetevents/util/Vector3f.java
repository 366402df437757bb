/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.util;

/** An immutable float vector. */
public record Vector3f(float x, float y, float z) {
}
