/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.protocol.entity.type;

/** The entity types CrossClaim spawns. */
public final class EntityTypes {

    public static final EntityType BLOCK_DISPLAY = new EntityType("minecraft:block_display");

    private EntityTypes() {
    }
}
