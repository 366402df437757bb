/* Stand-in for BlueMap's API (not served by any registry): only what CrossClaim calls. */
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The running BlueMap: its worlds and their maps. A stand-in server builds one, adds worlds with
 * {@link #addWorld}, then calls {@link #registerInstance}, which runs the onEnable listeners.
 * Markers are read back from {@code getMaps()} / {@code BlueMapMap.getMarkerSets()}.
 */
public class BlueMapAPI {

    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile BlueMapAPI instance;

    /** Keyed by the server's world object (the one passed to getWorld). */
    private final Map<Object, BlueMapWorld> worlds = new ConcurrentHashMap<>();

    /** Runs the listener whenever BlueMap enables, and at once if it is already enabled. */
    public static synchronized void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE_LISTENERS.add(listener);
        if (instance != null) listener.accept(instance);
    }

    public static synchronized boolean unregisterListener(Consumer<BlueMapAPI> listener) {
        return ENABLE_LISTENERS.remove(listener);
    }

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** Makes the API live and runs every onEnable listener; false if an instance is already live. */
    public static synchronized boolean registerInstance(BlueMapAPI api) {
        if (instance != null) return false;
        instance = api;
        for (Consumer<BlueMapAPI> listener : ENABLE_LISTENERS) listener.accept(api);
        return true;
    }

    /** Stand-in helper: BlueMap shuts down with the server. */
    public static synchronized void unregisterInstance() {
        instance = null;
    }

    /** Stand-in helper: adds a world with one map per id. */
    public BlueMapWorld addWorld(Object world, String id, String... mapIds) {
        BlueMapWorld bw = new BlueMapWorld(id, mapIds);
        worlds.put(world, bw);
        return bw;
    }

    public Collection<BlueMapMap> getMaps() {
        List<BlueMapMap> maps = new ArrayList<>();
        for (BlueMapWorld w : worlds.values()) maps.addAll(w.getMaps());
        return maps;
    }

    public Optional<BlueMapWorld> getWorld(Object world) {
        return Optional.ofNullable(worlds.get(world));
    }
}
