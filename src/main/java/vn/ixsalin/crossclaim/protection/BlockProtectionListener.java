/*
 * Cancels or trims Bukkit block events when the acting player, or the actor resolved by
 * ActorResolver, lacks a Capability where the block change lands. Most handlers pass the player, a
 * location, a block face, the capability and a text label to ProtectionEvaluator.enforce and
 * cancel when it returns false. Per-block checks inside bulk events use evaluate with raw
 * coordinates instead. Spreading with no actor (player-less fertilizing, sponges, unresolved
 * entity forming) is judged by comparing claim IDs from SpatialClaimIndex. VersionSafeRegistry
 * sorts materials into containers, redstone controls, interactables and statues. Every handler
 * runs at HIGH priority and skips events that are already cancelled.
 */
package vn.ixsalin.crossclaim.protection;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.block.EntityBlockFormEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTakeLecternBookEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.PortalCreateEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.InventoryHolder;

import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.VersionSafeRegistry;

/**
 * Gates block-mutating and block-interaction events against claim capabilities.
 */
public final class BlockProtectionListener implements Listener {
    /**
     * Decides whether an actor holds a capability at a location; enforce takes a label string,
     * evaluate takes world UUID and coordinates.
     */
    private final ProtectionEvaluator evaluator;
    /**
     * Claim lookups by world UUID and block X/Z; a null result means wilderness.
     */
    private final SpatialClaimIndex spatialIndex;
    /**
     * Material classification used to pick the capability in the interact and inventory handlers.
     */
    private final VersionSafeRegistry registry;
    /**
     * Only isProtectWorkstations is read here, and it is passed to registry.isInteractable.
     */
    private final ConfigManager config;

    public BlockProtectionListener(ProtectionEvaluator evaluator, SpatialClaimIndex spatialIndex,
            VersionSafeRegistry registry, ConfigManager config) {
        this.evaluator = evaluator;
        this.spatialIndex = spatialIndex;
        this.registry = registry;
        this.config = config;
    }

