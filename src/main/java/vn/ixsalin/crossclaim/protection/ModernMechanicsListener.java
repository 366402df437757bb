/*
 * Guards newer game mechanics: wind charge explosions and pushes, player-caused lightning, block
 * ignition, mounting, leashing, shearing and copper golem behaviour. Each guard asks the
 * ProtectionEvaluator whether the responsible actor holds the needed capability at the affected
 * location, and cancels the event or drops blocks when it does not. Actors come from
 * ActorResolver, which also receives the causing player stamped on lightning and the spawn claim
 * stamped on copper golems. The golem checks depend on that stamp: the spawn handler writes it,
 * and the interaction handlers later compare it with the claim at the target block. Several
 * handlers are skipped when their ConfigManager toggle is off.
 */
package vn.ixsalin.crossclaim.protection;

import io.papermc.paper.event.entity.EntityKnockbackEvent;
import io.papermc.paper.event.entity.EntityPushedByEntityAttackEvent;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityUnleashEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.player.PlayerUnleashEntityEvent;
import org.bukkit.event.weather.LightningStrikeEvent;

import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.VersionSafeRegistry;

/**
 * Every handler sets ignoreCancelled, so events already cancelled by an earlier handler are not
 * checked again. All use HIGH priority except the golem spawn stamp, which uses MONITOR.
 */
public final class ModernMechanicsListener implements Listener {

    private final ProtectionEvaluator evaluator;
    /**
     * Used only for the claim id lookups of copper golem isolation; every capability and flag
     * check goes through the evaluator.
     */
    private final SpatialClaimIndex spatialIndex;
    private final VersionSafeRegistry registry;
    private final ConfigManager config;

    public ModernMechanicsListener(ProtectionEvaluator evaluator, SpatialClaimIndex spatialIndex, VersionSafeRegistry registry, ConfigManager config) {
        this.evaluator = evaluator;
        this.spatialIndex = spatialIndex;
        this.registry = registry;
        this.config = config;
    }

    // Strict evaluation for WindCharge explosion triggers
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onWindChargeTrigger(EntityExplodeEvent event) {
        if (!config.isWindChargeTriggerGuard()) return;
        if (!registry.isWindCharge(event.getEntity())) return;
        
        // Only explosions that trigger blocks are checked; each triggered block needs redstone rights.
        if (event.getExplosionResult() != ExplosionResult.TRIGGER_BLOCK) return;
        
        // The actor may resolve to null. The UUID form of enforce then evaluates as a visitor with
        // no admin or owner bypass, so unclaimed blocks pass and claimed blocks follow the VISITOR
        // role.
        UUID actorId = ActorResolver.resolveActor(event.getEntity());
        // Denied blocks are removed from the event's block list, so only blocks that pass the
        // REDSTONE check stay in it.
        event.blockList().removeIf(block -> {
            return !evaluator.enforce(actorId, block.getLocation(), BlockFace.UP, Capability.REDSTONE, 
                    "WindCharge trigger " + block.getType().name());
        });
    }

    // WindCharge knockback / velocity injection to Players or Mobs
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityKnockback(EntityKnockbackEvent event) {
        // Only pushes attributed to an entity are checked; other knockback events pass through
        // untouched.
        if (!(event instanceof EntityPushedByEntityAttackEvent pushEvent)) return;
        
        Entity damagedEntity = event.getEntity();
        Entity pushSource = pushEvent.getPushedBy();
        if (pushSource == null) return;
        
        // Pushes from any other kind of entity are ignored; for the two accepted kinds, the actor
        // is resolved from the source entity.
        if (!(registry.isWindCharge(pushSource) || pushSource instanceof Player)) return;
        
        UUID actorId = ActorResolver.resolveActor(pushSource);
        // Player victims need PVP, and only where global PvP is off. Any other entity needs
        // ENTITIES only if the registry marks it protected. Pushes whose resolved actor is the
        // victim are exempt.
        if (damagedEntity instanceof Player victim) {
            // Evaluate PVP or Entity Interactions
            if (actorId != null && !actorId.equals(victim.getUniqueId())) {
                // Only checked where the claim does not allow PvP globally
                if (!evaluator.isFlagEnabled(victim.getWorld().getUID(), victim.getLocation().getBlockX(), victim.getLocation().getBlockY(), victim.getLocation().getBlockZ(), ClaimFlag.PVP_GLOBAL)) {
                    // Check if attacker permitted or captured by Admin Bypass
                    if (!evaluator.enforce(actorId, victim.getLocation(), BlockFace.UP, Capability.PVP, "Knockback PvP")) {
                        event.setCancelled(true);
                    }
                }
            }
        } else {
            // Mob knockback from windcharge/players
            if (registry.isProtectedEntity(damagedEntity)) {
                // An unresolved actor lets the push through on protected mobs, whereas the wind
                // charge trigger handler still evaluates a null actor.
                if (actorId != null && !evaluator.enforce(actorId, damagedEntity.getLocation(), BlockFace.UP, Capability.ENTITIES, "Knockback " + damagedEntity.getType().name())) {
                    event.setCancelled(true);
                }
            }
        }
    }

