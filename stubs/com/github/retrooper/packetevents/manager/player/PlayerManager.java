/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sends packets to players; the stand-in records each one, in order, instead of writing it to a connection. */
public class PlayerManager {

    /** One packet sent to one player (the platform's player object). */
    public record SentPacket(Object player, PacketWrapper<?> packet) {
    }

    private final List<SentPacket> sent = new CopyOnWriteArrayList<>();

    /** Sends a packet without passing it through packet listeners. */
    public void sendPacketSilently(Object player, PacketWrapper<?> wrapper) {
        sent.add(new SentPacket(player, wrapper));
    }

    /** Stand-in helper: every packet sent so far. */
    public List<SentPacket> getSentPackets() {
        return sent;
    }
}
