/*
 * Runs claim upkeep: it tracks when each claim was last active, charges each claim's prepaid
 * balance per billing cycle, puts claims into a grace period when they go inactive or cannot pay,
 * and trims or deletes claims whose grace runs out. Heartbeats are buffered in memory and written
 * in batches, and each periodic sweep first flushes them, then walks every indexed claim through
 * processClaim. Every state change is written to the repository first and only then swapped into
 * the spatial index's policy reference, so a failed write leaves memory untouched and the next
 * sweep retries. Claim changes take the owner's player lock before the claim lock.
 */
package vn.ixsalin.crossclaim.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.api.events.ChunkPostUnclaimEvent;
import vn.ixsalin.crossclaim.api.events.UnclaimReason;
import vn.ixsalin.crossclaim.hooks.VaultGateway;
import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.spatial.ChunkKey;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.storage.ClaimRepository;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;
import vn.ixsalin.crossclaim.util.MessageManager;

public final class UpkeepService {
    private static final long DAY_MS = 86_400_000L;

    private final SpatialClaimIndex spatialIndex;
    private final ClaimRepository repository;
    private final ClaimService claimService;
    private final ConfigManager config;
    private final MessageManager messages;
    private final EventDispatcher eventDispatcher;
    private final Consumer<Runnable> globalRunner;
    private final LongSupplier clock;
    private final Logger logger;

    private VaultGateway vaultGateway;
    @Nullable
    private AuditLogService auditLogService;

    private final ConcurrentHashMap<UUID, Long> lastActiveByClaim = new ConcurrentHashMap<>();
    private final Set<UUID> pendingVaultPulls = ConcurrentHashMap.newKeySet();

    /**
     * Wires the default event dispatcher, the scheduler's global runner and the system clock into
     * the full constructor.
     */
    public UpkeepService(
            SpatialClaimIndex spatialIndex,
            ClaimRepository repository,
            ClaimService claimService,
            ConfigManager config,
            MessageManager messages,
            FoliaScheduler scheduler,
            VaultGateway vaultGateway,
            Logger logger) {
        this(spatialIndex, repository, claimService, config, messages,
                EventDispatcher.bukkit(), scheduler::runGlobal, vaultGateway,
                System::currentTimeMillis, logger);
    }

    /**
     * Takes the event dispatcher, the task runner for vault withdrawals and the time source as
     * parameters, so every timestamp and deferred task in this class comes from them.
     */
    public UpkeepService(
            SpatialClaimIndex spatialIndex,
            ClaimRepository repository,
            ClaimService claimService,
            ConfigManager config,
            MessageManager messages,
            EventDispatcher eventDispatcher,
            Consumer<Runnable> globalRunner,
            VaultGateway vaultGateway,
            LongSupplier clock,
            Logger logger) {
        this.spatialIndex = spatialIndex;
        this.repository = repository;
        this.claimService = claimService;
        this.config = config;
        this.messages = messages;
        this.eventDispatcher = eventDispatcher;
        this.globalRunner = globalRunner;
        this.vaultGateway = vaultGateway;
        this.clock = clock;
        this.logger = logger;
    }

    public void setVaultGateway(VaultGateway vaultGateway) {
        this.vaultGateway = vaultGateway;
    }

    public void setAuditLogService(@Nullable AuditLogService auditLogService) {
        this.auditLogService = auditLogService;
    }

    /**
     * Intervals are configured in seconds and converted to milliseconds; each task first runs one
     * full interval after start and then repeats at that rate.
     */
    public void startTimers(FoliaScheduler scheduler) {
        long hbMs = config.getHeartbeatFlushSeconds() * 1000L;
        scheduler.runAsyncAtFixedRate(this::flushHeartbeatsNow, hbMs, hbMs);
        long sweepMs = config.getSweepIntervalSeconds() * 1000L;
        scheduler.runAsyncAtFixedRate(this::runSweepNow, sweepMs, sweepMs);
    }

    /**
     * Null ids are ignored. The grace reason is checked without locks first, so only claims in
     * inactivity grace pay for the locked recovery path.
     */
    public void recordHeartbeat(UUID claimId) {
        if (claimId == null) return;
        long now = clock.getAsLong();
        lastActiveByClaim.put(claimId, now);
        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
        if (policy != null && "INACTIVITY".equals(policy.graceReason())) {
            recoverInactivityGrace(claimId, now);
        }
    }

