/* Stand-in for squaremap's API (not served by any registry): only what CrossClaim calls. */
package xyz.jpenilla.squaremap.api;

import java.util.Collection;

/** The running squaremap: the worlds it renders. */
public interface Squaremap {

    Collection<MapWorld> mapWorlds();
}
