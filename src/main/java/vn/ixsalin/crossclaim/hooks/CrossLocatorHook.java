/*
 * Mirrors claims as shared waypoints in the optional CrossLocator plugin, one per claim and
 * member, each keyed by claim ID and member UUID. initialize must run first: it resolves
 * CrossLocator's classes, constructor and methods by reflection and sets available only when every
 * lookup succeeds. The public sync methods return at once while available is false. As a
 * HookSyncListener the hook pushes or removes waypoints when a claim changes or is deleted,
 * syncPlayerOnJoin pushes waypoints for the claims a joining player is trusted in, and each path
 * then asks CrossLocator to resend packets through the player's scheduler.
 */
package vn.ixsalin.crossclaim.hooks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.ClaimSpawn;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.spatial.ChunkKey;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;

public final class CrossLocatorHook implements ClaimService.HookSyncListener {

    private final SpatialClaimIndex spatialIndex;
    private final ConfigManager config;
    private final FoliaScheduler scheduler;

    /**
     * False until initialize completes every lookup; the reflective handles below stay null until
     * then.
     */
    private boolean available;
    private Object waypointManager;
    private Object waypointPacketSystem;
    private Constructor<?> waypointDetailCtor;
    private Object sharedScope;
    private Method putTransientMethod;
    private Method removeWaypointMethod;
    private Method syncPlayerMethod;

    public CrossLocatorHook(SpatialClaimIndex spatialIndex, ConfigManager config, FoliaScheduler scheduler) {
        this.spatialIndex = spatialIndex;
        this.config = config;
        this.scheduler = scheduler;
    }

    /**
     * Resets available first, so calling this again after a config change or after CrossLocator is
     * disabled turns the hook off.
     */
    public void initialize() {
        this.available = false;
        if (!config.isCrossLocatorSyncHomes() || Bukkit.getServer() == null || !Bukkit.getPluginManager().isPluginEnabled("CrossLocator")) {
            return;
        }
        // CrossLocator is an optional dependency, so its API is resolved reflectively
        try {
            Class<?> clClass = Class.forName("vn.ixsalin.crosslocator.CrossLocator");
            // getInstance is static, hence the null receiver; a null instance leaves the hook
            // disabled.
            Object clInstance = clClass.getMethod("getInstance").invoke(null);
            if (clInstance == null) return;

            this.waypointManager = clClass.getMethod("getWaypointManager").invoke(clInstance);
            this.waypointPacketSystem = clClass.getMethod("getWaypointPacketSystem").invoke(clInstance);

            Class<?> detailClass = Class.forName("vn.ixsalin.crosslocator.constructors.WaypointDetail");
            Class<?> scopeClass = Class.forName("vn.ixsalin.crosslocator.constructors.WaypointScope");
            // The raw Enum cast lets valueOf run on a Class<?>; a missing constant throws and is
            // caught below.
            this.sharedScope = Enum.valueOf((Class<Enum>) scopeClass, "SHARED");

            // The lookup needs this exact 14-parameter signature, and pushWaypointForMember passes
            // its arguments in the same order.
            this.waypointDetailCtor = detailClass.getConstructor(
                    String.class, String.class, scopeClass, String.class, String.class,
                    double.class, double.class, double.class, String.class, String.class,
                    boolean.class, long.class, long.class, long.class
            );

            this.putTransientMethod = waypointManager.getClass().getMethod("putTransientWaypoint", detailClass);
            this.removeWaypointMethod = waypointManager.getClass().getMethod("removeWaypointById", String.class, boolean.class);
            this.syncPlayerMethod = waypointPacketSystem.getClass().getMethod("syncPlayer", Player.class, long.class);

            this.available = true;
        } catch (Throwable ignored) {
            this.available = false;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * A single timestamp is shared by every pushed waypoint and the packet sync that follows.
     */
    public void syncPlayerOnJoin(Player player) {
        if (!available || player == null || !player.isOnline()) return;
        UUID pid = player.getUniqueId();
        List<ClaimPolicySnapshot> claims = spatialIndex.getTrustedClaims(pid);
        long now = System.currentTimeMillis();
        for (ClaimPolicySnapshot claim : claims) {
            pushWaypointForMember(claim, pid, now);
        }
        syncPackets(player, now);
    }

    @Override
    public void onClaimUpdated(ClaimPolicySnapshot policy) {
        if (!available || policy == null) return;
        long now = System.currentTimeMillis();

        Set<UUID> activeMembers = new HashSet<>(policy.memberRoles().keySet());
        activeMembers.add(policy.ownerId());

        for (Player online : Bukkit.getOnlinePlayers()) {
            UUID pid = online.getUniqueId();
            if (activeMembers.contains(pid)) {
                pushWaypointForMember(policy, pid, now);
            } else {
                removeWaypointForMember(policy.claimId(), pid);
            }
            syncPackets(online, now);
        }
    }

    @Override
    public void onClaimDeleted(ClaimPolicySnapshot policy) {
        if (!available || policy == null) return;
        long now = System.currentTimeMillis();
        Set<UUID> members = new HashSet<>(policy.memberRoles().keySet());
        members.add(policy.ownerId());

        for (UUID pid : members) {
            removeWaypointForMember(policy.claimId(), pid);
            Player online = Bukkit.getPlayer(pid);
            if (online != null && online.isOnline()) {
                syncPackets(online, now);
            }
        }
    }

    /**
     * Skips the claim when its world is not loaded, because the waypoint needs the world's name.
     */
    private void pushWaypointForMember(ClaimPolicySnapshot policy, UUID memberUuid, long now) {
        World world = Bukkit.getWorld(policy.worldId());
        if (world == null) return;

        double x, y, z;
        ClaimSpawn spawn = policy.spawn();
        if (spawn != null) {
            x = spawn.x();
            y = spawn.y();
            z = spawn.z();
        } else {
            // No spawn set: use the centre of the first claimed chunk
            if (policy.chunks().isEmpty()) return;
            // Which chunk counts as first follows the iteration order of chunks().
            ChunkKey first = policy.chunks().iterator().next();
            // Chunk (2, -3) gives x = 32 + 8.5 = 40.5 and z = -48 + 8.5 = -39.5, with y fixed at
            // 64.
            x = (first.x() << 4) + 8.5;
            z = (first.z() << 4) + 8.5;
            y = 64.0;
        }

        // removeWaypointForMember builds the same string, and removal only matches a waypoint when
        // both use this format.
        String id = "crossclaim:" + policy.claimId() + ":" + memberUuid;
        try {
            Object detail = waypointDetailCtor.newInstance(
                    id, memberUuid.toString(), sharedScope, policy.name(), world.getName(),
                    x, y, z, "#22C55E", "home", true, 0L, now, now
            );
            putTransientMethod.invoke(waypointManager, detail);
        } catch (Throwable ignored) {}
    }

    private void removeWaypointForMember(UUID claimId, UUID memberUuid) {
        String id = "crossclaim:" + claimId + ":" + memberUuid;
        try {
            removeWaypointMethod.invoke(waypointManager, id, false);
        } catch (Throwable ignored) {}
    }

    /**
     * The reflective call runs through runPlayer, in the player's scheduling context rather than
     * on the caller's thread; its failures are ignored.
     */
    private void syncPackets(Player player, long now) {
        scheduler.runPlayer(player, () -> {
            try {
                syncPlayerMethod.invoke(waypointPacketSystem, player, now);
            } catch (Throwable ignored) {}
        });
    }
}
