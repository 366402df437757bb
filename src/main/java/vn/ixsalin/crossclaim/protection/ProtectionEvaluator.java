/*
 * Decides whether an actor may use a capability at a block and, on denial, runs side effects.
 * evaluate reads the claim snapshot for the block's chunk from the spatial index and walks a fixed
 * order of bypasses and role checks, while isFlagEnabled reads one flag bit from the same policy.
 * The public enforce overloads turn a Player or a UUID into both forms and funnel into the private
 * enforce. That method calls evaluate and, only on denial, fires a cancellable deny event, writes
 * an audit record, pulses the boundary and sends a throttled action bar message. The optional
 * services are set after construction and each one is skipped while null.
 */
package vn.ixsalin.crossclaim.protection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.api.events.ClaimProtectionDenyEvent;
import vn.ixsalin.crossclaim.model.AuditAction;
import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.RoleSnapshot;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.service.AuditLogService;
import vn.ixsalin.crossclaim.service.EventDispatcher;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.MessageManager;
import vn.ixsalin.crossclaim.util.PlayerNameCache;
import vn.ixsalin.crossclaim.visuals.ShieldPulseRenderer;

public final class ProtectionEvaluator {

    private final SpatialClaimIndex spatialIndex;
    /**
     * Tested only after the block is known to be claimed, so wilderness checks never consult it.
     */
    private final Predicate<UUID> adminBypassPredicate;
    private final EventDispatcher eventDispatcher;

    @Setter private @Nullable AuditLogService auditLogService;
    @Setter private @Nullable ShieldPulseRenderer shieldPulseRenderer;
    @Setter private @Nullable MessageManager messageManager;
    @Setter private @Nullable PlayerNameCache playerNameCache;

    /**
     * Last action bar send time per player in epoch milliseconds; entries are removed only through
     * clearPlayerCooldown.
     */
    private final ConcurrentHashMap<UUID, Long> lastActionBarMs = new ConcurrentHashMap<>();

    public ProtectionEvaluator(SpatialClaimIndex spatialIndex, Predicate<UUID> adminBypassPredicate) {
        // Defaults to the dispatcher returned by EventDispatcher.bukkit().
        this(spatialIndex, adminBypassPredicate, EventDispatcher.bukkit());
    }

