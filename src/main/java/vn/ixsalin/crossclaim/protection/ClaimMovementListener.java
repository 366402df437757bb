/*
 * Reacts to player movement, block activity and session events to drive claim-related feedback and
 * bookkeeping. Moves that change chunk or world, and all teleports, go through
 * handleBoundaryCross, which compares the claims at the start and end points, dispatches leave and
 * enter API events, shows action bar and title messages, and triggers auto-claim when the player
 * stands in unclaimed land. Block place, break, interact and container open events feed a
 * heartbeat for claims whose owner or member is acting. Optional behaviour is plugged in through
 * nullable hooks set from outside; each is checked for null before use, so unset hooks simply do
 * nothing.
 */
package vn.ixsalin.crossclaim.protection;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.Setter;

import net.kyori.adventure.title.Title;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.api.events.ClaimEnterEvent;
import vn.ixsalin.crossclaim.api.events.ClaimLeaveEvent;
import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.service.EventDispatcher;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.util.PlayerNameCache;
import vn.ixsalin.crossclaim.util.VersionSafeRegistry;

public final class ClaimMovementListener implements Listener {

    private final SpatialClaimIndex spatialIndex;
    private final ClaimService claimService;
    private final ProtectionEvaluator evaluator;
    private final VersionSafeRegistry registry;
    private final MessageManager messages;
    private final PlayerNameCache nameCache;
    private final EventDispatcher eventDispatcher;
    /**
     * Players with auto-claim on; a concurrent set because it is read and changed from several
     * event handlers. Entries are removed on world change and on quit.
     */
    private final Set<UUID> autoClaimPlayers = ConcurrentHashMap.newKeySet();

    @Setter
    private @Nullable BiConsumer<Player, Material> onboardingHook;
    @Setter
    private @Nullable Consumer<UUID> heartbeatHook;
    @Setter
    private @Nullable Consumer<Player> joinSyncHook;
    @Setter
    private @Nullable Consumer<UUID> quitCleanupHook;
    @Setter
    private @Nullable Consumer<UUID> worldChangeCleanupHook;
    @Setter
    private @Nullable BiConsumer<Player, Chunk> autoClaimHandler;

