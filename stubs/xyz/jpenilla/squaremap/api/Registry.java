/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entries by key; registering a taken key, or getting/unregistering a missing one, throws IllegalArgumentException. */
public class Registry<T> {

    private final Map<Key, T> entries = new ConcurrentHashMap<>();

    public void register(Key key, T value) {
        if (entries.putIfAbsent(key, value) != null) throw new IllegalArgumentException("already registered: " + key);
    }

    public void unregister(Key key) {
        if (entries.remove(key) == null) throw new IllegalArgumentException("not registered: " + key);
    }

    public boolean hasEntry(Key key) {
        return entries.containsKey(key);
    }

    public T get(Key key) {
        T value = entries.get(key);
        if (value == null) throw new IllegalArgumentException("not registered: " + key);
        return value;
    }

    public Map<Key, T> entries() {
        return Map.copyOf(entries);
    }
}
