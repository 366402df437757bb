/*
 * Turns entity-related Bukkit events into claim permission checks and cancels, trims or weakens
 * whatever the checks deny. Two MONITOR handlers stamp a responsible actor UUID onto primed TNT,
 * effect clouds and projectiles as they appear, and the HIGH-priority handlers later resolve
 * actors through ActorResolver. A resolved actor or a Player is judged by evaluator.enforce for a
 * Capability. With no actor, the handlers fall back to a ClaimFlag at the block position or, for
 * projectiles, to a source-claim versus target-claim comparison in the spatial index. Every
 * handler sets ignoreCancelled, so events cancelled before it runs are skipped.
 */
package vn.ixsalin.crossclaim.protection;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.minecart.StorageMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityBreakDoorEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.potion.PotionEffect;

import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.VersionSafeRegistry;

public final class EntityProtectionListener implements Listener {

    /**
     * Judges permissions: enforce returns false to deny an actor or player a capability at a
     * location, and isFlagEnabled answers per-block flag queries by world UID and X/Y/Z.
     */
    private final ProtectionEvaluator evaluator;
    /**
     * Used only to compare claims for projectiles without an actor; lookups here pass world UID
     * plus block X and Z, with no Y.
     */
    private final SpatialClaimIndex spatialIndex;
    /**
     * Answers the entity, block and potion type questions these handlers branch on, such as wind
     * charges, protected entities, fragile blocks and harmful effects.
     */
    private final VersionSafeRegistry registry;

    public EntityProtectionListener(ProtectionEvaluator evaluator,
                                    SpatialClaimIndex spatialIndex,
                                    VersionSafeRegistry registry) {
        this.evaluator = evaluator;
        this.spatialIndex = spatialIndex;
        this.registry = registry;
    }

