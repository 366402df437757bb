/*
 * Hands out a tagged blaze-rod wand and turns its block clicks into a per-player two-corner
 * selection for sub-zones. The click listener atomically creates or keeps the player's session in
 * a concurrent map, stamps a fresh expiry, stores the clicked block as pos1 or pos2, and previews
 * the box once both corners exist. Consumers read selections through getValidSelection, which
 * evicts expired sessions and returns only complete ones. Quitting or changing worlds discards the
 * session.
 */
package vn.ixsalin.crossclaim.ui;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.visuals.BorderVisualizer;

/**
 * Two-click selection wand for Sub-Zones, with a 5-minute idle expiry.
 *
 * <p>Pos1 / pos2 are tracked per player and updated through {@link ConcurrentHashMap#compute}.
 * Expiry is checked lazily on {@link #getValidSelection(UUID)} and on every wand click.
 *
 * <p>Only left/right block clicks with the wand in the main hand are intercepted; each
 * click (re)sets the corresponding corner without resetting the other.
 */
public final class SelectionSessionManager implements Listener {

    /**
     * Persistent-data key whose byte value 1 marks an item as the wand; isWand checks this tag
     * rather than the material or name, so an untagged blaze rod is not a wand.
     */
    public static final NamespacedKey WAND_KEY = new NamespacedKey("crossclaim", "wand");

    /** Wand-selection idle expiry. */
    private static final long EXPIRY_MILLIS = 5L * 60_000L;

    /**
     * A player's two-point selection. The selection is complete once the world and
     * both corners are set; before that the player should be instructed to click the
     * missing corner.
     */
    public static final class SelectionSession {
        /**
         * Set once when the session is created; a click in another world replaces the whole
         * session.
         */
        @Nullable private UUID worldId;
        /**
         * Each corner is a three-element block-coordinate array {x, y, z}.
         */
        @Nullable private int[] pos1;
        @Nullable private int[] pos2;

        /** Mutable expiry timestamp; updated on every successful corner click. */
        private long expiresAt;

        /**
         * The boundary is inclusive: at exactly expiresAt the session is already expired.
         */
        public boolean isExpired(long now) { return now >= expiresAt; }

        public boolean isComplete() { return worldId != null && pos1 != null && pos2 != null; }

        @Nullable public UUID worldId() { return worldId; }
        @Nullable public int[] pos1() { return pos1; }
        @Nullable public int[] pos2() { return pos2; }
    }

    private final MessageManager messages;
    private final BorderVisualizer borderVisualizer;
    /**
     * Millisecond time source used both to stamp and to check expiry; the two-argument constructor
     * uses System.currentTimeMillis.
     */
    private final LongSupplier clock;
    /**
     * One session per player UUID; an entry is removed when found expired, on quit, on world
     * change, or through clear.
     */
    private final ConcurrentHashMap<UUID, SelectionSession> sessions = new ConcurrentHashMap<>();

    public SelectionSessionManager(MessageManager messages, BorderVisualizer borderVisualizer) {
        this(messages, borderVisualizer, System::currentTimeMillis);
    }

    /** Uses the given millisecond clock for expiry. */
    public SelectionSessionManager(MessageManager messages, BorderVisualizer borderVisualizer, LongSupplier clock) {
        this.messages = messages;
        this.borderVisualizer = borderVisualizer;
        this.clock = clock;
    }

    // ─── Wand item ───────────────────────────────────────────────────────────────

    public ItemStack createWandItem() {
        ItemStack wand = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = wand.getItemMeta();
        // Without item meta the plain blaze rod is returned untagged, and isWand will reject it.
        if (meta != null) {
            meta.displayName(Component.text("Sub-Zone Corner Wand", NamedTextColor.AQUA));
            meta.lore(List.of(
                    Component.text("Left-click: Set Pos 1", NamedTextColor.GRAY),
                    Component.text("Right-click: Set Pos 2", NamedTextColor.GRAY),
                    Component.text("Run /claim subzone create <name>", NamedTextColor.YELLOW)
            ));
            meta.getPersistentDataContainer().set(WAND_KEY, PersistentDataType.BYTE, (byte) 1);
            wand.setItemMeta(meta);
        }
        return wand;
    }

