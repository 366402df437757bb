/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.protocol.world.states.type;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A block type. The stand-in numbers block types in the order they are created, and a type's
 * default state takes that number as its global id.
 */
public final class StateType {

    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String name;
    private final int defaultStateId;

    StateType(String name) {
        this.name = name;
        this.defaultStateId = NEXT_ID.getAndIncrement();
    }

    public String getName() {
        return name;
    }

    public WrappedBlockState createBlockState() {
        return new WrappedBlockState(name, defaultStateId);
    }
}
