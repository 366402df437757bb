/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Arrays;

/** Removes client-side entities by id. */
public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {

    private final int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        this.entityIds = entityIds;
    }

    @Override
    public String toString() {
        return "DestroyEntities" + Arrays.toString(entityIds);
    }
}