    public boolean isWand(@Nullable ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return false;
        Byte tag = item.getItemMeta().getPersistentDataContainer().get(WAND_KEY, PersistentDataType.BYTE);
        return tag != null && tag == (byte) 1;
    }

    public void giveWand(Player player) {
        if (player == null || !player.isOnline()) return;
        ItemStack wand = createWandItem();
        // addItem returns the stacks that did not fit; they are dropped at the player's location,
        // so a full inventory does not lose the wand.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(wand);
        if (!overflow.isEmpty()) {
            for (ItemStack rem : overflow.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rem);
            }
        }
        messages.send(player, "claims.wand-given");
    }

    // ─── Session accessors ───────────────────────────────────────────────────────

    /**
     * Returns the current selection iff it is not expired AND
     * complete (both corners set). Callers must instruct the player to finish
     * the second click otherwise.
     */
    @Nullable
    public SelectionSession getValidSelection(UUID playerId) {
        // An incomplete but unexpired session stays in the map and yields null, so the player can
        // still add the missing corner.
        SelectionSession session = sessions.get(playerId);
        if (session == null) return null;
        if (session.isExpired(clock.getAsLong())) {
            sessions.remove(playerId);
            return null;
        }
        return session.isComplete() ? session : null;
    }

    public void clear(UUID playerId) {
        if (playerId != null) sessions.remove(playerId);
    }

    // ─── Listeners ───────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.LOWEST)
    public void onWandInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent can fire once per hand; filtering to the main hand keeps a single
        // click from being handled twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        if (!isWand(event.getItem())) return;

        Action action = event.getAction();
        // Clicks on air are ignored and leave the session untouched.
        if (action != Action.LEFT_CLICK_BLOCK && action != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;

        // Cancelling stops the wand from breaking or using the clicked block; at LOWEST priority
        // this happens before other listeners see the event.
        event.setCancelled(true);

        long now = clock.getAsLong();
        UUID pid = player.getUniqueId();
        Location loc = block.getLocation();
        UUID worldId = loc.getWorld().getUID();

        // Atomic update: either reset on world change / expiry, or keep the existing session.
        SelectionSession session = sessions.compute(pid, (id, existing) -> {
            // A new session starts when none exists, the old one has expired, or the click is in a
            // different world, so corners from separate worlds never mix.
            if (existing == null || existing.isExpired(now) || !worldId.equals(existing.worldId)) {
                SelectionSession fresh = new SelectionSession();
                fresh.worldId = worldId;
                return fresh;
            }
            return existing;
        });

        int[] coords = new int[]{loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()};
        // Reset idle clock on every click — slow point-and-click builds stay alive.
        session.expiresAt = now + EXPIRY_MILLIS;

        if (action == Action.LEFT_CLICK_BLOCK) {
            // Setting one corner leaves the other as it was, so clicking again moves only that
            // corner.
            session.pos1 = coords;
            messages.send(player, "claims.wand-pos1", Map.of(
                    "x", String.valueOf(coords[0]), "y", String.valueOf(coords[1]), "z", String.valueOf(coords[2])
            ));
        } else {
            session.pos2 = coords;
            messages.send(player, "claims.wand-pos2", Map.of(
                    "x", String.valueOf(coords[0]), "y", String.valueOf(coords[1]), "z", String.valueOf(coords[2])
            ));
        }

        // Corners are normalised to min and max per axis before the preview. Example: pos1 (10,
        // 64, -5) and pos2 (2, 70, 3) give the box from (2, 64, -5) to (10, 70, 3).
        if (session.isComplete() && borderVisualizer != null) {
            int minX = Math.min(session.pos1[0], session.pos2[0]);
            int minY = Math.min(session.pos1[1], session.pos2[1]);
            int minZ = Math.min(session.pos1[2], session.pos2[2]);
            int maxX = Math.max(session.pos1[0], session.pos2[0]);
            int maxY = Math.max(session.pos1[1], session.pos2[1]);
            int maxZ = Math.max(session.pos1[2], session.pos2[2]);
            borderVisualizer.showSubZoneBox(player, minX, minY, minZ, maxX, maxY, maxZ, 15);
        }
    }

    /**
     * Discards the session so that a rejoining player starts with no corners.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        clear(event.getPlayer().getUniqueId());
    }

    /** Drop a player's selection if they change worlds — world changes invalidate both corners. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        clear(event.getPlayer().getUniqueId());
    }
}