    /** Block break — canonical BUILD gate. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        // A break has no clicked face, so BlockFace.UP is passed; the label reads like "Break
        // STONE".
        if (!evaluator.enforce(event.getPlayer(), block.getLocation(), BlockFace.UP,
                Capability.BUILD, "Break " + block.getType().name())) {
            event.setCancelled(true);
        }
    }

    /** Block place — canonical BUILD gate. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        if (!evaluator.enforce(event.getPlayer(), block.getLocation(), BlockFace.UP,
                Capability.BUILD, "Place " + block.getType().name())) {
            event.setCancelled(true);
        }
    }

    /** Bucket empty — BUILD gate. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Block target = event.getBlock();
        // Uses the clicked face from the event, and the label names the bucket material.
        if (!evaluator.enforce(event.getPlayer(), target.getLocation(), event.getBlockFace(),
                Capability.BUILD, "Empty " + event.getBucket().name())) {
            event.setCancelled(true);
        }
    }

    /** Bucket fill — BUILD gate. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Block target = event.getBlock();
        if (!evaluator.enforce(event.getPlayer(), target.getLocation(), event.getBlockFace(),
                Capability.BUILD, "Fill " + event.getBucket().name())) {
            event.setCancelled(true);
        }
    }

    /**
     * Bone meal.
     *
     * <p>With a player, the root block must pass a BUILD check, and every affected
     * block the player may not BUILD at is dropped from the growth.
     *
     * <p>Without a player, affected blocks that lie in a claim other than the
     * root block's claim are dropped.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockFertilize(BlockFertilizeEvent event) {
        Player player = event.getPlayer();
        Block root = event.getBlock();
        // The player is null when growth is triggered without one, for example by a dispenser.
        if (player != null) {
            // Deny outright if the actor may not fertilize the root block at all.
            if (!evaluator.enforce(player, root.getLocation(), BlockFace.UP,
                    Capability.BUILD, "Fertilize " + root.getType().name())) {
                event.setCancelled(true);
                return;
            }
            // Filter in place so the vanilla growth still happens for the
            // blocks the actor is entitled to affect.
            event.getBlocks().removeIf(state -> !evaluator.evaluate(player.getUniqueId(),
                    state.getWorld().getUID(), state.getX(), state.getY(), state.getZ(), Capability.BUILD));
        } else {
            // Cross-claim propagation from a player-less fertilizer: remove every
            // affected block that spills out of the root block's own claim.
            UUID srcClaim = spatialIndex.getClaimIdAt(
                    root.getWorld().getUID(), root.getX(), root.getZ());
            // Worked example: the root is in claim A. An affected block in claim B is removed,
            // while one in A or in wilderness stays. If the root is in wilderness, srcClaim is
            // null and every block in any claim is removed.
            event.getBlocks().removeIf(state -> {
                UUID dstClaim = spatialIndex.getClaimIdAt(
                        state.getWorld().getUID(), state.getX(), state.getZ());
                return dstClaim != null && !Objects.equals(srcClaim, dstClaim);
            });
        }
    }

    /** Entity-driven block form — BUILD gate for the resolved actor, else a claim-boundary check. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityBlockForm(EntityBlockFormEvent event) {
        // Resolution can use a stamp, ownership or source chains, so entities that are not players
        // can still be judged as their owner.
        UUID actorId = ActorResolver.resolveActor(event.getEntity());
        Block block = event.getBlock();
        if (actorId != null) {
            if (!evaluator.enforce(actorId, block.getLocation(), BlockFace.UP,
                    Capability.BUILD,
                    "Form " + event.getNewState().getType().name())) {
                event.setCancelled(true);
            }
        } else {
            // With no actor, the entity's own column is compared with the formed block's. Forming
            // into a different claim is cancelled, and forming into wilderness is always allowed.
            UUID entityClaim = spatialIndex.getClaimIdAt(
                    event.getEntity().getWorld().getUID(),
                    event.getEntity().getLocation().getBlockX(),
                    event.getEntity().getLocation().getBlockZ());
            UUID targetClaim = spatialIndex.getClaimIdAt(
                    block.getWorld().getUID(), block.getX(), block.getZ());
            if (targetClaim != null && !Objects.equals(entityClaim, targetClaim)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Sponge absorb — remove absorbed blocks that lie in a claim other than the
     * sponge's own claim.
     *
     * <p>The event is not cancelled, so blocks within the sponge's own claim or
     * outside any claim are still absorbed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onSpongeAbsorb(SpongeAbsorbEvent event) {
        Block sponge = event.getBlock();
        UUID srcClaim = spatialIndex.getClaimIdAt(
                sponge.getWorld().getUID(), sponge.getX(), sponge.getZ());
        // Same rule as the player-less fertilizer: a sponge in claim A keeps absorbing in A and in
        // wilderness, but not in claim B.
        event.getBlocks().removeIf(state -> {
            UUID dstClaim = spatialIndex.getClaimIdAt(
                    state.getWorld().getUID(), state.getX(), state.getZ());
            return dstClaim != null && !Objects.equals(srcClaim, dstClaim);
        });
    }

    /**
     * Block interactions -- PHYSICAL, end crystals, statues, dragon eggs,
     * containers, redstone controls and other interactables.
     *
     * <p>The capability is chosen from the block type and action; each decision
     * goes through {@link ProtectionEvaluator#enforce} once.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks on air have no clicked block and are not gated here.
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        Player player = event.getPlayer();
        Material type = block.getType();
        Action action = event.getAction();

        // -- PHYSICAL (pressure plate, tripwire, farmland trample, turtle eggs, ...)
        if (action == Action.PHYSICAL) {
            // Trampling farmland and eggs needs BUILD; other physical triggers
            // on interactables need INTERACT.
            if (type == Material.FARMLAND
                    || type == Material.TURTLE_EGG
                    || type == Material.SNIFFER_EGG) {
                if (!evaluator.enforce(player, block.getLocation(), BlockFace.UP,
                        Capability.BUILD,
                        "Trample " + type.name())) {
                    event.setCancelled(true);
                }
                return;
            }
            // Other physical triggers, such as pressure plates, are checked only for materials the
            // registry calls interactable; the rest pass freely.
            if (registry.isInteractable(type, config.isProtectWorkstations())
                    && !evaluator.enforce(player, block.getLocation(), BlockFace.UP,
                        Capability.INTERACT, "Trigger " + type.name())) {
                event.setCancelled(true);
            }
            // Physical actions never reach the click checks below.
            return;
        }

        // -- RIGHT_CLICK_BLOCK with a held item (end crystal placement)
        if (action == Action.RIGHT_CLICK_BLOCK && event.getItem() != null) {
            Material itemMat = event.getItem().getType();
            if (itemMat == Material.END_CRYSTAL) {
                // The crystal lands on the neighbour in the clicked face's direction, so clicking
                // the top of a block at y=64 checks y=65.
                Block placeAt = block.getRelative(event.getBlockFace());
                if (!evaluator.enforce(player, placeAt.getLocation(), event.getBlockFace(),
                        Capability.BUILD,
                        "Place END_CRYSTAL")) {
                    event.setCancelled(true);
                    // When allowed, execution falls through, so the clicked block still gets its
                    // own checks below.
                    return;
                }
            }
        }

        // -- Standard interact / open events.
        if (action != Action.RIGHT_CLICK_BLOCK && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        // Copper golem statue posing (right-click only).
        if (registry.isCopperGolemStatue(type) && action == Action.RIGHT_CLICK_BLOCK) {
            // A left-click on a statue skips this branch and continues to the later categories.
            if (!evaluator.enforce(player, block.getLocation(), event.getBlockFace(),
                    Capability.BUILD,
                    "Modify " + type.name())) {
                event.setCancelled(true);
            }
            return;
        }

        // Dragon egg teleportation.
        if (type == Material.DRAGON_EGG) {
            // Both left and right clicks count, since either makes the egg teleport, and both need
            // BUILD.
            if (!evaluator.enforce(player, block.getLocation(), event.getBlockFace(),
                    Capability.BUILD,
                    "Interact DRAGON_EGG")) {
                event.setCancelled(true);
            }
            return;
        }

        // Containers.
        if (registry.isContainer(type)) {
            // Sneak-right-clicking a crafter needs REDSTONE; any other
            // container access needs CONTAINERS.
            Capability needed = (type == Material.CRAFTER)
                            && action == Action.RIGHT_CLICK_BLOCK
                            && player.isSneaking()
                    ? Capability.REDSTONE
                    : Capability.CONTAINERS;
            // The categories are tried in order and the first match returns, so a material that is
            // both a container and an interactable is only checked for CONTAINERS. Example: a
            // sneaking right-click on a crafter needs REDSTONE, while a left-click on it needs
            // CONTAINERS.
            if (!evaluator.enforce(player, block.getLocation(), event.getBlockFace(),
                    needed,
                    "Container " + type.name())) {
                event.setCancelled(true);
            }
            return;
        }

        // Redstone control blocks.
        if (registry.isRedstoneControl(type)) {
            // Checked only for materials that are not containers, because the container branch
            // returns first.
            if (!evaluator.enforce(player, block.getLocation(), event.getBlockFace(),
                    Capability.REDSTONE,
                    "Redstone " + type.name())) {
                event.setCancelled(true);
            }
            return;
        }

        // Other interactables (doors, workstations, ...).
        if (registry.isInteractable(type, config.isProtectWorkstations())
                && !evaluator.enforce(player, block.getLocation(), event.getBlockFace(),
                    Capability.INTERACT,
                    "Interact " + type.name())) {
            // Materials in none of the categories reach the end with no check, and the click goes
            // ahead.
            event.setCancelled(true);
        }
    }

    /**
     * Inventory open -- CONTAINERS gate for block-backed inventories.
     *
     * <p>Double chests are evaluated against both halves.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Inventory openers that are not Player instances are ignored.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // A null holder matches neither branch below, so the open goes ahead.
        InventoryHolder holder = event.getInventory().getHolder();

        // Double chest: enforce both halves so denial on either side blocks the open.
        // A half without a location is skipped.
        if (holder instanceof DoubleChest dc) {
            // Each half's location comes from its own block, as both halves' inventories are the
            // shared double-chest one; a missing half gives null and is skipped.
            Location left = dc.getLeftSide() instanceof BlockInventoryHolder l ? l.getBlock().getLocation() : null;
            Location right = dc.getRightSide() instanceof BlockInventoryHolder r ? r.getBlock().getLocation() : null;
            // The || short-circuits, so the right half is enforced only when the left half passes
            // or has no location.
            if ((left != null && !evaluator.enforce(player, left, BlockFace.UP,
                    Capability.CONTAINERS, "Open DoubleChest"))
                    || (right != null && !evaluator.enforce(player, right, BlockFace.UP,
                    Capability.CONTAINERS, "Open DoubleChest"))) {
                event.setCancelled(true);
            }
            return;
        }

        // Other block-backed inventories of container blocks are gated by CONTAINERS.
        if (holder instanceof BlockInventoryHolder) {
            // Single-block holders, such as a lone chest, are checked at their own block.
            Block b = ((BlockInventoryHolder) holder).getBlock();
            // Block holders whose material the registry does not call a container open without a
            // check.
            if (registry.isContainer(b.getType()) && !evaluator.enforce(player, b.getLocation(),
                    BlockFace.UP, Capability.CONTAINERS,
                    "Open " + b.getType().name())) {
                event.setCancelled(true);
            }
        }
    }

    /** Crafter crafting -- no check here. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCrafterCraft(CrafterCraftEvent event) {
        // Intentionally empty.
    }

    /**
     * Lectern book take -- CONTAINERS gate.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTakeLecternBook(PlayerTakeLecternBookEvent event) {
        // The lectern's block location is what gets checked, with BlockFace.UP as the face.
        Block block = event.getLectern().getBlock();
        if (!evaluator.enforce(event.getPlayer(), block.getLocation(), BlockFace.UP,
                Capability.CONTAINERS,
                "Take lectern book")) {
            event.setCancelled(true);
        }
    }

    /** Player teleport — block ender pearl / chorus fruit teleports into claims the player cannot TELEPORT into. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        // Chorus fruit is matched by the cause's name rather than an enum constant. Every other
        // cause, such as commands or portals, is not gated.
        if (cause != PlayerTeleportEvent.TeleportCause.ENDER_PEARL && !"CHORUS_FRUIT".equals(cause.name())) {
            return;
        }
        Player player = event.getPlayer();
        Location to = event.getTo();
        // Without a destination world there is nothing to check, so the teleport is allowed.
        if (to == null || to.getWorld() == null) {
            return;
        }
        // The destination is checked, and the label is the cause name, such as "ENDER_PEARL".
        if (!evaluator.enforce(player, to, BlockFace.UP,
                Capability.TELEPORT,
                cause.name())) {
            event.setCancelled(true);
        }
    }

    /** Portal creation by an actor without BUILD permission at any portal block -> cancel. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortalCreate(PortalCreateEvent event) {
        // Portals with no entity, or whose entity resolves to no player, are not checked.
        UUID actorId = ActorResolver.resolveActor(event.getEntity());
        if (actorId == null) {
            return;
        }
        // One denied block cancels the whole portal; unlike fertilizing, the block list is not
        // trimmed.
        for (BlockState state : event.getBlocks()) {
            if (!evaluator.evaluate(actorId,
                    state.getWorld().getUID(),
                    state.getX(), state.getY(), state.getZ(),
                    Capability.BUILD)) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
