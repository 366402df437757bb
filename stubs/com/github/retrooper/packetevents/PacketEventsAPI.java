/* Stand-in for PacketEvents' API (not served by any registry): only what CrossClaim calls. */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;

/**
 * The PacketEvents API for one platform plug-in. A stand-in server does
 * {@code PacketEvents.setAPI(new PacketEventsAPI<>(plugin)); PacketEvents.getAPI().init();}
 * and reads what was sent from {@code getPlayerManager().getSentPackets()}.
 */
public class PacketEventsAPI<T> {

    private final T plugin;
    private final PlayerManager playerManager = new PlayerManager();
    private volatile boolean initialized;

    public PacketEventsAPI(T plugin) {
        this.plugin = plugin;
    }

    public T getPlugin() {
        return plugin;
    }

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
