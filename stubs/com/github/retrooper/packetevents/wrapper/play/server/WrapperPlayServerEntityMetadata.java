/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

/** Sets metadata entries of a client-side entity. */
public class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {

    private final int entityId;
    private final List<EntityData<?>> entityMetadata;

    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> entityMetadata) {
        this.entityId = entityId;
        this.entityMetadata = entityMetadata;
    }

    @Override
    public String toString() {
        return "EntityMetadata{id=" + entityId + ", data=" + entityMetadata + "}";
    }
}
