/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

/**
 * Holds the squaremap instance. A stand-in server calls {@link #register}, e.g.
 * {@code SquaremapProvider.register(() -> mapWorlds)} with a list of {@link MapWorld}s.
 */
public final class SquaremapProvider {

    private static volatile Squaremap instance;

    private SquaremapProvider() {
    }

    /** Throws IllegalStateException while squaremap is not loaded. */
    public static Squaremap get() {
        Squaremap sm = instance;
        if (sm == null) throw new IllegalStateException("squaremap not loaded");
        return sm;
    }

    public static void register(Squaremap squaremap) {
        instance = squaremap;
    }
}
