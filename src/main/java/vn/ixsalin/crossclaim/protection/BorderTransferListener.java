/*
 * Blocks environmental and mechanical effects that would cross from one claim into another: liquid
 * flow, pistons, dispensers, spreading blocks, tree growth, leaf decay and item transfers between
 * inventories. Each handler works out the source and target positions, looks up their claims in
 * the spatial index, and cancels the event (or trims its block list) when the two differ and the
 * relevant claim flag does not allow it. Liquid and mechanical checks live in two public static
 * helpers, so they can be called with an index and evaluator outside this listener. Handlers run
 * at HIGH priority and skip events that are already cancelled.
 */
package vn.ixsalin.crossclaim.protection;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.minecart.HopperMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseArmorEvent;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.LeavesDecayEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.world.StructureGrowEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;

public final class BorderTransferListener implements Listener {

    /**
     * Resolves claim flags at a block position; used whenever a crossing is allowed only by a
     * flag.
     */
    private final ProtectionEvaluator evaluator;
    /**
     * Maps world and x/z to a claim id or chunk snapshot; every border decision starts from these
     * lookups.
     */
    private final SpatialClaimIndex spatialIndex;

    public BorderTransferListener(ProtectionEvaluator evaluator, SpatialClaimIndex spatialIndex) {
        this.evaluator = evaluator;
        this.spatialIndex = spatialIndex;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        Block src = event.getBlock();
        Block dst = event.getToBlock();
        // Only the source's x and z are passed because claim lookups ignore height; the
        // destination y is kept for the flag check.
        if (!canLiquidFlow(spatialIndex, evaluator,
                src.getWorld().getUID(), src.getX(), src.getZ(),
                dst.getX(), dst.getY(), dst.getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        Block piston = event.getBlock();
        UUID worldId = piston.getWorld().getUID();

        // The piston head moves into the block one step along the event's direction, so that cell
        // is checked before any pushed block.
        Block headDest = piston.getRelative(event.getDirection());
        if (!canMechanicalCrossBorder(spatialIndex, evaluator, worldId,
                piston.getX(), piston.getZ(), headDest.getX(), headDest.getY(), headDest.getZ())) {
            event.setCancelled(true);
            return;
        }

        // Kiểm tra từng khối được đẩy
        for (Block pushed : event.getBlocks()) {
            Block dest = pushed.getRelative(event.getDirection());
            if (!(canMechanicalCrossBorder(spatialIndex, evaluator, worldId,
                      piston.getX(), piston.getZ(), pushed.getX(), pushed.getY(), pushed.getZ())
                  && canMechanicalCrossBorder(spatialIndex, evaluator, worldId,
                      piston.getX(), piston.getZ(), dest.getX(), dest.getY(), dest.getZ()))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        Block piston = event.getBlock();
        UUID worldId = piston.getWorld().getUID();

        // The head itself is not checked here; only the pulled blocks, at their current and next
        // positions, are tested against the piston's claim.
        for (Block pulled : event.getBlocks()) {
            Block dest = pulled.getRelative(event.getDirection());
            if (!(canMechanicalCrossBorder(spatialIndex, evaluator, worldId,
                      piston.getX(), piston.getZ(), pulled.getX(), pulled.getY(), pulled.getZ())
                  && canMechanicalCrossBorder(spatialIndex, evaluator, worldId,
                      piston.getX(), piston.getZ(), dest.getX(), dest.getY(), dest.getZ()))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockDispense(BlockDispenseEvent event) {
        Block dispenser = event.getBlock();
        // Dispensers whose block data has no facing are let through unchecked, since there is no
        // front cell to test.
        if (!(dispenser.getBlockData() instanceof Directional dir)) {
            return;
        }
        Block front = dispenser.getRelative(dir.getFacing());
        if (!canMechanicalCrossBorder(spatialIndex, evaluator,
                dispenser.getWorld().getUID(), dispenser.getX(), dispenser.getZ(),
                front.getX(), front.getY(), front.getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockDispenseArmor(BlockDispenseArmorEvent event) {
        Block dispenser = event.getBlock();
        // The target is the block that contains the armor-receiving entity, checked against the
        // dispenser's claim like any mechanical crossing.
        Location targetLoc = event.getTargetEntity().getLocation();
        if (!canMechanicalCrossBorder(spatialIndex, evaluator,
                dispenser.getWorld().getUID(), dispenser.getX(), dispenser.getZ(),
                targetLoc.getBlockX(), targetLoc.getBlockY(), targetLoc.getBlockZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        Block src = event.getSource();
        Block dst = event.getBlock();
        UUID worldId = src.getWorld().getUID();
        UUID srcClaim = spatialIndex.getClaimIdAt(worldId, src.getX(), src.getZ());
        UUID dstClaim = spatialIndex.getClaimIdAt(worldId, dst.getX(), dst.getZ());

        // Spreading into wilderness or within one claim is always allowed; a spread from
        // wilderness into a claim counts as crossing because the null source id differs from the
        // target id.
        if (dstClaim == null || Objects.equals(srcClaim, dstClaim)) {
            return;
        }

        // Đang lây lan xuyên biên giới khu vực
        if (event.getNewState().getType().name().contains("FIRE")) {
            if (!evaluator.isFlagEnabled(worldId, dst.getX(), dst.getY(), dst.getZ(), ClaimFlag.FIRE_SPREAD)) {
                event.setCancelled(true);
            }
        } else {
            // Mặc định chặn cỏ xanh hoặc các loại lây lan khác
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        Location root = event.getLocation();
        if (root.getWorld() == null) return;
        UUID worldId = root.getWorld().getUID();
        UUID rootClaim = spatialIndex.getClaimIdAt(worldId, root.getBlockX(), root.getBlockZ());

        List<BlockState> blocks = event.getBlocks();
        // Edits the event's block list in place: a block is dropped when it lands in a claim other
        // than the root's claim, so the structure still grows with the remaining blocks. Blocks in
        // wilderness are kept; if the root is in wilderness, every block inside any claim is
        // dropped.
        blocks.removeIf(state -> {
            UUID targetClaim = spatialIndex.getClaimIdAt(worldId, state.getX(), state.getZ());
            return targetClaim != null && !Objects.equals(rootClaim, targetClaim);
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onLeavesDecay(LeavesDecayEvent event) {
        Block b = event.getBlock();
        // Leaf decay is decided by the LEAF_DECAY flag at the leaf itself, whether or not a border
        // is nearby.
        if (!evaluator.isFlagEnabled(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ(), ClaimFlag.LEAF_DECAY)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        Inventory src = event.getSource();
        Inventory dst = event.getDestination();

        // Nếu di chuyển bên trong cùng một chunk (ví dụ phễu nối với rương trong cùng chunk) -> luôn cho phép
        InventoryHolder srcHolder = src.getHolder();
        InventoryHolder dstHolder = dst.getHolder();
        // Chunk coordinates are block coordinates shifted right by 4, so a hopper at x = -1 (chunk
        // -1) and a chest at x = 0 (chunk 0) are in different chunks and fall through to the claim
        // checks.
        if (srcHolder instanceof BlockInventoryHolder sb && dstHolder instanceof BlockInventoryHolder db) {
            Block srcBlock = sb.getBlock();
            Block dstBlock = db.getBlock();
            if (srcBlock.getWorld().getUID().equals(dstBlock.getWorld().getUID())
                    && (srcBlock.getX() >> 4) == (dstBlock.getX() >> 4)
                    && (srcBlock.getZ() >> 4) == (dstBlock.getZ() >> 4)) {
                return;
            }
        }

        UUID srcClaim = resolveHolderClaim(srcHolder);
        UUID dstClaim = resolveHolderClaim(dstHolder);

        // DoubleChest: cần kiểm tra cả 2 nửa thuộc vùng đất giống nhau
        if (srcHolder instanceof DoubleChest dc) {
            Location left = dc.getLeftSide() != null ? dc.getLeftSide().getInventory().getLocation() : null;
            Location right = dc.getRightSide() != null ? dc.getRightSide().getInventory().getLocation() : null;
            UUID leftClaim = left != null && left.getWorld() != null ? spatialIndex.getClaimIdAt(left.getWorld().getUID(), left.getBlockX(), left.getBlockZ()) : null;
            UUID rightClaim = right != null && right.getWorld() != null ? spatialIndex.getClaimIdAt(right.getWorld().getUID(), right.getBlockX(), right.getBlockZ()) : null;
            if (!Objects.equals(leftClaim, dstClaim) || !Objects.equals(rightClaim, dstClaim)) {
                event.setCancelled(true);
                return;
            }
        }

        if (dstHolder instanceof DoubleChest dc) {
            Location left = dc.getLeftSide() != null ? dc.getLeftSide().getInventory().getLocation() : null;
            Location right = dc.getRightSide() != null ? dc.getRightSide().getInventory().getLocation() : null;
            UUID leftClaim = left != null && left.getWorld() != null ? spatialIndex.getClaimIdAt(left.getWorld().getUID(), left.getBlockX(), left.getBlockZ()) : null;
            UUID rightClaim = right != null && right.getWorld() != null ? spatialIndex.getClaimIdAt(right.getWorld().getUID(), right.getBlockX(), right.getBlockZ()) : null;
            if (!Objects.equals(srcClaim, leftClaim) || !Objects.equals(srcClaim, rightClaim)) {
                event.setCancelled(true);
                return;
            }
        }

        // Reached only when no double chest check cancelled: the move is allowed when both holders
        // resolve to the same claim id, including both null for wilderness.
        if (Objects.equals(srcClaim, dstClaim) || (srcClaim == null && dstClaim == null)) {
            return;
        }

        event.setCancelled(true);
    }

    /**
     * Resolves a holder's claim in order: a block holder by its block, a hopper minecart by its
     * entity location, any other holder by its inventory location. Returns null when no world or
     * location is available, which the callers treat like wilderness.
     */
    private UUID resolveHolderClaim(InventoryHolder holder) {
        if (holder instanceof BlockInventoryHolder bh) {
            Block b = bh.getBlock();
            return spatialIndex.getClaimIdAt(b.getWorld().getUID(), b.getX(), b.getZ());
        }
        if (holder instanceof HopperMinecart minecart) {
            Location loc = minecart.getLocation();
            return loc.getWorld() == null
                    ? null
                    : spatialIndex.getClaimIdAt(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockZ());
        }
        // Các InventoryHolder khác: lấy vị trí từ inventory
        if (holder != null && holder.getInventory().getLocation() != null) {
            Location loc = holder.getInventory().getLocation();
            return loc.getWorld() == null
                    ? null
                    : spatialIndex.getClaimIdAt(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockZ());
        }
        return null;
    }

    // ── Static helper methods ─────────────────────

    public static boolean canLiquidFlow(SpatialClaimIndex index, ProtectionEvaluator evaluator,
            UUID worldId, int srcX, int srcZ, int dstX, int dstY, int dstZ) {
        // Flow into wilderness is always allowed, and flow within one claim is allowed; otherwise
        // the LIQUID_FLOW_OUTSIDE flag at the destination block decides.
        UUID dstClaim = index.getClaimIdAt(worldId, dstX, dstZ);
        if (dstClaim == null) {
            return true;
        }
        UUID srcClaim = index.getClaimIdAt(worldId, srcX, srcZ);
        if (Objects.equals(srcClaim, dstClaim)) {
            return true;
        }
        return evaluator.isFlagEnabled(worldId, dstX, dstY, dstZ, ClaimFlag.LIQUID_FLOW_OUTSIDE);
    }

    public static boolean canMechanicalCrossBorder(SpatialClaimIndex index, ProtectionEvaluator evaluator,
            UUID worldId, int srcX, int srcZ, int targetX, int targetY, int targetZ) {
        // Target in wilderness: allowed. Source in wilderness but target claimed: denied. Same
        // claim: allowed. Otherwise both policies must exist, both claims must have the same
        // owner, and PISTON_CROSS_BORDER must be enabled at the target.
        ClaimChunkSnapshot dstChunk = index.getClaimAt(worldId, targetX, targetZ);
        if (dstChunk == null) {
            return true;
        }
        ClaimChunkSnapshot srcChunk = index.getClaimAt(worldId, srcX, srcZ);
        if (srcChunk == null) {
            return false;
        }
        if (srcChunk.claimId().equals(dstChunk.claimId())) {
            return true;
        }
        ClaimPolicySnapshot srcPolicy = srcChunk.policy();
        ClaimPolicySnapshot dstPolicy = dstChunk.policy();
        if (srcPolicy == null || dstPolicy == null) {
            return false;
        }
        return srcPolicy.ownerId().equals(dstPolicy.ownerId())
                && evaluator.isFlagEnabled(worldId, targetX, targetY, targetZ, ClaimFlag.PISTON_CROSS_BORDER);
    }
}
