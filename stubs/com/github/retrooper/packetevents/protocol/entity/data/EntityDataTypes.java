/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.util.Vector3f;

/** The metadata serializer types CrossClaim writes. */
public final class EntityDataTypes {

    public static final EntityDataType<Integer> INT = new EntityDataType<>("int");
    public static final EntityDataType<Float> FLOAT = new EntityDataType<>("float");
    public static final EntityDataType<Vector3f> VECTOR3F = new EntityDataType<>("vector3f");
    public static final EntityDataType<Integer> BLOCK_STATE = new EntityDataType<>("block_state");

    private EntityDataTypes() {
    }
}