    // Lightning strikes caused by a player (channeling)
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLightningStrike(LightningStrikeEvent event) {
        LightningStrike lightning = event.getLightning();
        Player causingPlayer = lightning.getCausingPlayer();
        // Strikes without a causing player are not checked here.
        if (causingPlayer != null) {
            // Stamp the causing player on the strike and require build rights at its location
            ActorResolver.stampActor(lightning, causingPlayer.getUniqueId());
            if (!evaluator.enforce(causingPlayer, lightning.getLocation(), BlockFace.UP, Capability.BUILD, "Channeling lightning")) {
                event.setCancelled(true);
            }
        }
    }

    // Enforce block ignite for players, resolved entity actors and environmental fire spread
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        Block block = event.getBlock();
        // Three cases in order: a direct player; else an entity whose actor resolves; else an
        // environmental cause.
        if (event.getPlayer() != null) {
            if (!evaluator.enforce(event.getPlayer(), block.getLocation(), BlockFace.UP, Capability.BUILD, "Ignite " + event.getCause().name())) {
                event.setCancelled(true);
            }
        } else {
            Entity ignitingEntity = event.getIgnitingEntity();
            UUID actorId = ActorResolver.resolveActor(ignitingEntity);
            if (actorId != null) {
                if (!evaluator.enforce(actorId, block.getLocation(), BlockFace.UP, Capability.BUILD, "Ignite by " + event.getCause().name())) {
                    event.setCancelled(true);
                }
            } else {
                // Check flags for environmental spread
                if (event.getCause() == BlockIgniteEvent.IgniteCause.SPREAD || event.getCause() == BlockIgniteEvent.IgniteCause.LAVA || event.getCause() == BlockIgniteEvent.IgniteCause.LIGHTNING) {
                    if (!evaluator.isFlagEnabled(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ(), ClaimFlag.FIRE_SPREAD)) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    // Happy Ghast mounting / leash guard
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityMount(EntityMountEvent event) {
        // Non-player riders are not checked.
        if (!(event.getEntity() instanceof Player player)) return;
        Entity mount = event.getMount();
        // Happy ghasts are checked even when the registry does not list them as protected
        // entities.
        if (registry.isHappyGhast(mount) || registry.isProtectedEntity(mount)) {
            if (!evaluator.enforce(player, mount.getLocation(), BlockFace.UP, Capability.ENTITIES, "Mount " + mount.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerLeash(PlayerLeashEntityEvent event) {
        // The whole leash handler is gated by this toggle, not only leashes on happy ghasts.
        if (!config.isHappyGhastLeashGuard()) return;
        Player player = event.getPlayer();
        Entity leashedEntity = event.getEntity();
        Entity leashHolder = event.getLeashHolder();

        // Check leash attach rights
        if (registry.isProtectedEntity(leashedEntity)) {
            if (!evaluator.enforce(player, leashedEntity.getLocation(), BlockFace.UP, Capability.ENTITIES, "Leash " + leashedEntity.getType().name())) {
                event.setCancelled(true);
                // Returns early so the holder check does not run once the event is already
                // cancelled.
                return;
            }
        }

        // Check holder post or fence attach rights
        if (leashHolder != null && !leashHolder.getUniqueId().equals(player.getUniqueId())) {
            if (!evaluator.enforce(player, leashHolder.getLocation(), BlockFace.UP, Capability.ENTITIES, "Leash holder " + leashHolder.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityUnleash(EntityUnleashEvent event) {
        // Only player-initiated unleashing is checked; other unleash causes pass.
        if (!(event instanceof PlayerUnleashEntityEvent playerUnleashEvent)) return;
        Entity entity = event.getEntity();
        if (registry.isProtectedEntity(entity)) {
            if (!evaluator.enforce(playerUnleashEvent.getPlayer(), entity.getLocation(), BlockFace.UP, Capability.ENTITIES, "Unleash " + entity.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    // Shearing protected mobs
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerShear(PlayerShearEntityEvent event) {
        Entity entity = event.getEntity();
        if (registry.isProtectedEntity(entity)) {
            if (!evaluator.enforce(event.getPlayer(), entity.getLocation(), BlockFace.UP, Capability.ENTITIES, "Shear " + entity.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    // Copper Golem Spawn Isolation / Stamping
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCopperGolemSpawn(CreatureSpawnEvent event) {
        // Runs at MONITOR, after the other priorities, and only for spawns that are still
        // uncancelled.
        if (!config.isCopperGolemIsolation()) return;
        if (!registry.isCopperGolem(event.getEntity())) return;

        Location loc = event.getLocation();
        // The claim is looked up by column x and z only. The resulting id, null in wilderness, is
        // passed to stampOriginClaim as it is.
        UUID claimId = spatialIndex.getClaimIdAt(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockZ());
        ActorResolver.stampOriginClaim(event.getEntity(), claimId);
    }

    // Copper Golem Interaction Isolation (containers / block changes in foreign claims)
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCopperGolemInteractBlock(EntityInteractEvent event) {
        if (!config.isCopperGolemIsolation()) return;
        Entity entity = event.getEntity();
        if (!registry.isCopperGolem(entity)) return;

        Block targetBlock = event.getBlock();
        // Only container blocks are guarded; other block interactions by golems pass.
        if (!registry.isContainer(targetBlock.getType())) return;

        if (isForeignCopperGolemTarget(entity, targetBlock.getWorld().getUID(), targetBlock.getX(), targetBlock.getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCopperGolemOxidationStatue(EntityChangeBlockEvent event) {
        if (!config.isCopperGolemIsolation()) return;
        Entity entity = event.getEntity();
        if (!registry.isCopperGolem(entity)) return;

        Block block = event.getBlock();
        // Unlike the interaction handler, every block change made by a golem is checked, not only
        // containers.
        if (isForeignCopperGolemTarget(entity, block.getWorld().getUID(), block.getX(), block.getZ())) {
            event.setCancelled(true);
        }
    }

    // Copper Golem / Happy Ghast Interaction checks from players
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onModernMobPlayerInteract(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        // Only these two mob kinds are checked; right-clicks on other entities pass.
        if (registry.isHappyGhast(entity) || registry.isCopperGolem(entity)) {
            if (!evaluator.enforce(event.getPlayer(), entity.getLocation(), BlockFace.UP, Capability.ENTITIES, "Interact " + entity.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * True when the target column lies in a claim other than the golem's stamped origin. Example:
     * a golem stamped with claim A touching a chest in claim B gives true and the event is
     * cancelled. The same chest in claim A gives false, and one in wilderness also gives false.
     */
    private boolean isForeignCopperGolemTarget(Entity entity, UUID worldId, int blockX, int blockZ) {
        UUID targetClaimId = spatialIndex.getClaimIdAt(worldId, blockX, blockZ);
        if (targetClaimId == null) {
            // Wilderness access allowed
            return false;
        }

        String originClaimIdStr = ActorResolver.readOriginClaim(entity);
        if (originClaimIdStr == null) {
            // A golem without a stamped origin claim is foreign to any claim.
            return true;
        }

        // Compared as strings, because the stamp is read back as a string.
        return !Objects.equals(originClaimIdStr, targetClaimId.toString());
    }
}
