/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;
import java.util.UUID;

/** Spawns an entity on the client. */
public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {

    /**
     * These values are kept only for toString in this stub, while the PacketEvents wrapper has
     * getters for them and writes them into the outgoing packet.
     */
    private final int entityId;
    private final Optional<UUID> uuid;
    private final EntityType entityType;
    private final Vector3d position;
    private final float pitch;
    private final float yaw;
    private final float headYaw;
    private final int data;
    private final Optional<Vector3d> velocity;

    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityType entityType, Vector3d position,
                                        float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        this.entityId = entityId;
        this.uuid = uuid;
        this.entityType = entityType;
        this.position = position;
        this.pitch = pitch;
        this.yaw = yaw;
        this.headYaw = headYaw;
        this.data = data;
        this.velocity = velocity;
    }

    @Override
    public String toString() {
        return "SpawnEntity{id=" + entityId + ", uuid=" + uuid.orElse(null) + ", type=" + entityType.name()
                + ", pos=" + position + ", pitch=" + pitch + ", yaw=" + yaw + ", headYaw=" + headYaw
                + ", data=" + data + ", velocity=" + velocity.orElse(null) + "}";
    }
}
