/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.wrapper;

/** Base of every packet wrapper. */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
}