    public ProtectionEvaluator(
            SpatialClaimIndex spatialIndex,
            Predicate<UUID> adminBypassPredicate,
            EventDispatcher eventDispatcher
    ) {
        this.spatialIndex = spatialIndex;
        this.adminBypassPredicate = adminBypassPredicate;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Performs an early-exit capability evaluation.
     * Returns true if allowed, false if denied.
     */
    public boolean evaluate(
            @Nullable UUID actorId,
            UUID worldId,
            int x,
            int y,
            int z,
            Capability capability
    ) {
        // A missing world or capability is treated as allowed.
        if (worldId == null || capability == null) {
            return true;
        }

        // 1. Look up the claimed chunk in the spatial index
        int cx = x >> 4;
        int cz = z >> 4;
        ClaimChunkSnapshot chunk = spatialIndex.getChunk(worldId, cx, cz);
        if (chunk == null) {
            // Wilderness is always allowed
            return true;
        }

        // 2. Admin bypass
        if (actorId != null && adminBypassPredicate.test(actorId)) {
            return true;
        }

        // 3. Extract policy
        ClaimPolicySnapshot policy = chunk.policy();
        if (policy == null) {
            return true;
        }

        // 4. Resolve winning sub-zone
        SubZoneSnapshot zone = policy.findWinningSubZone(x, y, z);
        // The zone may be null when no sub-zone covers the block; effectiveFlags is still called
        // with it.
        long effectiveFlags = policy.effectiveFlags(zone);

        // 5. Global PvP flag check
        if (capability == Capability.PVP && (effectiveFlags & ClaimFlag.PVP_GLOBAL.mask()) != 0) {
            return true;
        }

        // 6. Owner bypass
        if (actorId != null && actorId.equals(policy.ownerId())) {
            return true;
        }

        // 7. Resolve member role
        String roleId = actorId == null ? "VISITOR" : policy.memberRoles().getOrDefault(actorId, "VISITOR");

        // 8. Sub-zone specific role overrides
        if (zone != null && zone.roleOverrides().containsKey(roleId)) {
            int overrideMask = zone.roleOverrides().get(roleId);
            return (overrideMask & capability.mask()) != 0;
        }

        // 9. Default role capabilities
        RoleSnapshot role = policy.roles().getOrDefault(roleId, RoleSnapshot.VISITOR_EMPTY);
        return (role.capsMask() & capability.mask()) != 0;
    }

    /**
     * Evaluates if a certain boolean ClaimFlag is enabled at the given location.
     * Resolves flags from the winning sub-zone, falling back to base claim flags.
     * Returns true if enabled, false otherwise. In the wilderness, defaults to true.
     */
    public boolean isFlagEnabled(
            UUID worldId,
            int x,
            int y,
            int z,
            ClaimFlag flag
    ) {
        // Same rule as evaluate: a missing world or flag counts as enabled.
        if (worldId == null || flag == null) {
            return true;
        }

        // 1. Look up the claimed chunk in the spatial index
        int cx = x >> 4;
        int cz = z >> 4;
        ClaimChunkSnapshot chunk = spatialIndex.getChunk(worldId, cx, cz);
        if (chunk == null) {
            // Wilderness is always allowed
            return true;
        }

        // 2. Extract policy
        ClaimPolicySnapshot policy = chunk.policy();
        // A claimed chunk without a policy also counts as enabled.
        if (policy == null) {
            return true;
        }

        // 3. Resolve winning sub-zone
        SubZoneSnapshot zone = policy.findWinningSubZone(x, y, z);
        long effectiveFlags = policy.effectiveFlags(zone);

        // 4. Return if flag bit is set
        return (effectiveFlags & flag.mask()) != 0L;
    }

    /**
     * Enforces a capability check at a given location.
     * Returns true if allowed, false if denied (plus runs denial handlers/renders pulses).
     */
    public boolean enforce(
            @Nullable Player actor,
            Location loc,
            Capability capability,
            String detail
    ) {
        // Overloads without a face default to BlockFace.UP for the pulse.
        return enforce(actor, actor == null ? null : actor.getUniqueId(), loc, BlockFace.UP, capability, detail);
    }

    public boolean enforce(
            @Nullable Player actor,
            Location loc,
            @Nullable BlockFace face,
            Capability capability,
            String detail
    ) {
        return enforce(actor, actor == null ? null : actor.getUniqueId(), loc, face, capability, detail);
    }

    public boolean enforce(
            @Nullable UUID actorId,
            Location loc,
            @Nullable BlockFace face,
            Capability capability,
            String detail
    ) {
        // An online player is looked up only when a server exists. Offline or unknown actors keep
        // their UUID for evaluation and auditing but get no pulse or message.
        Player actor = actorId == null || Bukkit.getServer() == null
                ? null
                : Bukkit.getPlayer(actorId);
        return enforce(actor, actorId, loc, face, capability, detail);
    }

    private boolean enforce(
            @Nullable Player actor,
            @Nullable UUID actorId,
            Location loc,
            @Nullable BlockFace face,
            Capability capability,
            String detail
    ) {
        // A missing location or world is treated as allowed.
        if (loc == null || loc.getWorld() == null) {
            return true;
        }
        UUID worldId = loc.getWorld().getUID();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        // Evaluate
        if (evaluate(actorId, worldId, x, y, z, capability)) {
            return true;
        }

        // Denied. Re-fetch policy to run side effects
        ClaimChunkSnapshot chunk = spatialIndex.getChunk(worldId, x >> 4, z >> 4);
        if (chunk == null) {
            return true; // Safe
        }
        ClaimPolicySnapshot policy = chunk.policy();
        if (policy == null) {
            return true;
        }

        // Dispatch cancellable denial event.
        ClaimProtectionDenyEvent denyEvent = new ClaimProtectionDenyEvent(
                policy.toView(), actorId, capability, worldId, x, y, z
        );
        // A listener cancelling the deny event overrides the denial: the action is allowed, and no
        // audit, pulse or message follows.
        eventDispatcher.dispatch(denyEvent);
        if (denyEvent.isCancelled()) {
            return true;
        }

        // Record denial to audit logger
        if (auditLogService != null) {
            // Name order: the online player's name, then "Environment" when there is no actor,
            // then the cached name, then the first 8 characters of the UUID string when no cache
            // is set.
            String actorName = actor != null
                    ? actor.getName()
                    : actorId == null
                            ? "Environment"
                    : playerNameCache != null ? playerNameCache.getName(actorId) : actorId.toString().substring(0, 8);
            auditLogService.record(
                    policy.claimId(),
                    actorId,
                    actorName,
                    AuditAction.fromDeniedCapability(capability),
                    detail,
                    x, y, z
            );
        }

        // Pulse visual boundary signal
        if (actor != null && actor.isOnline()) {
            if (shieldPulseRenderer != null) {
                shieldPulseRenderer.pulse(actor, loc, face);
            }

            // Show action bar with 750ms cooldown per player
            if (messageManager != null) {
                long now = System.currentTimeMillis();
                Long prev = lastActionBarMs.get(actor.getUniqueId());
                // One throttle per player across all claims and capabilities. With prev = 1000 and
                // now = 1600, the gap of 600 is under 750 and nothing is sent. At now = 1750 the
                // message is sent and 1750 is stored.
                if (prev == null || now - prev >= 750) {
                    lastActionBarMs.put(actor.getUniqueId(), now);

                    // The sub-zone is resolved again to choose between the sub-zone message key
                    // and the plain claim key.
                    SubZoneSnapshot zone = policy.findWinningSubZone(x, y, z);
                    if (zone != null) {
                        messageManager.sendActionBar(
                                actor,
                                "errors.denied-capability-subzone",
                                Map.of(
                                        "claim", policy.name(),
                                        "subzone", zone.name(),
                                        "capability", capability.getDisplayName()
                                )
                        );
                    } else {
                        messageManager.sendActionBar(
                                actor,
                                "errors.denied-capability",
                                Map.of(
                                        "claim", policy.name(),
                                        "capability", capability.getDisplayName()
                                )
                        );
                    }
                }
            }
        }
        // Reached only when evaluate denied and no listener cancelled the deny event.
        return false;
    }

    /**
     * Dropping the entry lets the next denial message show at once; null ids are ignored.
     */
    public void clearPlayerCooldown(UUID playerId) {
        if (playerId != null) {
            lastActionBarMs.remove(playerId);
        }
    }
}
