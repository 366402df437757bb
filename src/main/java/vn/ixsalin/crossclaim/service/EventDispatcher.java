/*
 * Delivers CrossClaim's API events. The services take a dispatcher in their constructors instead of
 * calling the plugin manager themselves, so another dispatcher (for example one that only records
 * the events) can be handed in. bukkit() is the default that fires through the server.
 */
package vn.ixsalin.crossclaim.service;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

/**
 * Fires an event synchronously on the calling thread; listeners may change the event (for example
 * cancel it) before dispatch returns.
 */
@FunctionalInterface
public interface EventDispatcher {

    void dispatch(Event event);

    /** Dispatcher that hands every event to the server's plugin manager. */
    static EventDispatcher bukkit() {
        return event -> Bukkit.getPluginManager().callEvent(event);
    }
}
