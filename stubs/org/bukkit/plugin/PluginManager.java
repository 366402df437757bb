/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Known plug-ins by name, and the listeners' {@link EventHandler} methods: an event reaches every
 * handler whose parameter type it is an instance of, in priority order.
 */
public class PluginManager {
    private record Handler(Object listener, Method method, EventPriority priority, boolean ignoreCancelled, Plugin plugin) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(java.util.Locale.ROOT), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase(java.util.Locale.ROOT));
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Disables a plug-in built on {@link org.bukkit.plugin.java.JavaPlugin}, dropping its listeners. */
    public void disablePlugin(Plugin plugin) {
        // Only sets the plug-in disabled and drops its listeners; Bukkit's disablePlugin also
        // cancels its scheduled tasks and unregisters its services.
        if (plugin instanceof org.bukkit.plugin.java.JavaPlugin java) java.setEnabled(false);
        unregisterAll(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Scans only the listener class's own declared methods and accepts a disabled plug-in,
        // unlike Bukkit, which also registers inherited public handlers and refuses a plug-in that
        // is not enabled.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Handlers with a wrong signature are skipped silently here; Bukkit logs each one as
            // an invalid handler.
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, annotation.priority(), annotation.ignoreCancelled(), plugin));
        }
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0].isInstance(event)) matching.add(h);
        }
        matching.sort(Comparator.comparing(Handler::priority));
        for (Handler h : matching) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException ex) {
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName(), ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