    // Stamps the responsible actor on primed TNT and effect clouds when they spawn
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onIndirectActorSpawn(EntitySpawnEvent event) {
        // MONITOR with ignoreCancelled stamps only spawns that survived every other listener, so a
        // cancelled spawn leaves no actor mark.
        Entity entity = event.getEntity();
        if (entity instanceof TNTPrimed tnt) {
            // TNT with no source, or a source that resolves to no actor, stays unstamped.
            UUID actor = ActorResolver.resolveActor(tnt.getSource());
            if (actor != null) {
                ActorResolver.stampActor(tnt, actor);
            }
        } else if (entity instanceof AreaEffectCloud cloud && cloud.getSource() instanceof Entity src) {
            UUID actor = ActorResolver.resolveActor(src);
            if (actor != null) {
                ActorResolver.stampActor(cloud, actor);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile proj = event.getEntity();
        // The projectile is stamped with the player its shooter resolves to, so a mob's or a
        // non-entity shooter's projectile stays unstamped.
        UUID owner = ActorResolver.resolveActor(proj);
        if (owner != null) {
            ActorResolver.stampActor(proj, owner);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        Entity target = event.getEntity();
        Entity damager = event.getDamager();

        // Wind charges are handled before the general damage checks
        if (registry.isWindCharge(damager)) {
            UUID actorId = ActorResolver.resolveActor(damager);
            if (target instanceof Player) {
                // A player's own wind charge is self-damage and is never checked.
                if (!target.getUniqueId().equals(actorId) && !checkPvp(actorId, target.getLocation(), "WindCharge PvP")) {
                    event.setCancelled(true);
                }
            } else if ((registry.isProtectedEntity(target) || target instanceof EnderCrystal) && !evaluator.enforce(actorId, target.getLocation(), BlockFace.UP, Capability.ENTITIES, "WindCharge " + target.getType().name())) {
                event.setCancelled(true);
            }
            return;
        }

        // Can be null when the damager has no resolvable actor; checkPvp allows that case, while
        // enforce receives the null as is.
        UUID actorId = ActorResolver.resolveActor(damager);

        if (target instanceof Player victim) {
            // A player hurting themselves, for example with their own arrow, is never checked.
            if (actorId != null && actorId.equals(victim.getUniqueId())) {
                return; // Allow self-damage
            }
            if (!checkPvp(actorId, victim.getLocation(), "PvP attack")) {
                event.setCancelled(true);
            }
        } else if (target instanceof EnderCrystal) {
            // Crystals count as build content, so breaking one needs BUILD, not ENTITIES.
            if (!evaluator.enforce(actorId, target.getLocation(), BlockFace.UP, Capability.BUILD, "Break END_CRYSTAL")) {
                event.setCancelled(true);
            }
        } else if (registry.isProtectedEntity(target)) {
            // Projectiles without an actor may only do damage within the claim they came from
            if (actorId == null && damager instanceof Projectile proj) {
                // Example: an actor-less arrow from inside claim A hitting a mob in claim A
                // passes. The same arrow fired from unclaimed land (srcClaim null) into claim B is
                // cancelled. A target on unclaimed land (dstClaim null) is never protected here.
                UUID srcClaim = ActorResolver.resolveProjectileBlockSourceClaim(proj, spatialIndex);
                UUID dstClaim = spatialIndex.getClaimIdAt(
                    target.getWorld().getUID(), 
                    target.getLocation().getBlockX(), 
                    target.getLocation().getBlockZ()
                );
                
                // If target location is claimed, but source does not match target, block damage
                if (dstClaim != null && !Objects.equals(srcClaim, dstClaim)) {
                    event.setCancelled(true);
                }
                // Actor-less projectiles are judged only by this claim comparison and never reach
                // enforce.
                return;
            }
            if (!evaluator.enforce(actorId, target.getLocation(), BlockFace.UP, Capability.ENTITIES, "Damage " + target.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        Block hitBlock = event.getHitBlock();
        // Entity hits return here; damage to entities is judged in onEntityDamageByEntity.
        if (hitBlock == null) return;
        
        Material type = hitBlock.getType();
        // Projectiles hitting fragile blocks or TNT
        if (registry.getFragileBuildBlocks().contains(type) || type == Material.TNT) {
            Projectile proj = event.getEntity();
            UUID actorId = ActorResolver.resolveActor(proj);
            
            // Projectiles without an actor may only affect blocks within the claim they came from
            if (actorId == null) {
                // Same source-versus-target rule as actor-less projectile damage, keyed on the hit
                // block's X and Z.
                UUID srcClaim = ActorResolver.resolveProjectileBlockSourceClaim(proj, spatialIndex);
                UUID dstClaim = spatialIndex.getClaimIdAt(
                    hitBlock.getWorld().getUID(), 
                    hitBlock.getX(), 
                    hitBlock.getZ()
                );
                if (dstClaim != null && !Objects.equals(srcClaim, dstClaim)) {
                    event.setCancelled(true);
                }
                return;
            }
            
            // Unlike most checks here, the real hit face is passed instead of UP.
            if (!evaluator.enforce(actorId, hitBlock.getLocation(), event.getHitBlockFace(), Capability.BUILD, "Projectile hit " + type.name())) {
                event.setCancelled(true);
            }
        }
    }

    // Entity explosions keep only blocks where explosions are enabled; wind charges are ignored
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Wind charge bursts skip filtering entirely, so their block list is left as is.
        if (registry.isWindCharge(event.getEntity())) {
            return;
        }
        // Only the block list is trimmed; the explosion still happens. Example: a blast spanning a
        // claim with EXPLOSIONS off and land where it is on destroys only the blocks where the
        // flag is on.
        event.blockList().removeIf(block ->
                !evaluator.isFlagEnabled(block.getWorld().getUID(),
                        block.getX(), block.getY(), block.getZ(), ClaimFlag.EXPLOSIONS));
    }

    // Block explosions keep only blocks where explosions are enabled
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Same per-block filter as entity explosions, checking each block's full X/Y/Z.
        event.blockList().removeIf(block ->
                !evaluator.isFlagEnabled(block.getWorld().getUID(),
                        block.getX(), block.getY(), block.getZ(), ClaimFlag.EXPLOSIONS));
    }

    // Copper golems are exempt; stamped entities are checked as their actor
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        Entity entity = event.getEntity();
        // Copper golems return before any check, whatever they change.
        if (registry.isCopperGolem(entity)) {
            return;
        }

        if (entity instanceof Player player) {
            // Players use the Player overload of enforce; other entities go through actor
            // resolution below.
            if (!evaluator.enforce(player, event.getBlock().getLocation(), BlockFace.UP, Capability.BUILD, "Change " + event.getBlock().getType().name())) {
                event.setCancelled(true);
            }
            return;
        }

        // A non-player entity with a resolved actor, such as a stamped one, is judged as that
        // actor needing BUILD.
        UUID actorId = ActorResolver.resolveActor(entity);
        if (actorId != null) {
            if (!evaluator.enforce(actorId, event.getBlock().getLocation(), BlockFace.UP, Capability.BUILD, "Entity change " + event.getBlock().getType().name())) {
                event.setCancelled(true);
            }
        } else {
            // Entities without an actor follow the mob griefing flag
            Block b = event.getBlock();
            // Example: an entity with no actor changing a block in a claim with MOB_GRIEFING off
            // is cancelled; with the flag on, it passes.
            if (!evaluator.isFlagEnabled(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ(), ClaimFlag.MOB_GRIEFING)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityInteract(EntityInteractEvent event) {
        Block block = event.getBlock();
        // Only farmland and turtle eggs are guarded; interactions with other blocks pass.
        if (block.getType() == Material.FARMLAND || block.getType() == Material.TURTLE_EGG) {
            if (!evaluator.isFlagEnabled(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ(), ClaimFlag.MOB_GRIEFING)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityBreakDoor(EntityBreakDoorEvent event) {
        Block b = event.getBlock();
        // Door breaking is judged only by the MOB_GRIEFING flag at the door block, with no actor
        // resolution.
        if (!evaluator.isFlagEnabled(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ(), ClaimFlag.MOB_GRIEFING)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPlace(EntityPlaceEvent event) {
        Player player = event.getPlayer();
        // Placements with no player are allowed without a check.
        if (player == null) return;

        if (!evaluator.enforce(player, event.getBlock().getLocation(), event.getBlockFace(), Capability.BUILD, "Place " + event.getEntityType().name())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        // The attacker is passed to resolveActor with no null check here, and the result goes to
        // enforce even when null.
        UUID actorId = ActorResolver.resolveActor(event.getAttacker());
        if (!evaluator.enforce(actorId, event.getVehicle().getLocation(), BlockFace.UP, Capability.ENTITIES, "Damage vehicle " + event.getVehicle().getType().name())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        UUID actorId = ActorResolver.resolveActor(event.getAttacker());
        if (!evaluator.enforce(actorId, event.getVehicle().getLocation(), BlockFace.UP, Capability.ENTITIES, "Destroy vehicle " + event.getVehicle().getType().name())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        // Only players entering are checked; other entities can enter vehicles freely.
        if (event.getEntered() instanceof Player player) {
            if (!evaluator.enforce(player, event.getVehicle().getLocation(), BlockFace.UP, Capability.ENTITIES, "Enter vehicle " + event.getVehicle().getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        // The remover is resolved like any damager, so a stamped projectile is judged as its
        // actor.
        UUID actorId = ActorResolver.resolveActor(event.getRemover());
        if (!evaluator.enforce(actorId, event.getEntity().getLocation(), BlockFace.UP, Capability.ENTITIES, "Break " + event.getEntity().getType().name())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingPlace(HangingPlaceEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;

        // Placing a hanging entity is treated as building against the clicked block face.
        if (!evaluator.enforce(player, event.getBlock().getLocation(), event.getBlockFace(), Capability.BUILD, "Place " + event.getEntity().getType().name())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
        // Every armor stand manipulation is checked, without the protected-entity test the other
        // interact handlers use.
        if (!evaluator.enforce(event.getPlayer(), event.getRightClicked().getLocation(), BlockFace.UP, Capability.ENTITIES, "Modify ARMOR_STAND")) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        Entity target = event.getRightClicked();
        // Exclude Happy Ghasts & Copper Golems from unauthorized interact blocks
        if (registry.isHappyGhast(target) || registry.isCopperGolem(target)) {
            return;
        }

        Capability needed = (target instanceof StorageMinecart || target instanceof InventoryHolder) 
                            ? Capability.CONTAINERS : Capability.ENTITIES;

        // Any inventory holder needs CONTAINERS even when not a protected entity; other entities
        // need ENTITIES, and only if protected.
        if (registry.isProtectedEntity(target) || needed == Capability.CONTAINERS) {
            if (!evaluator.enforce(event.getPlayer(), target.getLocation(), BlockFace.UP, needed, "Interact " + target.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        Entity target = event.getRightClicked();
        // Only protected entities are checked; clicks on any other entity pass.
        if (registry.isProtectedEntity(target)) {
            if (!evaluator.enforce(event.getPlayer(), target.getLocation(), BlockFace.UP, Capability.ENTITIES, "InteractAt " + target.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    // Harmful splash potions
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        ThrownPotion potion = event.getEntity();
        boolean harmful = false;

        // One harmful effect is enough to mark the whole potion harmful; potions with none return
        // without checks.
        for (PotionEffect effect : potion.getEffects()) {
            if (registry.isHarmfulPotion(effect.getType())) {
                harmful = true;
                break;
            }
        }

        if (!harmful) return;

        UUID actorId = ActorResolver.resolveActor(potion);
        // Denied targets get intensity 0 instead of the event being cancelled, so allowed targets
        // in the same splash are still affected.
        for (LivingEntity affected : event.getAffectedEntities()) {
            if (affected instanceof Player targetPlayer) {
                // The thrower hitting themselves is skipped, matching the self-damage rule for
                // direct damage.
                if (actorId != null && actorId.equals(targetPlayer.getUniqueId())) {
                    continue;
                }
                if (!checkPvp(actorId, targetPlayer.getLocation(), "Harmful potion PvP")) {
                    event.setIntensity(affected, 0.0);
                }
            } else {
                if (registry.isProtectedEntity(affected)) {
                    if (!evaluator.enforce(actorId, affected.getLocation(), BlockFace.UP, Capability.ENTITIES, "Harmful potion on " + affected.getType().name())) {
                        event.setIntensity(affected, 0.0);
                    }
                }
            }
        }
    }

    // Lingering potion clouds
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        boolean harmful = false;

        // The base potion type can be null; its effects are scanned first, then custom effects
        // only if the base had nothing harmful.
        if (cloud.getBasePotionType() != null) {
            harmful = cloud.getBasePotionType().getPotionEffects().stream()
                    .anyMatch(e -> registry.isHarmfulPotion(e.getType()));
        }
        if (!harmful) {
            for (PotionEffect effect : cloud.getCustomEffects()) {
                if (registry.isHarmfulPotion(effect.getType())) {
                    harmful = true;
                    break;
                }
            }
        }

        if (!harmful) return;

        UUID actorId = ActorResolver.resolveActor(cloud);
        // Removing a target excludes it from this application only; the cloud itself stays, and
        // self-hits and unprotected non-players are kept.
        event.getAffectedEntities().removeIf(affected -> {
            if (affected instanceof Player targetPlayer) {
                if (actorId != null && actorId.equals(targetPlayer.getUniqueId())) {
                    return false;
                }
                return !checkPvp(actorId, targetPlayer.getLocation(), "Lingering potion PvP");
            } else {
                if (registry.isProtectedEntity(affected)) {
                    return !evaluator.enforce(actorId, affected.getLocation(), BlockFace.UP, Capability.ENTITIES, "Lingering potion on " + affected.getType().name());
                }
            }
            return false;
        });
    }

    // Fishing hooks pulling players or entities
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        Entity caught = event.getCaught();
        // A null catch means no entity was hooked, so there is nothing to protect.
        if (caught == null) return;

        Player fisher = event.getPlayer();
        if (caught instanceof Player victim) {
            if (victim.getUniqueId().equals(fisher.getUniqueId())) {
                return;
            }
            // The fisher's UUID is used directly rather than going through actor resolution.
            if (!checkPvp(fisher.getUniqueId(), victim.getLocation(), "Fishing hook PvP")) {
                event.setCancelled(true);
            }
        } else {
            if (registry.isProtectedEntity(caught)) {
                if (!evaluator.enforce(fisher, caught.getLocation(), BlockFace.UP, Capability.ENTITIES, "Fishing hook " + caught.getType().name())) {
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Returns true when the attack may proceed. Checks run in order: a missing location or world
     * allows, PVP_GLOBAL enabled at the block allows, a null actor allows, and otherwise the actor
     * needs PVP. Example: with the flag off, a player lacking PVP in that claim gets false and the
     * caller cancels.
     */
    private boolean checkPvp(UUID actorId, Location loc, String detail) {
        if (loc == null || loc.getWorld() == null) return true;
        if (evaluator.isFlagEnabled(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), ClaimFlag.PVP_GLOBAL)) {
            return true;
        }
        if (actorId == null) {
            return true;
        }
        return evaluator.enforce(actorId, loc, BlockFace.UP, Capability.PVP, detail);
    }
}
