/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents;

/** Holds the PacketEvents API instance; null until a server sets one. */
public class PacketEvents {

    private static volatile PacketEventsAPI<?> api;

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI<?> api) {
        PacketEvents.api = api;
    }
}
