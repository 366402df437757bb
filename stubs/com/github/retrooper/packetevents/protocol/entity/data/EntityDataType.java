/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.protocol.entity.data;

/** A metadata serializer type, named like the protocol's. */
public record EntityDataType<T>(String name) {
}