    /**
     * The first read only finds the owner for the player lock; the policy is read again under both
     * locks because a sweep may have changed or removed it meanwhile.
     */
    private void recoverInactivityGrace(UUID claimId, long now) {
        ClaimPolicySnapshot peek = spatialIndex.getPolicy(claimId);
        if (peek == null || !"INACTIVITY".equals(peek.graceReason())) return;

        ReentrantLock pLock = claimService.playerLock(peek.ownerId());
        pLock.lock();
        try {
            ReentrantLock cLock = claimService.claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot current = spatialIndex.getPolicy(claimId);
                if (current == null || !"INACTIVITY".equals(current.graceReason())) return;
                // Only grace is cleared; balance and next billing time are written back unchanged.
                try {
                    repository.updateUpkeepState(claimId, current.upkeepBalance(),
                            current.nextBillingAt(), null, null);
                } catch (SQLException ex) {
                    if (logger != null) logger.log(Level.WARNING, "Failed to recover inactivity grace for " + claimId, ex);
                    return;
                }
                // The recovery time becomes the in-memory last-active time, so the next sweep
                // measures inactivity from now.
                ClaimPolicySnapshot updated = current.withUpkeepState(
                        current.upkeepBalance(), now, null, null, current.nextBillingAt());
                updatePolicyRef(claimId, updated);
                claimService.notifyUpdated(updated);
                notifyOnlineOwner(updated, "upkeep.grace-recovered",
                        Map.of("claim", updated.name()));
            } finally {
                cLock.unlock();
            }
        } finally {
            pLock.unlock();
        }
    }

    /**
     * Heartbeats are copied out before the batch write, so new heartbeats arriving during the
     * write are not lost.
     */
    public void flushHeartbeatsNow() {
        if (lastActiveByClaim.isEmpty()) return;
        Map<UUID, Long> snapshot = new HashMap<>();
        for (Map.Entry<UUID, Long> entry : lastActiveByClaim.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue());
        }
        try {
            repository.updateLastActiveBatch(snapshot);
            for (Map.Entry<UUID, Long> entry : snapshot.entrySet()) {
                UUID claimId = entry.getKey();
                long ts = entry.getValue();
                // Two-argument remove drops an entry only if it still holds the flushed timestamp;
                // a newer heartbeat recorded during the write stays queued for the next flush.
                lastActiveByClaim.remove(claimId, ts);
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                // The unlocked comparison skips locking when the index already has a newer time;
                // the check is repeated under the claim lock before the snapshot is replaced.
                if (policy != null && ts > policy.lastActiveAt()) {
                    ReentrantLock cLock = claimService.claimLock(claimId);
                    cLock.lock();
                    try {
                        ClaimPolicySnapshot cur = spatialIndex.getPolicy(claimId);
                        if (cur != null && ts > cur.lastActiveAt()) {
                            ClaimPolicySnapshot updated = cur.withUpkeepState(
                                    cur.upkeepBalance(), ts,
                                    cur.graceUntil(), cur.graceReason(),
                                    cur.nextBillingAt());
                            updatePolicyRef(claimId, updated);
                        }
                    } finally {
                        cLock.unlock();
                    }
                }
            }
        } catch (SQLException ex) {
            if (logger != null) logger.log(Level.WARNING, "Failed to flush upkeep heartbeats", ex);
        }
    }

    /**
     * Flushing first folds buffered heartbeats into the policies, and one timestamp is used for
     * the whole pass so every claim is judged against the same moment.
     */
    public void runSweepNow() {
        flushHeartbeatsNow();
        long now = clock.getAsLong();
        for (ClaimPolicySnapshot claim : spatialIndex.getAllClaims()) {
            processClaim(claim.claimId(), now);
        }
    }

    /**
     * Handles one claim per call and makes at most one transition: enter grace, pay a cycle, hand
     * off to a vault pull, recover from grace, trim or expire.
     */
    private void processClaim(UUID claimId, long now) {
        ClaimPolicySnapshot peek = spatialIndex.getPolicy(claimId);
        if (peek == null) return;
        UUID ownerId = peek.ownerId();
        ReentrantLock pLock = claimService.playerLock(ownerId);
        pLock.lock();
        try {
            ReentrantLock cLock = claimService.claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) return;

                ConfigManager.UpkeepMode mode = config.getUpkeepMode();
                int chunkCount = policy.chunks().size();
                int freeStarter = config.getFreeStarterChunks();
                long cycleMs = config.getCycleDays() * DAY_MS;
                long graceMs = config.getGraceDays() * DAY_MS;

                // 1. Effective last active = max(durable, in-memory)
                long effectiveLastActive = Math.max(policy.lastActiveAt(),
                        lastActiveByClaim.getOrDefault(claimId, 0L));

                // 2. Not in grace yet — check trigger conditions
                if (!policy.isInGrace()) {
                    // 2a. Inactivity check
                    if (mode == ConfigManager.UpkeepMode.ACTIVITY
                            || mode == ConfigManager.UpkeepMode.HYBRID) {
                        // Claims within the free starter size use the starter inactivity limit.
                        // For example, with 8 free chunks and a starter limit of 14 days, a
                        // 6-chunk claim idle for 15 days enters grace.
                        long inactiveDays = (chunkCount <= freeStarter)
                                ? config.getStarterInactivityDays()
                                : config.getInactiveDays();
                        if (now - effectiveLastActive > inactiveDays * DAY_MS) {
                            enterGrace(policy, now + graceMs, "INACTIVITY");
                            return;
                        }
                    }
                    // 2b. Billing check
                    if ((mode == ConfigManager.UpkeepMode.ITEM
                            || mode == ConfigManager.UpkeepMode.ECONOMY
                            || mode == ConfigManager.UpkeepMode.HYBRID)
                            && chunkCount > freeStarter) {
                        // The billing check only runs once the scheduled billing time has arrived;
                        // before that a claim outside grace is left as is.
                        if (now >= policy.nextBillingAt()) {
                            long cycleCost = claimService.calculateCycleCost(chunkCount);
                            if (policy.upkeepBalance() >= cycleCost) {
                                // Able to pay
                                long newBalance = policy.upkeepBalance() - cycleCost;
                                // The next billing time moves on from the scheduled time, not from
                                // now, so a late sweep does not shift the schedule. For example,
                                // with 7-day cycles, billing due on day 10 and swept on day 11 is
                                // next due on day 17.
                                long nextBilling = policy.nextBillingAt() + cycleMs;
                                try {
                                    repository.updateUpkeepState(claimId, newBalance,
                                            nextBilling, null, null);
                                } catch (SQLException ex) {
                                    // A failed write leaves the claim unchanged, and the next
                                    // sweep attempts the charge again.
                                    return;
                                }
                                ClaimPolicySnapshot updated = policy.withUpkeepState(
                                        newBalance, effectiveLastActive,
                                        null, null, nextBilling);
                                updatePolicyRef(claimId, updated);
                            } else {
                                // Cannot pay
                                if ((mode == ConfigManager.UpkeepMode.ECONOMY
                                        || mode == ConfigManager.UpkeepMode.HYBRID)
                                        && config.isAutoPullVault()
                                        && vaultGateway != null
                                        && vaultGateway.isAvailable()) {
                                    // The withdrawal runs later on the global runner, so the claim
                                    // stays outside grace here and the deferred task decides
                                    // between paying and grace.
                                    scheduleVaultAutoPull(policy, cycleCost, cycleMs, graceMs);
                                    return;
                                }
                                // Enter grace for billing
                                enterGrace(policy, now + graceMs, "PAYMENT");
                            }
                            return;
                        }
                    }
                    // Reached when no inactivity or billing trigger fired; claims not in grace
                    // stop here.
                    return;
                }

                // 3. In grace — try recovery
                if ("INACTIVITY".equals(policy.graceReason())) {
                    long inactiveDays = (chunkCount <= freeStarter)
                            ? config.getStarterInactivityDays()
                            : config.getInactiveDays();
                    // Recovery uses the same limit as entry, so a heartbeat within the window ends
                    // inactivity grace without changing balance or billing time.
                    if (now - effectiveLastActive <= inactiveDays * DAY_MS) {
                        recoverGraceToActive(policy, policy.upkeepBalance(),
                                policy.nextBillingAt(), effectiveLastActive);
                        return;
                    }
                } else if ("PAYMENT".equals(policy.graceReason())) {
                    long cycleCost = claimService.calculateCycleCost(chunkCount);
                    // A claim that has shrunk to the free starter size recovers without a charge;
                    // otherwise a full cycle must be covered. Billing restarts one cycle from now
                    // rather than from the old due time.
                    if (chunkCount <= freeStarter || policy.upkeepBalance() >= cycleCost) {
                        long deducted = chunkCount > freeStarter ? cycleCost : 0;
                        recoverGraceToActive(policy,
                                policy.upkeepBalance() - deducted,
                                now + cycleMs,
                                effectiveLastActive);
                        return;
                    }
                }

                // 4. Grace expired
                if (policy.graceUntil() != null && now >= policy.graceUntil()) {
                    // Trimming back to the free size is tried only in paid modes, and in HYBRID
                    // mode only for payment grace; inactivity grace and ACTIVITY mode always end
                    // in full expiry.
                    boolean canTryPartialTrim = config.isPartialReleaseToStarter()
                            && chunkCount > freeStarter
                            && (mode == ConfigManager.UpkeepMode.ITEM
                                || mode == ConfigManager.UpkeepMode.ECONOMY
                                || (mode == ConfigManager.UpkeepMode.HYBRID
                                    && "PAYMENT".equals(policy.graceReason())));
                    // When the trim cannot remove enough chunks or its write fails, the claim is
                    // expired in full.
                    if (canTryPartialTrim && tryPartialTrim(policy, freeStarter, now + cycleMs)) {
                        return;
                    }
                    expireClaim(policy);
                }
            } finally {
                cLock.unlock();
            }
        } finally {
            pLock.unlock();
        }
    }

    /**
     * Covers a balance shortfall from the owner's economy account. The division by 100 treats
     * balances as hundredths of the economy's major unit: balance 300 and cost 500 give a
     * shortfall of 200, withdrawn as 2.0.
     */
    private void scheduleVaultAutoPull(ClaimPolicySnapshot policy, long cycleCost, long cycleMs, long graceMs) {
        UUID claimId = policy.claimId();
        // The pending set stops overlapping sweeps from queueing a second withdrawal for the same
        // claim before the first task has run; the entry is cleared in the task's finally block.
        if (!pendingVaultPulls.add(claimId)) return;
        long shortfallMinor = cycleCost - policy.upkeepBalance();
        double shortfallMajor = shortfallMinor / 100.0;
        UUID ownerId = policy.ownerId();
        globalRunner.accept(() -> {
            try {
                // The withdrawal happens before any lock is taken; the claim is then re-read under
                // both locks because it may have changed or been deleted since the sweep.
                boolean withdrew = vaultGateway.withdraw(ownerId, shortfallMajor);
                long now = clock.getAsLong();
                ReentrantLock pLock = claimService.playerLock(ownerId);
                pLock.lock();
                try {
                    ReentrantLock cLock = claimService.claimLock(claimId);
                    cLock.lock();
                    try {
                        ClaimPolicySnapshot current = spatialIndex.getPolicy(claimId);
                        // A claim deleted, charged or put in grace since the sweep is left as it
                        // is, and a withdrawal made for it is paid back.
                        if (current == null || current.isInGrace()
                                || current.nextBillingAt() != policy.nextBillingAt()) {
                            if (withdrew) refundVaultPull(ownerId, shortfallMajor, claimId);
                            return;
                        }
                        if (withdrew) {
                            // The withdrawn shortfall is added and one cycle is charged against
                            // the current balance. In the example above, 300 + 200 - 500 leaves 0.
                            long newBalance = current.upkeepBalance() + shortfallMinor - cycleCost;
                            long nextBilling = current.nextBillingAt() + cycleMs;
                            try {
                                repository.updateUpkeepState(claimId, newBalance,
                                        nextBilling, null, null);
                            } catch (SQLException ex) {
                                if (logger != null) logger.log(Level.WARNING, "Failed to credit the vault pull for claim " + claimId, ex);
                                refundVaultPull(ownerId, shortfallMajor, claimId);
                                return;
                            }
                            ClaimPolicySnapshot updated = current.withUpkeepState(
                                    newBalance, current.lastActiveAt(),
                                    null, null, nextBilling);
                            updatePolicyRef(claimId, updated);
                        } else {
                            // A refused withdrawal puts the current snapshot into payment grace,
                            // with the deadline measured from when the task ran.
                            enterGrace(current, now + graceMs, "PAYMENT");
                        }
                    } finally {
                        cLock.unlock();
                    }
                } finally {
                    pLock.unlock();
                }
            } finally {
                pendingVaultPulls.remove(claimId);
            }
        });
    }

    /** Pays a withdrawn shortfall back to the owner; a refund the economy refuses is logged. */
    private void refundVaultPull(UUID ownerId, double shortfallMajor, UUID claimId) {
        if (!vaultGateway.deposit(ownerId, shortfallMajor) && logger != null) {
            logger.warning("Could not refund " + shortfallMajor + " withdrawn for claim " + claimId + " to " + ownerId);
        }
    }

    /**
     * The write happens first; if it fails the method returns silently, with no in-memory change
     * and no notice to the owner.
     */
    private void enterGrace(ClaimPolicySnapshot policy, long graceUntil, String reason) {
        try {
            repository.updateUpkeepState(policy.claimId(), policy.upkeepBalance(),
                    policy.nextBillingAt(), graceUntil, reason);
        } catch (SQLException ex) { return; }
        ClaimPolicySnapshot updated = policy.withUpkeepState(
                policy.upkeepBalance(), policy.lastActiveAt(),
                graceUntil, reason, policy.nextBillingAt());
        updatePolicyRef(policy.claimId(), updated);
        claimService.notifyUpdated(updated);
        notifyOnlineOwner(updated, "upkeep.grace-entered",
                Map.of("claim", updated.name(), "reason", reason,
                        "days", String.valueOf(config.getGraceDays())));
    }

    /**
     * Clears grace and sets the given balance, billing time and last-active time, in the
     * repository first and then in memory.
     */
    private void recoverGraceToActive(ClaimPolicySnapshot policy, long newBalance,
                                      long newNextBilling, long lastActive) {
        try {
            repository.updateUpkeepState(policy.claimId(), newBalance, newNextBilling, null, null);
        } catch (SQLException ex) { return; }
        ClaimPolicySnapshot updated = policy.withUpkeepState(
                newBalance, lastActive,
                null, null, newNextBilling);
        updatePolicyRef(policy.claimId(), updated);
        claimService.notifyUpdated(updated);
        notifyOnlineOwner(updated, "upkeep.grace-recovered",
                Map.of("claim", updated.name()));
    }

    /**
     * Cuts the claim back to the free starter size by removing the chunks farthest from its spawn,
     * or from the earliest claimed chunk when no spawn is set. Returns false without changing
     * anything when too few chunks can be removed; for example, 12 chunks with 8 free need exactly
     * 4 removable ones.
     */
    private boolean tryPartialTrim(ClaimPolicySnapshot policy, int freeStarter, long nextBillingAt) {
        UUID claimId = policy.claimId();
        UUID worldId = policy.worldId();
        int needToTrim = policy.chunks().size() - freeStarter;
        if (needToTrim <= 0) return false;

        double anchorX, anchorZ;
        if (policy.spawn() != null) {
            anchorX = policy.spawn().x();
            anchorZ = policy.spawn().z();
        } else {
            ChunkKey earliest = findEarliestChunk(policy);
            // Shifting a chunk coordinate left by 4 gives its first block coordinate, and adding 8
            // reaches the chunk's center.
            anchorX = (earliest.x() << 4) + 8.0;
            anchorZ = (earliest.z() << 4) + 8.0;
        }

        List<ChunkKey> candidates = new ArrayList<>(policy.chunks());
        candidates.sort((a, b) -> {
            double da = distSq(a, anchorX, anchorZ);
            double db = distSq(b, anchorX, anchorZ);
            return Double.compare(db, da); // farthest first
        });

        Set<ChunkKey> remaining = new HashSet<>(policy.chunks());
        List<ChunkKey> toTrim = new ArrayList<>(needToTrim);
        for (ChunkKey candidate : candidates) {
            if (toTrim.size() >= needToTrim) break;
            // Chunks overlapping any sub-zone are never trimmed.
            if (intersectsAnySubZone(policy, candidate)) continue;
            remaining.remove(candidate);
            // With adjacency required, a removal that would split the remaining chunks is undone
            // and the next candidate is tried.
            if (config.isRequireAdjacentChunks() && !ClaimService.isConnected(remaining)) {
                remaining.add(candidate);
                continue;
            }
            toTrim.add(candidate);
        }

        if (toTrim.size() < needToTrim) return false;

        try {
            // The chunk removal and the new billing time are written together; on failure the
            // index is left as it was and the caller expires the claim instead.
            repository.trimChunksAndRecover(claimId, worldId, toTrim,
                    policy.upkeepBalance(), nextBillingAt);
        } catch (SQLException ex) {
            if (logger != null) logger.log(Level.WARNING, "Failed to trim claim " + claimId, ex);
            return false;
        }

        for (ChunkKey k : toTrim) {
            // Each chunk is removed only if the index still maps it to this claim, passing the
            // expected snapshot so a concurrent change to that cell is not overwritten.
            ClaimChunkSnapshot expected = spatialIndex.getChunk(worldId, k.x(), k.z());
            if (expected != null && expected.claimId().equals(claimId)) {
                spatialIndex.tryRemoveChunk(worldId, k.x(), k.z(), expected);
            }
        }

        // The new snapshot keeps the balance uncharged, clears grace and restarts billing at the
        // time passed in by the caller, one cycle after the sweep.
        ClaimPolicySnapshot updated = ClaimPolicySnapshot.create(
                claimId, worldId, policy.ownerId(), policy.name(), policy.flagsMask(),
                remaining, policy.spawn(), policy.upkeepBalance(), policy.lastActiveAt(),
                null, null, nextBillingAt, policy.createdAt(),
                policy.roles(), policy.memberRoles(), policy.sortedSubZones());
        updatePolicyRef(claimId, updated);

        // Events are dispatched only after the repository and the index both reflect the trim.
        for (ChunkKey k : toTrim) {
            eventDispatcher.dispatch(new ChunkPostUnclaimEvent(
                    claimId, worldId, k.x(), k.z(), UnclaimReason.UPKEEP_TRIM, false));
        }
        if (auditLogService != null) {
            auditLogService.record(claimId, null, "Upkeep", "UPKEEP_TRIM",
                    "Trimmed " + toTrim.size() + " outer chunks", 0, 0, 0);
        }
        claimService.notifyUpdated(updated);
        notifyOnlineOwner(updated, "upkeep.trimmed",
                Map.of("claim", updated.name(), "limit", String.valueOf(freeStarter)));
        return true;
    }

    /**
     * The repository delete runs first; if it fails the claim stays in memory and the next sweep
     * tries again.
     */
    private void expireClaim(ClaimPolicySnapshot policy) {
        UUID claimId = policy.claimId();
        UUID worldId = policy.worldId();
        try {
            repository.deleteClaim(claimId);
        } catch (SQLException ex) {
            if (logger != null) logger.log(Level.WARNING, "Failed to expire claim " + claimId, ex);
            return;
        }
        for (ChunkKey k : policy.chunks()) {
            ClaimChunkSnapshot expected = spatialIndex.getChunk(worldId, k.x(), k.z());
            if (expected != null && expected.claimId().equals(claimId)) {
                spatialIndex.tryRemoveChunk(worldId, k.x(), k.z(), expected);
            }
        }
        // Removing the buffered heartbeat keeps a later flush from writing a last-active time for
        // a deleted claim.
        spatialIndex.unregisterClaimPolicy(claimId, policy.ownerId());
        lastActiveByClaim.remove(claimId);
        if (auditLogService != null) {
            auditLogService.removeClaim(claimId);
        }
        for (ChunkKey k : policy.chunks()) {
            // Expiry events are dispatched per chunk, after the index no longer holds the claim.
            eventDispatcher.dispatch(new ChunkPostUnclaimEvent(
                    claimId, worldId, k.x(), k.z(), UnclaimReason.UPKEEP_EXPIRE, true));
        }
        claimService.notifyDeleted(policy);
        notifyOnlineOwner(policy, "upkeep.expired", Map.of("claim", policy.name()));
    }

    /**
     * Returns whole days until the claim would lose protection, rounded down: days left in grace
     * while in grace, -1 for a free-size claim in ITEM or ECONOMY mode, the inactivity window in
     * ACTIVITY mode, the prepaid coverage in ITEM or ECONOMY mode, and the smaller of the two in
     * HYBRID mode.
     */
    public long estimateRemainingDays(ClaimPolicySnapshot policy) {
        if (policy == null) return 0;
        long now = clock.getAsLong();
        if (policy.isInGrace() && policy.graceUntil() != null) {
            return Math.max(0, (policy.graceUntil() - now) / DAY_MS);
        }
        ConfigManager.UpkeepMode mode = config.getUpkeepMode();
        int chunks = policy.chunks().size();
        int free = config.getFreeStarterChunks();
        if ((mode == ConfigManager.UpkeepMode.ITEM || mode == ConfigManager.UpkeepMode.ECONOMY)
                && chunks <= free) {
            return -1;
        }
        // Uses the same inactivity limits as the sweep, including buffered heartbeats not yet
        // flushed.
        long effectiveLastActive = Math.max(policy.lastActiveAt(),
                lastActiveByClaim.getOrDefault(policy.claimId(), 0L));
        long inactiveDays = chunks <= free
                ? config.getStarterInactivityDays()
                : config.getInactiveDays();
        long inactivityDeadline = effectiveLastActive + inactiveDays * DAY_MS;
        long inactivityRemDays = Math.max(0, (inactivityDeadline - now) / DAY_MS);
        if (mode == ConfigManager.UpkeepMode.ACTIVITY) {
            return inactivityRemDays;
        }
        // Days still covered by the prepaid balance
        long cycleCost = claimService.calculateCycleCost(chunks);
        long billingRemDays;
        // A zero or negative cycle cost never runs out, so billing imposes no limit.
        if (cycleCost <= 0) {
            billingRemDays = Long.MAX_VALUE;
        } else {
            // Counts whole cycles the balance covers beyond the next due date. For example,
            // balance 1500, cost 500, billing due in 2 days and 7-day cycles give 2 + 3 × 7 = 23
            // days.
            long fullCycles = policy.upkeepBalance() / cycleCost;
            long cycleDeadline = policy.nextBillingAt() + fullCycles * config.getCycleDays() * DAY_MS;
            billingRemDays = Math.max(0, (cycleDeadline - now) / DAY_MS);
        }
        if (mode == ConfigManager.UpkeepMode.HYBRID) {
            return Math.min(inactivityRemDays, billingRemDays);
        }
        return billingRemDays;
    }

    /**
     * Picks the chunk with the oldest stored claim time; chunks without a stored time count as
     * newest. Falls back to an arbitrary chunk when no times are found or the lookup fails, which
     * requires the claim to hold at least one chunk, as the trim guarantees.
     */
    private ChunkKey findEarliestChunk(ClaimPolicySnapshot policy) {
        try {
            Map<ChunkKey, Long> times = repository.getChunkClaimTimestamps(policy.claimId());
            ChunkKey earliest = null;
            long bestTs = Long.MAX_VALUE;
            for (ChunkKey key : policy.chunks()) {
                long ts = times.getOrDefault(key, Long.MAX_VALUE);
                if (ts < bestTs) {
                    bestTs = ts;
                    earliest = key;
                }
            }
            if (earliest != null) return earliest;
        } catch (SQLException ignored) {}
        return policy.chunks().iterator().next();
    }

    private static boolean intersectsAnySubZone(ClaimPolicySnapshot policy, ChunkKey chunk) {
        for (SubZoneSnapshot zone : policy.sortedSubZones()) {
            if (zone.intersectsChunk(chunk.x(), chunk.z())) return true;
        }
        return false;
    }

    /**
     * Squared distance from an anchor to the chunk's center, in block units; skipping the square
     * root keeps the ordering used by the trim sort.
     */
    private static double distSq(ChunkKey key, double ax, double az) {
        double cx = (key.x() << 4) + 8.0;
        double cz = (key.z() << 4) + 8.0;
        double dx = cx - ax;
        double dz = cz - az;
        return dx * dx + dz * dz;
    }

    /**
     * Replaces the snapshot inside the index's shared reference; if the claim is no longer
     * registered the update is dropped.
     */
    private void updatePolicyRef(UUID claimId, ClaimPolicySnapshot updated) {
        AtomicReference<ClaimPolicySnapshot> ref = spatialIndex.getPolicyRef(claimId);
        if (ref != null) {
            ref.set(updated);
        }
    }

    /**
     * Sends nothing when no server is running or the owner is offline. The message is sent through
     * the owner's own entity scheduler, with no callback if the player is gone before it runs.
     */
    private void notifyOnlineOwner(ClaimPolicySnapshot policy, String key, Map<String, String> placeholders) {
        if (Bukkit.getServer() == null) return;
        Player owner = Bukkit.getPlayer(policy.ownerId());
        if (owner != null && owner.isOnline()) {
            owner.getScheduler().run(
                    Bukkit.getPluginManager().getPlugin("CrossClaim"),
                    t -> messages.send(owner, key, placeholders),
                    null);
        }
    }
}
