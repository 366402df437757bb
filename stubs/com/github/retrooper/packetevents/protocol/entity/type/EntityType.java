/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.protocol.entity.type;

/** An entity type, by its namespaced name. */
public record EntityType(String name) {
}