    public ClaimMovementListener(
            SpatialClaimIndex spatialIndex,
            ClaimService claimService,
            ProtectionEvaluator evaluator,
            VersionSafeRegistry registry,
            MessageManager messages,
            PlayerNameCache nameCache,
            EventDispatcher eventDispatcher) {
        this.spatialIndex = spatialIndex;
        this.claimService = claimService;
        this.evaluator = evaluator;
        this.registry = registry;
        this.messages = messages;
        this.nameCache = nameCache;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Flips the player's auto-claim state and returns the new state: true means it was just turned
     * on.
     */
    public boolean toggleAutoClaim(UUID playerId) {
        if (autoClaimPlayers.contains(playerId)) {
            autoClaimPlayers.remove(playerId);
            return false;
        }
        autoClaimPlayers.add(playerId);
        return true;
    }

    public boolean isAutoClaiming(UUID playerId) {
        return autoClaimPlayers.contains(playerId);
    }

    /**
     * MONITOR with ignoreCancelled means only moves that actually happen are observed; this
     * handler never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null
                || from.getWorld() == null
                || to.getWorld() == null) {
            return;
        }

        // Chỉ kích hoạt xử lý khi người chơi di chuyển sang chunk mới
        if (from.getWorld().equals(to.getWorld()) && (from.getBlockX() >> 4) == (to.getBlockX() >> 4) && (from.getBlockZ() >> 4) == (to.getBlockZ() >> 4)) {
            return;
        }

        handleBoundaryCross(event.getPlayer(), from, to);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null
                || from.getWorld() == null
                || to.getWorld() == null) {
            return;
        }
        // Cross-world teleports call the cleanup hook here, and onChangedWorld calls it again for
        // the same player, so the hook should tolerate repeat calls.
        if (!from.getWorld().equals(to.getWorld())
                && worldChangeCleanupHook != null) {
            worldChangeCleanupHook.accept(event.getPlayer().getUniqueId());
        }
        // Auto-claim ends before a cross-world teleport's destination is judged, as the world
        // change would end it, so no land is claimed in the new world.
        if (!from.getWorld().equals(to.getWorld())) {
            autoClaimPlayers.remove(event.getPlayer().getUniqueId());
        }
        // Teleports skip the chunk filter, so even a short teleport inside one chunk re-runs the
        // claim comparison.
        handleBoundaryCross(event.getPlayer(), from, to);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        UUID pid = event.getPlayer().getUniqueId();
        // Changing world always turns auto-claim off for the player.
        autoClaimPlayers.remove(pid);
        // Gọi hook dọn dẹp khi người chơi đổi thế giới
        if (worldChangeCleanupHook != null) {
            worldChangeCleanupHook.accept(pid);
        }
    }

    /**
     * Enter and leave work is done only when the claim id changes; the auto-claim step at the end
     * runs on every call where the destination is unclaimed, so walking from wilderness chunk to
     * wilderness chunk keeps triggering it.
     */
    private void handleBoundaryCross(Player player, Location from, Location to) {
        UUID fromClaimId =
                spatialIndex.getClaimIdAt(
                        from.getWorld().getUID(), from.getBlockX(), from.getBlockZ());
        ClaimChunkSnapshot toChunk =
                spatialIndex.getClaimAt(
                        to.getWorld().getUID(), to.getBlockX(), to.getBlockZ());
        UUID toClaimId = toChunk == null ? null : toChunk.claimId();

        if (!Objects.equals(fromClaimId, toClaimId)) {
            // Phát sự kiện rời và vào vùng đất
            if (fromClaimId != null) {
                ClaimPolicySnapshot oldPolicy = spatialIndex.getPolicy(fromClaimId);
                if (oldPolicy != null) {
                    eventDispatcher.dispatch(new ClaimLeaveEvent(
                            player, oldPolicy.toView()));
                    
                    // Thông báo rời vùng đất khi đi ra vùng hoang dã (cờ ENTER_TITLE)
                    if (toClaimId == null && (oldPolicy.flagsMask() & ClaimFlag.ENTER_TITLE.mask()) != 0) {
                        messages.sendActionBar(player, "claims.leave-actionbar", Map.of("claim", oldPolicy.name()));
                    }
                }
            }

            if (toChunk != null) {
                ClaimPolicySnapshot newPolicy = toChunk.policy();
                if (newPolicy != null) {
                    eventDispatcher.dispatch(new ClaimEnterEvent(
                            player, newPolicy.toView()));

                    // Hiển thị tiêu đề khi vào vùng đất nếu bật ENTER_TITLE
                    if (evaluator.isFlagEnabled(
                            to.getWorld().getUID(),
                            to.getBlockX(),
                            to.getBlockY(),
                            to.getBlockZ(),
                            ClaimFlag.ENTER_TITLE)) {
                        String ownerName = nameCache.getName(newPolicy.ownerId());
                        messages.sendActionBar(player, "claims.enter-actionbar", Map.of("claim", newPolicy.name(), "owner", ownerName));
                        player.showTitle(Title.title(
                                messages.get("claims.enter-title", Map.of("claim", newPolicy.name(), "owner", ownerName)),
                                messages.get("claims.enter-subtitle", Map.of("claim", newPolicy.name(), "owner", ownerName)),
                                Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(1400), Duration.ofMillis(400))
                        ));
                    }
                }
            }
        }

        if (toClaimId == null
                && autoClaimPlayers.contains(player.getUniqueId())
                && autoClaimHandler != null) {
            autoClaimHandler.accept(player, to.getChunk());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlaceMonitor(BlockPlaceEvent event) {
        Block block = event.getBlock();
        recordHeartbeatAt(
                event.getPlayer(),
                block.getWorld().getUID(),
                block.getX(),
                block.getZ());
        if (onboardingHook != null
                && registry.isOnboardingTrigger(block.getType())) {
            onboardingHook.accept(event.getPlayer(), block.getType());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreakMonitor(BlockBreakEvent event) {
        Block block = event.getBlock();
        recordHeartbeatAt(
                event.getPlayer(),
                block.getWorld().getUID(),
                block.getX(),
                block.getZ());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInteractMonitor(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block != null) {
            recordHeartbeatAt(
                    event.getPlayer(),
                    block.getWorld().getUID(),
                    block.getX(),
                    block.getZ());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpenMonitor(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) {
            Location loc = event.getInventory().getLocation();
            if (loc != null && loc.getWorld() != null) {
                recordHeartbeatAt(
                        player,
                        loc.getWorld().getUID(),
                        loc.getBlockX(),
                        loc.getBlockZ());
            }
        }
    }

    /**
     * Does nothing if no heartbeat hook is set or the position is unclaimed; otherwise the claim's
     * id is sent only if the player is its owner or has any member role in it.
     */
    private void recordHeartbeatAt(Player player, UUID worldId, int x, int z) {
        if (heartbeatHook == null
                || player == null) {
            return;
        }
        ClaimChunkSnapshot chunk = spatialIndex.getClaimAt(worldId, x, z);
        if (chunk == null) {
            return;
        }
        ClaimPolicySnapshot policy = chunk.policy();
        if (policy != null
                && (policy.ownerId().equals(player.getUniqueId())
                || policy.memberRoles().containsKey(player.getUniqueId()))) {
            heartbeatHook.accept(policy.claimId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Caches the player's chunk limit before the join sync hook runs, so the hook can rely on
        // it.
        claimService.cacheChunkLimit(player);
        if (joinSyncHook != null) {
            joinSyncHook.accept(player);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID pid = event.getPlayer().getUniqueId();
        // Clears auto-claim and the service's session state before the quit cleanup hook runs.
        autoClaimPlayers.remove(pid);
        claimService.clearPlayerSessionState(pid);
        if (quitCleanupHook != null) {
            quitCleanupHook.accept(pid);
        }
    }
}
