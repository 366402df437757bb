/*
 * Draws every claim as filled polygon markers on the BlueMap and Squaremap web maps. The
 * constructor fixes which of the two maps are in use. initialize and each claim update or deletion
 * call refreshAllAsync, which reads every claim from the spatial index on an async task and hands
 * that same list to each bridge. Each bridge empties its claim layer, groups claims by world,
 * turns each claim's chunks into outline and hole loops with GreedyEdgeMesher, and stores one
 * marker per outline under the key claimId_index. shutdown removes the BlueMap enable listener and
 * the Squaremap layer.
 */
package vn.ixsalin.crossclaim.hooks;

import com.flowpowered.math.vector.Vector2d;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.spatial.GreedyEdgeMesher;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.PlayerNameCache;

import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;

/**
 * Soft-dep web-map integration for BlueMap and Squaremap. The hook is safe if
 * neither is present.
 *
 * Rendering runs asynchronously and rebuilds all claim markers on each refresh.
 */
@SuppressWarnings("unused")
public final class MapHook implements ClaimService.HookSyncListener {

    /**
     * The same id names the BlueMap marker set and the Squaremap layer key, and LAYER_LABEL is the
     * name users see in each map's layer toggle.
     */
    public static final String LAYER_ID = "crossclaim_claims";
    public static final String LAYER_LABEL = "Claims";

    private final SpatialClaimIndex spatialIndex;
    private final ConfigManager config;
    private final FoliaScheduler scheduler;
    private final PlayerNameCache nameCache;
    private final Logger logger;

    /**
     * These flags are set once in the constructor and are never rechecked, so each later refresh
     * trusts them.
     */
    private final boolean bluemapPresent;
    private final boolean squaremapPresent;

    /**
     * This field keeps the exact lambda instance passed to BlueMapAPI.onEnable, because shutdown
     * must pass that same object to unregisterListener.
     */
    private Consumer<BlueMapAPI> blueMapEnableListener;

    public MapHook(SpatialClaimIndex spatialIndex, ConfigManager config, FoliaScheduler scheduler, PlayerNameCache nameCache, Logger logger) {
        this.spatialIndex = spatialIndex;
        this.config = config;
        this.scheduler = scheduler;
        this.nameCache = nameCache;
        this.logger = logger;

        // A map is used only when its config switch is on and its plugin is enabled at
        // construction time; if either check fails, every bridge call for that map is skipped.
        this.bluemapPresent = config.isBluemapEnabled() && isPluginEnabled("BlueMap");
        this.squaremapPresent = config.isSquaremapEnabled() && isPluginEnabled("squaremap");
    }

    /**
     * If the direct refresh below runs before BlueMap's API exists, BlueMapBridge.refresh finds no
     * instance and returns without drawing anything. The enable listener registered here fills the
     * layer once the API comes up.
     */
    public void initialize() {
        if (bluemapPresent) {
            try {
                // Refresh once BlueMap's API is live
                blueMapEnableListener = (BlueMapAPI api) -> {
                    refreshAllAsync();
                };
                // A Throwable is caught so that a missing or incompatible BlueMap class cannot
                // stop initialize; the direct refresh below still runs.
                BlueMapAPI.onEnable(blueMapEnableListener);
            } catch (Throwable ignored) {
            }
        }

        refreshAllAsync();
    }

    public void shutdown() {
        if (bluemapPresent && blueMapEnableListener != null) {
            try {
                // Each step is wrapped on its own so that a failure in BlueMap cannot stop the
                // Squaremap layer from being removed.
                BlueMapAPI.unregisterListener(blueMapEnableListener);
            } catch (Throwable ignored) {
            }
        }
        if (squaremapPresent) {
            try {
                // clearAll unregisters the layer from every Squaremap world, so the claim markers
                // vanish from the web map and are not left showing old claims.
                SquaremapBridge.clearAll();
            } catch (Throwable ignored) {
            }
        }
    }

