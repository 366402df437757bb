/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.protocol.entity.data;

/** One entity metadata entry: its index, serializer type and value. */
public record EntityData<T>(int index, EntityDataType<T> type, T value) {
}
