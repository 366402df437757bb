/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.protocol.world.states;

/** A block state identified by its global (registry-wide) id. */
public record WrappedBlockState(String type, int globalId) {

    public int getGlobalId() {
        return globalId;
    }
}