    public boolean isAnyMapEnabled() {
        return bluemapPresent || squaremapPresent;
    }

    @Override
    public void onClaimUpdated(ClaimPolicySnapshot policy) {
        refreshAllAsync();
    }

    @Override
    public void onClaimDeleted(ClaimPolicySnapshot policy) {
        refreshAllAsync();
    }

    /**
     * Nothing is scheduled when neither map is in use. Otherwise each call queues a full rebuild,
     * so a burst of claim changes causes a burst of rebuilds; they run one at a time, each reading
     * the claims when its turn comes, so an older rebuild never redraws over a newer one.
     */
    public void refreshAllAsync() {
        if (!isAnyMapEnabled()) return;

        scheduler.runAsync(() -> {
            synchronized (this) {
                // The claim list is read once here and shared by both bridges, so both maps draw the
                // same set of claims.
                List<ClaimPolicySnapshot> all = spatialIndex.getAllClaims();

                if (bluemapPresent) {
                    try {
                        // A failure in one bridge is logged and passed over, so the other map is
                        // still refreshed.
                        BlueMapBridge.refresh(all, nameCache);
                    } catch (Throwable ex) {
                        logger.log(Level.WARNING, "Failed to refresh the BlueMap claim markers", ex);
                    }
                }
                if (squaremapPresent) {
                    try {
                        SquaremapBridge.refresh(all, nameCache);
                    } catch (Throwable ex) {
                        logger.log(Level.WARNING, "Failed to refresh the squaremap claim layer", ex);
                    }
                }
            }
        });
    }

    /**
     * The result is false when the server is not yet up or when any error is thrown, so callers
     * only need to handle a plain boolean.
     */
    private static boolean isPluginEnabled(String name) {
        try {
            return Bukkit.getServer() != null && Bukkit.getPluginManager().isPluginEnabled(name);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // BlueMap bridge (kept in a nested class to limit ClassNotFound issues
    // when BlueMap isn't on the classpath).
    // ---------------------------------------------------------------------
    private static final class BlueMapBridge {

        static void refresh(List<ClaimPolicySnapshot> claims, PlayerNameCache nameCache) {
            // getInstance is empty while BlueMap is not running. In that case nothing is drawn,
            // and the enable listener covers the later start.
            BlueMapAPI api = BlueMapAPI.getInstance().orElse(null);
            if (api == null) return;

            Map<UUID, List<ClaimPolicySnapshot>> byWorld = groupByWorld(claims);

            // The first pass empties the layer on every map, including maps of worlds that no
            // longer have claims. Without it, the last claim deleted in a world would stay on that
            // world's map.
            for (BlueMapMap map : api.getMaps()) {
                MarkerSet set = map.getMarkerSets().computeIfAbsent(
                        LAYER_ID,
                        k -> MarkerSet.builder()
                                .label(LAYER_LABEL)
                                .toggleable(true)
                                .defaultHidden(false)
                                .build()
                );

                // Clear existing markers (simplest reliable approach; fine for small N).
                set.getMarkers().clear();
            }

            // The second pass visits only worlds that hold at least one claim. Worlds that Bukkit
            // or BlueMap cannot resolve are skipped, so their layers stay empty.
            for (Map.Entry<UUID, List<ClaimPolicySnapshot>> entry : byWorld.entrySet()) {
                World bukkitWorld = Bukkit.getWorld(entry.getKey());
                if (bukkitWorld == null) continue;

                BlueMapWorld bmWorld = api.getWorld(bukkitWorld).orElse(null);
                if (bmWorld == null) continue;

                for (BlueMapMap map : bmWorld.getMaps()) {
                    // This call normally finds the set created in the first pass. It creates the
                    // set itself only when a map appeared between the two passes.
                    MarkerSet set = map.getMarkerSets().computeIfAbsent(
                            LAYER_ID,
                            k -> MarkerSet.builder()
                                    .label(LAYER_LABEL)
                                    .toggleable(true)
                                    .defaultHidden(false)
                                    .build()
                    );

                    for (ClaimPolicySnapshot policy : entry.getValue()) {
                        // A claim made of separate chunk regions yields several outline loops, and
                        // chunks that enclose unclaimed ground yield hole loops.
                        List<GreedyEdgeMesher.PolygonLoop> loops = GreedyEdgeMesher.extractPolygons(policy.chunks());

                        List<Shape> exteriors = new ArrayList<>();
                        List<Shape> holes = new ArrayList<>();

                        for (GreedyEdgeMesher.PolygonLoop loop : loops) {
                            List<Vector2d> pts = loop.points().stream()
                                    .map(p -> new Vector2d(p.x(), p.z()))
                                    .toList();
                            // A loop with fewer than three corners cannot form a polygon, so it is
                            // dropped before it reaches the shape marker.
                            if (pts.size() < 3) continue;
                            Shape s = new Shape(pts);
                            if (loop.isHole()) holes.add(s);
                            else exteriors.add(s);
                        }

                        // A claim left with no outline loop gets no marker at all, and its hole
                        // loops are discarded with it.
                        if (exteriors.isEmpty()) continue;

                        // Line and fill use the same color for a claim, one color during the grace
                        // period and another otherwise, with alpha 0.95 for the border and 0.25
                        // for the area.
                        Color line = policy.isInGrace()
                                ? new Color(0xF59E0B, 0.95F)
                                : new Color(0x22C55E, 0.95F);
                        Color fill = policy.isInGrace()
                                ? new Color(0xF59E0B, 0.25F)
                                : new Color(0x22C55E, 0.25F);

                        // The raw label is shown as the marker label, and an HTML-escaped copy is
                        // used as the detail text.
                        String label = policy.name() + " (" + nameCache.getName(policy.ownerId()) + ")";
                        // Each outline loop gets its own marker, drawn at height 64. Only the
                        // first carries the holes, as the inner comment notes.
                        for (int i = 0; i < exteriors.size(); i++) {
                            ShapeMarker.Builder b = ShapeMarker.builder()
                                    .label(label)
                                    .detail(escapeHtml(label))
                                    .shape(exteriors.get(i), 64)
                                    .lineColor(line)
                                    .fillColor(fill)
                                    .lineWidth(2)
                                    .depthTestEnabled(false);

                            // Attach holes to first exterior to approximate multi-polygon.
                            if (i == 0 && !holes.isEmpty()) {
                                b.holes(holes.toArray(Shape[]::new));
                            }

                            // Keys are the claim id plus the outline index. A claim with two
                            // separate regions therefore gets the keys id_0 and id_1, and a later
                            // rebuild writes the same keys again.
                            set.put(policy.claimId() + "_" + i, b.build());
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Squaremap bridge
    // ---------------------------------------------------------------------
    private static final class SquaremapBridge {

        /**
         * The key is built once and shared by clearAll and refresh, so both act on the same layer.
         */
        private static final Key LAYER_KEY = Key.of(LAYER_ID);

        static void clearAll() {
            Squaremap sm = SquaremapProvider.get();
            for (MapWorld mw : sm.mapWorlds()) {
                mw.layerRegistry().unregister(LAYER_KEY);
            }
        }

        static void refresh(List<ClaimPolicySnapshot> claims, PlayerNameCache nameCache) {
            Squaremap sm = SquaremapProvider.get();

            Map<UUID, List<ClaimPolicySnapshot>> byWorld = groupByWorld(claims);

            // Squaremap layers are per world, so every map world is visited.
            for (MapWorld mw : sm.mapWorlds()) {
                SimpleLayerProvider provider;
                // An existing layer registered under this key is reused only if it is a
                // SimpleLayerProvider. A world holding any other provider under the key is skipped
                // and keeps its current markers.
                if (mw.layerRegistry().hasEntry(LAYER_KEY)) {
                    LayerProvider existing = mw.layerRegistry().get(LAYER_KEY);
                    if (!(existing instanceof SimpleLayerProvider)) continue;
                    provider = (SimpleLayerProvider) existing;
                } else {
                    // A new layer is registered the first time a world is seen and after clearAll
                    // has removed it.
                    provider = SimpleLayerProvider.builder(LAYER_LABEL).build();
                    mw.layerRegistry().register(LAYER_KEY, provider);
                }

                // Rebuild markers each pass (simple + deterministic).
                provider.clearMarkers();

                // Markers are cleared before this check, so a world with no Bukkit counterpart
                // ends up with an empty layer.
                World bukkitWorld = BukkitAdapter.bukkitWorld(mw);
                if (bukkitWorld == null) continue;

                // A world with no claims gets an empty list, which leaves its freshly cleared
                // layer empty.
                List<ClaimPolicySnapshot> worldClaims =
                        byWorld.getOrDefault(bukkitWorld.getUID(), List.of());
                for (ClaimPolicySnapshot policy : worldClaims) {
                    List<GreedyEdgeMesher.PolygonLoop> loops = GreedyEdgeMesher.extractPolygons(policy.chunks());

                    List<List<Point>> exteriors = new ArrayList<>();
                    List<List<Point>> holes = new ArrayList<>();

                    for (GreedyEdgeMesher.PolygonLoop loop : loops) {
                        List<Point> pts = new ArrayList<>(loop.points().size());
                        for (GreedyEdgeMesher.Point2i p : loop.points()) {
                            pts.add(Point.of(p.x(), p.z()));
                        }
                        // This check mirrors the BlueMap bridge: loops with fewer than three
                        // points are dropped.
                        if (pts.size() < 3) continue;

                        if (loop.isHole()) holes.add(pts);
                        else exteriors.add(pts);
                    }

                    if (exteriors.isEmpty()) continue;

                    // One color serves both stroke and fill, and fillOpacity 0.25 makes the area
                    // translucent while the outline stays solid.
                    java.awt.Color color = policy.isInGrace()
                            ? new java.awt.Color(0xF59E0B)
                            : new java.awt.Color(0x22C55E);
                    // Only the escaped text is used here, because the hover tooltip is shown as
                    // HTML.
                    String tooltip = escapeHtml(policy.name() + " (" + nameCache.getName(policy.ownerId()) + ")");

                    MarkerOptions opts = MarkerOptions.builder()
                            .strokeColor(color)
                            .fillColor(color)
                            .fillOpacity(0.25)
                            .strokeWeight(2)
                            .hoverTooltip(tooltip)
                            .build();

                    for (int i = 0; i < exteriors.size(); i++) {
                        // Every hole is attached to the first outline, and the other outlines get
                        // none.
                        Marker poly = Marker.polygon(exteriors.get(i), (i == 0) ? holes : List.of());
                        poly.markerOptions(opts);
                        // Keys follow the same claimId_index pattern as in BlueMap. Because the
                        // layer was cleared above, no key from an earlier pass remains.
                        provider.addMarker(Key.of(policy.claimId() + "_" + i), poly);
                    }
                }
            }
        }
    }

    /**
     * A null input gives an empty string. Each of the five HTML-special characters becomes its
     * entity, so "A&B<x>" becomes "A&amp;B&lt;x&gt;", and all other characters are copied
     * unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Claims are bucketed by worldId and keep their input order inside each world. Worlds with no
     * claims get no entry at all.
     */
    private static Map<UUID, List<ClaimPolicySnapshot>> groupByWorld(List<ClaimPolicySnapshot> all) {
        Map<UUID, List<ClaimPolicySnapshot>> map = new HashMap<>();
        for (ClaimPolicySnapshot p : all) {
            map.computeIfAbsent(p.worldId(), k -> new ArrayList<>()).add(p);
        }
        return map;
    }
}
