/*
 * Provides the single write path for land claims, plus claim lookups and protection checks. Each
 * mutating method validates its arguments on the calling thread. It then runs the rest on a
 * database executor: it takes the owner lock (when it takes one) before the claim lock, re-reads
 * the policy from the spatial index, and writes to the repository. Only after that write succeeds
 * does it swap a new policy snapshot into the index's shared reference and notify hook listeners.
 * Lookups and protection checks read the index without locking. hydrateFromDatabase must run
 * before lookups can see stored claims.
 */
package vn.ixsalin.crossclaim.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.api.ClaimView;
import vn.ixsalin.crossclaim.api.CrossClaimAPI;
import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.ClaimSpawn;
import vn.ixsalin.crossclaim.model.RoleSnapshot;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.protection.ProtectionEvaluator;
import vn.ixsalin.crossclaim.spatial.ChunkKey;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.storage.ClaimRepository;
import vn.ixsalin.crossclaim.util.ConfigManager;

/**
 * Authoritative claim mutation entry point implementing the {@link CrossClaimAPI} facade.
 * All mutations are:
 * 1. Lock-guarded (per-player and per-claim).
 * 2. Executed against the DB first ({@link ClaimRepository}).
 * 3. Pushed into the {@link SpatialClaimIndex}.
 * 4. Recorded in the audit log ({@link AuditLogService}).
 * 5. Notified to registered hooks ({@link HookSyncListener}).
 */
public final class ClaimService implements CrossClaimAPI {

    /**
     * Allows 1 to 48 letters, digits, spaces, underscores, apostrophes or hyphens. The same
     * pattern checks both claim names and sub-zone names. isValidClaimName trims before matching,
     * so "  Home  " passes. The 48-character ceiling is also hard-coded in defaultClaimName and
     * deduplicateOwnerClaimName, so all three must change together.
     */
    public static final Pattern CLAIM_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9 _'-]{1,48}$");
    /**
     * Checked only after saveCustomRole has trimmed and upper-cased the input, so "guard" becomes
     * "GUARD" and matches. A one-character id such as "G" fails the minimum length of 2.
     */
    public static final Pattern ROLE_ID_PATTERN = Pattern.compile("^[A-Z0-9_]{2,24}$");
    /**
     * A granted permission "crossclaim.chunks.250" yields a limit of 250 in cacheChunkLimit. The
     * suffix "unlimited" yields Integer.MAX_VALUE.
     */
    private static final String CHUNK_PERM_PREFIX = "crossclaim.chunks.";

    private final SpatialClaimIndex spatialIndex;
    private final ClaimRepository repository;
    private final ConfigManager config;
    private final ProtectionEvaluator protectionEvaluator;
    /**
     * Supplies names for audit details and default claim names, and is refreshed by
     * cacheChunkLimit whenever a player's limit is cached.
     */
    private final vn.ixsalin.crossclaim.util.PlayerNameCache nameCache;
    /**
     * Delivers pre and post events. Pre events are dispatched on the caller's thread before any
     * async work. Post events are dispatched on the executor thread while the claim locks are
     * still held.
     */
    private final EventDispatcher eventDispatcher;
    /**
     * Every async mutation runs on this executor. The default is one worker thread, so mutations
     * then run one at a time. A custom executor may run them in parallel, and the per-player and
     * per-claim locks keep them serialized.
     */
    private final Executor dbExecutor;
    /**
     * Non-null only when the constructor created the worker itself. shutdown stops only this
     * executor and leaves a caller-supplied one running.
     */
    private final ExecutorService ownedExecutor;
    /**
     * Millisecond time source used for creation, member and billing timestamps. Tests can pass a
     * fixed value to get predictable billing dates.
     */
    private final java.util.function.LongSupplier clock;

    /**
     * World policy evaluation hooks. Production uses {@link ConfigManager} disabled-world list
     * and square spawn-protection radius around {@code World#getSpawnLocation()}.
     */
    public interface WorldPolicyCheck {
        /**
         * Returning true makes createClaim and claimChunk fail with WORLD_DISABLED before any
         * index lookup or event.
         */
        boolean isWorldDisabled(UUID worldId);

        /**
         * Takes chunk coordinates, not block coordinates. The default implementation converts them
         * to a 16-block span itself.
         */
        boolean isInSpawnProtection(UUID worldId, int chunkX, int chunkZ);
    }

    /**
     * Either the caller-supplied check or the Bukkit-backed default built from the config.
     */
    private final WorldPolicyCheck worldCheck;
    /**
     * May be null. Every use below is guarded, so a null logger only silences the messages.
     */
    private final java.util.logging.Logger logger;

    /** Per-player serialized write locks (reentrant fair). */
    private final ConcurrentHashMap<UUID, ReentrantLock> playerLocks = new ConcurrentHashMap<>();
    /** Per-claim serialized write locks. */
    private final ConcurrentHashMap<UUID, ReentrantLock> claimLocks = new ConcurrentHashMap<>();

    /** Cache of permission-based chunk limits. */
    private final ConcurrentHashMap<UUID, Integer> cachedChunkLimits = new ConcurrentHashMap<>();

    /** In-memory admin bypass state. */
    private final Set<UUID> adminBypass = ConcurrentHashMap.newKeySet();

    /** Registered hook synchronizer listeners. */
    private final List<HookSyncListener> hookListeners = new ArrayList<>();

    /**
     * Injected after construction through the generated setter. While it is null, recordAudit does
     * nothing and a claim deletion skips the audit service's removeClaim call.
     */
    @Nullable
    @lombok.Setter
    private vn.ixsalin.crossclaim.service.AuditLogService auditLogService;

    /**
     * Both callbacks default to no-ops, so a listener overrides only what it needs. Callbacks run
     * on whichever thread finished the mutation, usually the database worker, while the claim
     * locks are held. Any throwable they raise is swallowed by notifyUpdated and notifyDeleted.
     */
    public interface HookSyncListener {
        default void onClaimUpdated(ClaimPolicySnapshot policy) {}
        default void onClaimDeleted(ClaimPolicySnapshot policy) {}
    }

    /** Convenience constructor using Bukkit defaults. */
    public ClaimService(SpatialClaimIndex spatialIndex, ClaimRepository repository,
                        ConfigManager config, vn.ixsalin.crossclaim.util.PlayerNameCache nameCache,
                        java.util.logging.Logger logger) {
        // Passes no executor, which makes the full constructor create its own daemon worker. Also
        // passes the wall clock and no world check, which selects the Bukkit-backed default.
        this(spatialIndex, repository, config, nameCache, EventDispatcher.bukkit(), null, System::currentTimeMillis, null, logger);
    }

    /** Full constructor for tests / customization. */
    public ClaimService(SpatialClaimIndex spatialIndex, ClaimRepository repository,
                        ConfigManager config, vn.ixsalin.crossclaim.util.PlayerNameCache nameCache,
                        EventDispatcher eventDispatcher, @Nullable Executor customExecutor,
                        java.util.function.LongSupplier clock, @Nullable WorldPolicyCheck customWorldCheck,
                        java.util.logging.Logger logger) {
        // The protection evaluator is built last because it needs the index, the dispatcher and
        // the method reference to hasAdminBypass.
        this.spatialIndex = spatialIndex;
        this.repository = repository;
        this.config = config;
        this.nameCache = nameCache;
        this.eventDispatcher = eventDispatcher;
        this.clock = clock;
        this.logger = logger;

        // A null executor means this service owns the worker. The thread is a daemon, so it cannot
        // keep the JVM alive after the server stops, and it is named so it can be found in thread
        // dumps.
        if (customExecutor == null) {
            this.ownedExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "CrossClaim-DB-Worker");
                t.setDaemon(true);
                return t;
            });
            this.dbExecutor = ownedExecutor;
        } else {
            this.ownedExecutor = null;
            this.dbExecutor = customExecutor;
        }

        // A custom check, such as one from a test, replaces both the disabled-world and the
        // spawn-protection logic.
        this.worldCheck = customWorldCheck != null ? customWorldCheck : defaultWorldPolicyCheck(config);
        // Passing hasAdminBypass as a method reference means toggleAdminBypass takes effect in
        // protection checks at once, without rebuilding the evaluator.
        this.protectionEvaluator = new ProtectionEvaluator(spatialIndex, this::hasAdminBypass, eventDispatcher);
        this.protectionEvaluator.setPlayerNameCache(nameCache);
    }

    private static WorldPolicyCheck defaultWorldPolicyCheck(ConfigManager config) {
        return new WorldPolicyCheck() {
                    @Override
                    public boolean isWorldDisabled(UUID worldId) {
                        // Bukkit.getServer() is null when no server is running, for example in
                        // unit tests. No world is then treated as disabled.
                        if (Bukkit.getServer() == null) {
                            return false;
                        }
                        org.bukkit.World world = Bukkit.getWorld(worldId);

            // Unknown worlds are treated as enabled
                        return world != null && config.isWorldDisabled(world.getName());
            }

                    @Override
                    public boolean isInSpawnProtection(UUID worldId, int chunkX, int chunkZ) {
                        // The radius is in blocks. Zero or a negative value turns spawn protection
                        // off.
                        int radius = config.getSpawnProtectionRadius();
                        if (radius <= 0 || Bukkit.getServer() == null) {
                            return false;
                        }
                        org.bukkit.World world = Bukkit.getWorld(worldId);
                        if (world == null) {
                            // Unknown world: not protected
                            return false;
                        }

            // The check is a square overlap between the chunk's 16x16 block span and the box of
            // spawn ± radius. Example: spawn x=100 with radius 16 gives 84..116. Chunk 5 covers
            // blocks 80..95; since 95 >= 84 and 80 <= 116, it overlaps on x. Chunk 8 covers
            // 128..143 and does not overlap, because 128 > 116.
            org.bukkit.Location spawn = world.getSpawnLocation();
            // The left shift multiplies by 16 and also works for negative chunks: chunk -3 starts
            // at block -48 and ends at -33.
            int minBlockX = chunkX << 4;
            int maxBlockX = minBlockX + 15;
            int minBlockZ = chunkZ << 4;
            int maxBlockZ = minBlockZ + 15;
            int sx = spawn.getBlockX();
            int sz = spawn.getBlockZ();

            return maxBlockX >= sx - radius
                    && minBlockX <= sx + radius
                    && maxBlockZ >= sz - radius
                    && minBlockZ <= sz + radius;
            }
        };
    }

    // --- Infrastructure Accessors ---

    public ProtectionEvaluator getProtectionEvaluator() {
        return protectionEvaluator;
    }

    /**
     * Null listeners are ignored. There is no duplicate check, so a listener added twice is
     * notified twice.
     */
    public void addHookListener(HookSyncListener listener) {
        if (listener != null) {
            hookListeners.add(listener);
        }
    }

    /**
     * Bootstraps the spatial index from persisted DB state.
     */
    public void hydrateFromDatabase() throws SQLException {
        // Clearing first makes a second hydration replace the in-memory state instead of merging
        // with stale entries.
        spatialIndex.clear();
        java.util.List<ClaimPolicySnapshot> loaded = repository.loadAllClaims();
        for (ClaimPolicySnapshot policy : loaded) {
            // Registering returns the shared reference for this claim. Every chunk snapshot built
            // from it sees later policy swaps made through set, without re-inserting chunks.
            java.util.concurrent.atomic.AtomicReference<ClaimPolicySnapshot> ref = spatialIndex.registerClaimPolicy(policy);
            for (ChunkKey key : policy.chunks()) {
                ClaimChunkSnapshot chunkSnap = new ClaimChunkSnapshot(policy.claimId(), ref);
                spatialIndex.tryInsertChunk(policy.worldId(), key.x(), key.z(), chunkSnap);
            }
        }
        if (logger != null) {
            // The chunk total comes from the index after all inserts, so it shows how many chunks
            // were actually placed.
            logger.info("Hydrated " + loaded.size() + " claims (" + spatialIndex.getTotalChunkCount() + " chunks) into SpatialClaimIndex.");
        }
    }

    public void shutdown() {
        if (ownedExecutor != null) {
            // shutdownNow interrupts the worker, and tasks still queued are never run. Their
            // futures therefore never complete.
            ownedExecutor.shutdownNow();
        }
    }

    // --- CrossClaimAPI Overrides ---

    @Override
    public Optional<ClaimView> getClaimAt(UUID worldId, int x, int y, int z) {
        // Passes block x and z to the index's block lookup. The y coordinate is not used, so a
        // claim covers the whole height of its chunks.
        ClaimChunkSnapshot chunk = spatialIndex.getClaimAt(worldId, x, z);
        if (chunk == null) {
            return Optional.empty();
        }
        ClaimPolicySnapshot policy = chunk.policy();
        // A chunk entry whose shared policy reference yields null is reported as unclaimed rather
        // than throwing.
        return policy == null ? Optional.empty() : Optional.of(policy.toView());
    }

    @Override
    public Optional<ClaimView> getClaimAtChunk(UUID worldId, int chunkX, int chunkZ) {
        ClaimChunkSnapshot chunk = spatialIndex.getChunk(worldId, chunkX, chunkZ);
        if (chunk == null) {
            return Optional.empty();
        }
        ClaimPolicySnapshot policy = chunk.policy();
        return policy == null ? Optional.empty() : Optional.of(policy.toView());
    }

    @Override
    public boolean canPerform(@Nullable UUID playerId, UUID worldId, int chunkX, int chunkZ, int blockY, Capability capability) {
        // A null player is allowed and is handed to the evaluator unchanged. The chunk's corner
        // block stands for the column, as CrossClaimAPI passes chunk coordinates and a block Y.
        return protectionEvaluator.evaluate(playerId, worldId, chunkX << 4, blockY, chunkZ << 4, capability);
    }

    public boolean hasAdminBypass(@Nullable UUID playerId) {
        // A null id never has bypass.
        return playerId != null && adminBypass.contains(playerId);
    }

    /**
     * Toggles in-memory admin bypass state.
     * @return The new bypass state (true = enabled).
     */
    public boolean toggleAdminBypass(UUID playerId) {
        // Returns the state after the toggle: true means bypass was just turned on.
        if (adminBypass.contains(playerId)) {
            adminBypass.remove(playerId);
            return false;
        } else {
            adminBypass.add(playerId);
            return true;
        }
    }

    /** Removes cached Bukkit player state for logout cleanup. */
    public void clearPlayerSessionState(UUID playerId) {
        // Dropping bypass at logout means it does not survive into the next session. The cached
        // chunk limit and name stay, so resolveChunkLimit can still use them while the player is
        // offline.
        if (playerId != null) {
            adminBypass.remove(playerId);
            protectionEvaluator.clearPlayerCooldown(playerId);
        }
    }

    /**
     * Caches permission-based chunk limits and the player's name for synchronous access.
     */
    public void cacheChunkLimit(Player player) {
        // The name is cached before the permission checks, so even a player with unlimited chunks
        // gets a name entry.
        if (player == null) {
            return;
        }
        // Synchronously index/refresh the player's username in the name cache
        nameCache.put(player.getUniqueId(), player.getName());
        // Check unlimited permission
        if (player.hasPermission("crossclaim.chunks.unlimited")) {
            // Integer.MAX_VALUE makes every later "used + 1 > limit" check pass.
            cachedChunkLimits.put(player.getUniqueId(), Integer.MAX_VALUE);
            return;
        }
        // Check numbered grants
        int best = config.getDefaultChunkLimit();
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) {
                continue;
            }
            String perm = info.getPermission();
            if (perm.startsWith(CHUNK_PERM_PREFIX)) {
                String suffix = perm.substring(CHUNK_PERM_PREFIX.length());
                // This case-insensitive match also catches spellings such as "UNLIMITED" that the
                // exact hasPermission check above would miss.
                if ("unlimited".equalsIgnoreCase(suffix)) {
                    cachedChunkLimits.put(player.getUniqueId(), Integer.MAX_VALUE);
                    return;
                }
                // Suffixes that are not numbers, such as "crossclaim.chunks.admin", are silently
                // ignored.
                try {
                    int n = Integer.parseInt(suffix);
                    if (n > best) {
                        best = n;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        cachedChunkLimits.put(player.getUniqueId(), best);
    }

    /**
     * Resolves the chunk limit for a player.
     * First checks if the player is currently online and loaded, updating the permission cache.
     * Otherwise falls back to the cached permission limits, then config default.
     */
    public int resolveChunkLimit(UUID playerId) {
        // A null id has no cache entry, so it gets the config default directly.
        if (playerId == null) {
            return config.getDefaultChunkLimit();
        }
        // Update cached limits from live attachments if player is online
        if (Bukkit.getServer() != null) {
            Player online = Bukkit.getPlayer(playerId);
            if (online != null && online.isOnline()) {
                cacheChunkLimit(online);
            }
        }
        return cachedChunkLimits.getOrDefault(playerId, config.getDefaultChunkLimit());
    }

    /**
     * Test helper to force set chunk limit value straight into the cache.
     */
    public void setCachedChunkLimitForTest(UUID playerId, int limit) {
        // Only lasts until the next resolveChunkLimit call for an online player, which overwrites
        // the entry.
        cachedChunkLimits.put(playerId, limit);
    }

    @Override
    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> createClaim(
            UUID ownerId, String name, UUID worldId, int chunkX, int chunkZ) {
        // Rejects null ids before any validation or event, with a completed future so no work is
        // queued.
        if (ownerId == null || worldId == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }

        // A null or blank name becomes "<player name>'s Claim". Any other name is only trimmed and
        // must then pass the name pattern.
        String sanitizedName = sanitizeOrDefaultName(ownerId, name);
        if (!isValidClaimName(sanitizedName)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Invalid claim name"));
        }

        // World and spawn checks run before the pre-create event, so listeners never see a request
        // that would fail on policy.
        if (worldCheck.isWorldDisabled(worldId)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.WORLD_DISABLED));
        }

        if (worldCheck.isInSpawnProtection(worldId, chunkX, chunkZ)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.IN_SPAWN_PROTECTION));
        }

        vn.ixsalin.crossclaim.api.events.ClaimPreCreateEvent preEvent = new vn.ixsalin.crossclaim.api.events.ClaimPreCreateEvent(
                ownerId, sanitizedName, worldId, chunkX, chunkZ);
        // Dispatched synchronously on the caller's thread. A listener that cancels stops creation
        // before anything is queued on the database executor.
        eventDispatcher.dispatch(preEvent);
        if (preEvent.isCancelled()) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.CANCELLED_BY_EVENT));
        }

        // The owner lock covers the whole check-then-insert sequence. Two concurrent creations for
        // the same owner therefore cannot both pass the claim-count and chunk-limit checks.
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock pLock = playerLock(ownerId);
            pLock.lock();
            try {
                // 1. Overlap protection
                if (spatialIndex.getChunk(worldId, chunkX, chunkZ) != null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.ALREADY_CLAIMED);
                }

                // 2. Max claims per player
                java.util.List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(ownerId);
                // Compares the owner's current number of claims with the configured maximum.
                // Reaching the maximum already blocks a new claim.
                if (owned.size() >= config.getMaxClaimsPerPlayer()) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.MAX_CLAIMS_REACHED);
                }

                // 3. Chunk limits
                int usedChunks = 0;
                // Example: the owner already has "Home" and "home 2". "Home" collides regardless
                // of case, "Home 2" collides with "home 2", so the new claim is named "Home 3".
                String uniqueName = deduplicateOwnerClaimName(owned, sanitizedName);
                for (ClaimPolicySnapshot p : owned) {
                    usedChunks += p.chunks().size();
                }
                // The new claim adds one chunk. With a limit of 16 and 16 chunks used across all
                // claims, 17 > 16 fails.
                int limit = resolveChunkLimit(ownerId);
                if (usedChunks + 1 > limit) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.CHUNK_LIMIT_REACHED);
                }

                // 4. Perform creation
                long now = clock.getAsLong();
                // Converts days to milliseconds. For example, 7 days is 604,800,000 ms, so the
                // first billing falls one full cycle after creation.
                long cycleMs = config.getCycleDays() * 86400000L;
                UUID claimId = UUID.randomUUID();
                ChunkKey key = new ChunkKey(chunkX, chunkZ);
                // A fresh claim has the default flags, just this chunk, no spawn, a zero upkeep
                // balance, no grace period, the default roles, no members and no sub-zones. Both
                // creation time and last activity are set to now.
                ClaimPolicySnapshot policy = ClaimPolicySnapshot.create(
                        claimId, worldId, ownerId, uniqueName, vn.ixsalin.crossclaim.api.ClaimFlag.DEFAULT_MASK,
                        Set.of(key), null,
                        0L, now, null, null, now + cycleMs, now,
                        RoleSnapshot.defaultRoles(), Map.of(), List.of());

                // The claim lock for a brand-new id is only contended by calls that already know
                // this id. It is taken so that the persist and index steps follow the same locking
                // pattern as other mutations.
                java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
                cLock.lock();
                try {
                    // Persist to database first
                    try {
                        // Writes to the database before touching memory. If the write fails, the
                        // index is unchanged and the caller gets STORAGE_ERROR with the database
                        // message.
                        repository.insertClaimWithInitialChunks(policy, now);
                    } catch (SQLException ex) {
                        if (logger != null) {
                            logger.log(java.util.logging.Level.SEVERE, "Failed to persist new claim " + claimId, ex);
                        }
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                    }

                    // Register in spatial Index
                    java.util.concurrent.atomic.AtomicReference<ClaimPolicySnapshot> ref = spatialIndex.registerClaimPolicy(policy);
                    ClaimChunkSnapshot chunkSnap = new ClaimChunkSnapshot(claimId, ref);
                    // If another thread inserted this chunk between the check above and now, the
                    // new registration and the stored row are removed again. A failure while
                    // deleting the stored row is ignored.
                    if (!spatialIndex.tryInsertChunk(worldId, chunkX, chunkZ, chunkSnap)) {
                        // Race collision: roll back index registration and stored claim
                        spatialIndex.unregisterClaimPolicy(claimId, ownerId);
                        try { repository.deleteClaim(claimId); } catch (SQLException ignored) {}
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.ALREADY_CLAIMED);
                    }

                    // Audit and Notify
                    recordAudit(claimId, ownerId, "CLAIM_CREATE", "Created claim " + uniqueName, (chunkX << 4) + 8, 64, (chunkZ << 4) + 8);
                    vn.ixsalin.crossclaim.api.ClaimView view = policy.toView();
                    // The post event and hook notification both run before the locks are released.
                    // Listeners therefore see the claim in its just-created state.
                    eventDispatcher.dispatch(new vn.ixsalin.crossclaim.api.events.ClaimPostCreateEvent(view, chunkX, chunkZ));
                    notifyUpdated(policy);

                    return vn.ixsalin.crossclaim.api.ClaimResult.success(view);
                } finally {
                    cLock.unlock();
                }
            } finally {
                pLock.unlock();
            }
        }, dbExecutor);
    }

    @Override
    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> claimChunk(
            UUID actorId, UUID worldId, int chunkX, int chunkZ, @Nullable UUID targetClaimId) {
        // Same fast rejections as createClaim. They are repeated here because this path may never
        // reach createClaim.
        if (actorId == null || worldId == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }

        if (worldCheck.isWorldDisabled(worldId)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.WORLD_DISABLED));
        }

        if (worldCheck.isInSpawnProtection(worldId, chunkX, chunkZ)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.IN_SPAWN_PROTECTION));
        }

        // 1. Pre-check: Chunk is already claimed
        if (spatialIndex.getChunk(worldId, chunkX, chunkZ) != null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.ALREADY_CLAIMED));
        }

        UUID resolvedTarget = targetClaimId;
        if (resolvedTarget == null) {
            // Without an explicit target, the claim to extend is chosen from edge-adjacent claims
            // that the actor may manage (owner, admin bypass or co-owner).
            Set<UUID> adjacent = findManageableAdjacentClaimIds(actorId, worldId, chunkX, chunkZ);
            // When no manageable claim touches the chunk, it becomes a new claim in every
            // configuration. With adjacency not required, the max-claims limit is checked here
            // first, so MAX_CLAIMS_REACHED is returned without queuing work. createClaim checks
            // the limit again under the lock.
            if (adjacent.isEmpty()) {
                // No manageable adjacent claim
                if (!config.isRequireAdjacentChunks()) {
                    // Gap expansion allowed! Create a NEW claim if allowed.
                    java.util.List<ClaimPolicySnapshot> owned = spatialIndex.getOwnedClaims(actorId);
                    if (owned.isEmpty()) {
                        // New player onboarding: create first claim
                        return createClaim(actorId, defaultClaimName(actorId), worldId, chunkX, chunkZ);
                    } else if (owned.size() < config.getMaxClaimsPerPlayer()) {
                        // Disconnected expansion: create a new claim!
                        return createClaim(actorId, defaultClaimName(actorId), worldId, chunkX, chunkZ);
                    } else {
                        return java.util.concurrent.CompletableFuture.completedFuture(
                                vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.MAX_CLAIMS_REACHED));
                    }
                } else {
                    return createClaim(actorId, defaultClaimName(actorId), worldId, chunkX, chunkZ);
                }
            }
            // A chunk touching two different manageable claims is refused rather than guessed. The
            // caller must pass targetClaimId to choose one.
            if (adjacent.size() > 1) {
                return java.util.concurrent.CompletableFuture.completedFuture(
                        vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.AMBIGUOUS_ADJACENT_CLAIMS));
            }
            resolvedTarget = adjacent.iterator().next();
        }
        final UUID finalTargetClaimId = resolvedTarget;

        // The preview read happens on the caller's thread, so a missing claim or missing right
        // fails before the pre-claim event is dispatched.
        ClaimPolicySnapshot previewPolicy = spatialIndex.getPolicy(finalTargetClaimId);
        if (previewPolicy == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED));
        }
        // Extending territory needs the owner, admin bypass or the CO_OWNER role. A custom role
        // with MANAGE capability is not enough.
        if (!canManageTerritory(actorId, previewPolicy)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION));
        }

        // 3. Fire ChunkPreClaimEvent synchronously
        vn.ixsalin.crossclaim.api.events.ChunkPreClaimEvent preEvent = new vn.ixsalin.crossclaim.api.events.ChunkPreClaimEvent(
                actorId, finalTargetClaimId, worldId, chunkX, chunkZ);
        eventDispatcher.dispatch(preEvent);
        if (preEvent.isCancelled()) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.CANCELLED_BY_EVENT));
        }

        // 4. Async Database execution with per-owner and per-claim locks
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            // The current owner is read before locking so that the owner's lock is taken first.
            // This keeps the owner-then-claim lock order used by the other mutations.
            ClaimPolicySnapshot current = spatialIndex.getPolicy(finalTargetClaimId);
            if (current == null) {
                return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
            }
            UUID ownerId = current.ownerId();

            java.util.concurrent.locks.ReentrantLock pLock = playerLock(ownerId);
            pLock.lock();
            try {
                java.util.concurrent.locks.ReentrantLock cLock = claimLock(finalTargetClaimId);
                cLock.lock();
                try {
                    // Re-verify state after lock acquisition
                    ClaimPolicySnapshot policy = spatialIndex.getPolicy(finalTargetClaimId);
                    if (policy == null) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                    }
                    // Only an explicit targetClaimId can point to a claim in another world, and
                    // such a request is refused here.
                    if (!policy.worldId().equals(worldId)) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(
                                vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Target claim is in a different world");
                    }
                    if (!canManageTerritory(actorId, policy)) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                    }
                    if (spatialIndex.getChunk(worldId, chunkX, chunkZ) != null) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.ALREADY_CLAIMED);
                    }
                    // Adjacency to the target is enforced only when the config requires it.
                    // Otherwise an explicit target can gain a chunk that is not connected to it.
                    if (config.isRequireAdjacentChunks()
                            && !isAdjacentToClaim(worldId, chunkX, chunkZ, finalTargetClaimId)) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_ADJACENT);
                    }

                    // Global chunk limit check under lock
                    int ownerUsed = spatialIndex.getTotalChunksForOwner(ownerId);
                    int limit = resolveChunkLimit(ownerId);
                    if (ownerUsed + 1 > limit) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.CHUNK_LIMIT_REACHED);
                    }

                    // Perform DB insert synchronously
                    long now = clock.getAsLong();
                    try {
                        // The database insert comes first. On failure the index is unchanged and
                        // the caller gets STORAGE_ERROR.
                        repository.insertChunk(worldId, chunkX, chunkZ, finalTargetClaimId, now);
                    } catch (SQLException ex) {
                        if (logger != null) {
                            logger.log(java.util.logging.Level.SEVERE, "Failed to insert chunk (" + chunkX + "," + chunkZ + ")", ex);
                        }
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                    }

                    // Apply on index
                    Set<ChunkKey> nextChunks = new HashSet<>(policy.chunks());
                    nextChunks.add(new ChunkKey(chunkX, chunkZ));
                    ClaimPolicySnapshot updated = policy.withChunks(nextChunks);

                    // Update index reference
                    java.util.concurrent.atomic.AtomicReference<ClaimPolicySnapshot> ref = spatialIndex.getPolicyRef(finalTargetClaimId);
                    // If the reference is missing, the updated policy is registered to obtain one.
                    // Otherwise it is set in place, so every existing chunk snapshot of this claim
                    // sees the new chunk set.
                    if (ref == null) {
                        ref = spatialIndex.registerClaimPolicy(updated);
                    } else {
                        ref.set(updated);
                    }
                    // The new chunk's snapshot shares the claim's reference, so later changes to
                    // the claim are visible from this chunk too.
                    ClaimChunkSnapshot chunkSnap = new ClaimChunkSnapshot(finalTargetClaimId, ref);
                    spatialIndex.tryInsertChunk(worldId, chunkX, chunkZ, chunkSnap);

                    // Record Audit and Dispatch Event
                    recordAudit(finalTargetClaimId, actorId, "CHUNK_CLAIM", "Claimed chunk (" + chunkX + ", " + chunkZ + ")", (chunkX << 4) + 8, 64, (chunkZ << 4) + 8);
                    vn.ixsalin.crossclaim.api.ClaimView view = updated.toView();
                    eventDispatcher.dispatch(new vn.ixsalin.crossclaim.api.events.ChunkPostClaimEvent(view, actorId, chunkX, chunkZ));
                    notifyUpdated(updated);

                    return vn.ixsalin.crossclaim.api.ClaimResult.success(view);
                } finally {
                    cLock.unlock();
                }
            } finally {
                pLock.unlock();
            }
        }, dbExecutor);
    }

    @Override
    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> unclaimChunk(
            UUID actorId, UUID worldId, int chunkX, int chunkZ) {
        // Normal unclaim: the actor must be able to manage the claim, and sub-zone and
        // connectivity rules apply.
        return unclaimInternal(actorId, worldId, chunkX, chunkZ, false);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> forceUnclaimChunk(
            UUID worldId, int chunkX, int chunkZ) {
        // Admin path with no actor. It skips the permission, sub-zone and connectivity checks, and
        // deletes any sub-zones touching the chunk along with it.
        return unclaimInternal(null, worldId, chunkX, chunkZ, true);
    }

    private java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> unclaimInternal(
            @Nullable UUID actorId, UUID worldId, int chunkX, int chunkZ, boolean adminForce) {
        // The world is always required. An actor is required only for the normal path.
        if (worldId == null || (!adminForce && actorId == null)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }

        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            // Resolve the owning claim directly from the index
            ClaimChunkSnapshot existing = spatialIndex.getChunk(worldId, chunkX, chunkZ);
            if (existing == null) {
                return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
            }
            UUID claimId = existing.claimId();

            // Acquire the owner lock first (lock ownership ordering!)
            ClaimPolicySnapshot peek = spatialIndex.getPolicy(claimId);
            if (peek == null) {
                return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
            }
            UUID ownerId = peek.ownerId();

            java.util.concurrent.locks.ReentrantLock pLock = playerLock(ownerId);
            pLock.lock();
            try {
                java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
                cLock.lock();
                try {
                    ClaimChunkSnapshot chunkNow = spatialIndex.getChunk(worldId, chunkX, chunkZ);
                    ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                    // Under the locks the chunk must still exist and still belong to the same
                    // claim. It may have been unclaimed, or unclaimed and re-claimed by another
                    // claim, in the meantime.
                    if (chunkNow == null || policy == null || !chunkNow.claimId().equals(claimId)) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                    }
                    if (!adminForce && !canManageTerritory(actorId, policy)) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                    }

                    // 1. Check sub-zones intersecting this chunk
                    java.util.List<SubZoneSnapshot> intersectingZones = new java.util.ArrayList<>();
                    // Collects every sub-zone whose box touches this chunk. Normal unclaims are
                    // refused if there are any; forced unclaims delete them.
                    for (SubZoneSnapshot zone : policy.sortedSubZones()) {
                        if (zone.intersectsChunk(chunkX, chunkZ)) {
                            intersectingZones.add(zone);
                        }
                    }

                    if (!adminForce && !intersectingZones.isEmpty()) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.HAS_SUBZONES);
                    }

                    // 2. Check connectivity if claim is NOT deleting entirely
                    ChunkKey targetKey = new ChunkKey(chunkX, chunkZ);
                    // Example: removing the only chunk empties the set, so the whole claim is
                    // deleted instead of just shrunk.
                    Set<ChunkKey> remaining = new HashSet<>(policy.chunks());
                    remaining.remove(targetKey);
                    boolean deleteClaim = remaining.isEmpty();

                    // Example: chunks (0,0), (1,0) and (2,0). Removing (1,0) leaves (0,0) and
                    // (2,0), which are not edge-connected, so the request is refused with
                    // WOULD_DISCONNECT_CLAIM. Forced unclaims and full deletions skip this check.
                    if (!adminForce && !deleteClaim && config.isRequireAdjacentChunks()) {
                        if (!isConnected(remaining)) {
                            return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.WOULD_DISCONNECT_CLAIM);
                        }
                    }

                    // 3. Execute DB Updates
                    java.util.List<UUID> zoneIdsToDelete = intersectingZones.stream()
                            .map(SubZoneSnapshot::id)
                            .toList();
                    try {
                        // One repository call removes the chunk, the touching sub-zones and, when
                        // deleteClaim is true, the claim itself.
                        repository.deleteChunk(worldId, chunkX, chunkZ, zoneIdsToDelete, deleteClaim, claimId);
                    } catch (SQLException ex) {
                        if (logger != null) {
                            logger.log(java.util.logging.Level.SEVERE, "Failed to unclaim chunk (" + chunkX + "," + chunkZ + ")", ex);
                        }
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                    }

                    // 4. Update In-Memory Index
                    spatialIndex.tryRemoveChunk(worldId, chunkX, chunkZ, chunkNow);
                    ClaimPolicySnapshot updatedPolicy = null;
                    if (deleteClaim) {
                        // A full deletion removes the claim from the policy registry and the owner
                        // index, and asks the audit service to drop this claim.
                        spatialIndex.unregisterClaimPolicy(claimId, ownerId);
                        if (auditLogService != null) {
                            auditLogService.removeClaim(claimId);
                        }
                    } else {
                        // Subzones deleted
                        java.util.List<SubZoneSnapshot> remainingZones = policy.sortedSubZones();
                        if (!zoneIdsToDelete.isEmpty()) {
                            Set<UUID> delSet = new HashSet<>(zoneIdsToDelete);
                            remainingZones = remainingZones.stream()
                                    .filter(z -> !delSet.contains(z.id()))
                                    .toList();
                        }
                        // Rebuilds the policy with the remaining chunks and sub-zones. Every other
                        // field, including upkeep and roles, is carried over unchanged.
                        updatedPolicy = ClaimPolicySnapshot.create(
                                policy.claimId(), policy.worldId(), policy.ownerId(), policy.name(),
                                policy.flagsMask(), remaining, policy.spawn(),
                                policy.upkeepBalance(), policy.lastActiveAt(), policy.graceUntil(), policy.graceReason(),
                                policy.nextBillingAt(), policy.createdAt(), policy.roles(), policy.memberRoles(), remainingZones);

                        java.util.concurrent.atomic.AtomicReference<ClaimPolicySnapshot> ref = spatialIndex.getPolicyRef(claimId);
                        if (ref != null) {
                            ref.set(updatedPolicy);
                        }
                        // Only partial unclaims are audited here. A forced unclaim has no actor,
                        // so recordAudit logs it as "System".
                        recordAudit(claimId, actorId, "CHUNK_UNCLAIM",
                                (adminForce ? "Admin force-unclaimed" : "Unclaimed") + " (" + chunkX + ", " + chunkZ + ")",
                                (chunkX << 4) + 8, 64, (chunkZ << 4) + 8);
                    }

                    // 5. Dispatch events
                    vn.ixsalin.crossclaim.api.events.UnclaimReason reason = adminForce ? vn.ixsalin.crossclaim.api.events.UnclaimReason.ADMIN_FORCE : vn.ixsalin.crossclaim.api.events.UnclaimReason.MANUAL;
                    // The event reports whether the whole claim was deleted, so listeners can tell
                    // shrinking apart from deletion.
                    eventDispatcher.dispatch(new vn.ixsalin.crossclaim.api.events.ChunkPostUnclaimEvent(
                            claimId, worldId, chunkX, chunkZ, reason, deleteClaim));

                    if (deleteClaim) {
                        notifyDeleted(policy);
                        // For a deletion, the view is of the policy as it was before removal, and
                        // the message is "CLAIM_DELETED".
                        return vn.ixsalin.crossclaim.api.ClaimResult.success(policy.toView(), "CLAIM_DELETED");
                    } else {
                        notifyUpdated(updatedPolicy);
                        return vn.ixsalin.crossclaim.api.ClaimResult.success(updatedPolicy.toView());
                    }
                } finally {
                    cLock.unlock();
                }
            } finally {
                pLock.unlock();
            }
        }, dbExecutor);
    }

    // --- Custom Role / capability Editor Methods ---

    @Override
    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> setMemberRole(
            UUID actorId, UUID claimId, UUID targetPlayerId, @Nullable String roleId) {
        // The target player is required, but a null roleId is allowed and means "remove
        // membership".
        if (actorId == null || claimId == null || targetPlayerId == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            // Only the claim lock is taken. Membership changes do not touch per-owner quotas, so
            // the owner lock is not needed.
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }

                // 1. Cannot change Owner's role directly (Owner is fixed!)
                if (targetPlayerId.equals(policy.ownerId())) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(
                            vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION, "Cannot modify claim owner");
                }

                // 2. Verify actor has MANAGE capability
                if (!hasManageCapability(actorId, policy)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                RoleSnapshot actorRole = policy.roleFor(actorId);
                String previousRoleId = policy.memberRoles().get(targetPlayerId);
                // A player with no membership, or with a role id missing from the claim's roles,
                // is treated as VISITOR_EMPTY.
                RoleSnapshot currentTargetRole = previousRoleId == null ? RoleSnapshot.VISITOR_EMPTY : policy.roles().getOrDefault(previousRoleId, RoleSnapshot.VISITOR_EMPTY);

                // 3. Priority enforcement: Target's current priority must be strictly less than Actor's priority!
                if (currentTargetRole.priority() >= actorRole.priority()) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(
                            vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION, "Target role priority too high");
                }

                // Null, blank or any-case "visitor" becomes null, which removes membership. Any
                // other id is trimmed and upper-cased, so " co_owner " becomes "CO_OWNER".
                String normalizedRoleId = roleId == null || roleId.isBlank() || "VISITOR".equalsIgnoreCase(roleId) ? null : roleId.trim().toUpperCase(java.util.Locale.ROOT);

                // 4. If setting custom/system role assignment, check:
                if (normalizedRoleId != null) {
                    if ("OWNER".equals(normalizedRoleId)) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Use transferOwnership to change owner");
                    }
                    // The role must already exist on this claim. Custom roles come from
                    // saveCustomRole.
                    RoleSnapshot targetRole = policy.roles().get(normalizedRoleId);
                    if (targetRole == null) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Unknown role: " + normalizedRoleId);
                    }
                    // Assigned role priority must also be strictly less than Actor priority!
                    if (targetRole.priority() >= actorRole.priority()) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION, "Cannot assign role >= own priority");
                    }
                }

                long now = clock.getAsLong();
                try {
                    // Removing a membership deletes its stored row. Assigning a role inserts or
                    // replaces it, stamped with the current time.
                    if (normalizedRoleId == null) {
                        repository.deleteMember(claimId, targetPlayerId);
                    } else {
                        repository.upsertMember(claimId, targetPlayerId, normalizedRoleId, now);
                    }
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                // Copies the member map so the published policy is never changed in place.
                java.util.Map<UUID, String> nextMembers = new java.util.HashMap<>(policy.memberRoles());
                if (normalizedRoleId == null) {
                    nextMembers.remove(targetPlayerId);
                } else {
                    nextMembers.put(targetPlayerId, normalizedRoleId);
                }

                ClaimPolicySnapshot updated = policy.withRolesAndMembers(policy.roles(), nextMembers, policy.sortedSubZones());
                updatePolicyRef(claimId, updated);

                String targetName = nameCache.getName(targetPlayerId);
                // The detail reads like "<name>: <old role or NONE> -> <new role or REMOVED>". The
                // coordinates are zero because the change is not tied to a location.
                recordAudit(claimId, actorId, "MEMBER_CHANGE", targetName + ": " + (previousRoleId == null ? "NONE" : previousRoleId) + " -> " + (normalizedRoleId == null ? "REMOVED" : normalizedRoleId), 0, 0, 0);

                vn.ixsalin.crossclaim.api.ClaimView view = updated.toView();
                eventDispatcher.dispatch(new vn.ixsalin.crossclaim.api.events.ClaimMemberChangeEvent(
                        view, actorId, targetPlayerId, previousRoleId, normalizedRoleId));
                notifyUpdated(updated);
                return vn.ixsalin.crossclaim.api.ClaimResult.success(view);
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> saveCustomRole(
            UUID actorId, UUID claimId, String roleId, String displayName, int priority, int capsMask) {
        // Capability mask and priority are checked separately below.
        if (actorId == null || claimId == null || roleId == null || displayName == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        // The id is normalized before matching, so "builder" and "BUILDER" are the same role.
        String normId = roleId.trim().toUpperCase(java.util.Locale.ROOT);
        // System role ids are refused so they cannot be overwritten with custom values.
        if (!ROLE_ID_PATTERN.matcher(normId).matches() || RoleSnapshot.SYSTEM_ROLE_IDS.contains(normId)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Invalid custom role ID"));
        }
        // Custom priorities must lie in 1..79. The actor check below may narrow this further.
        if (priority < 1 || priority > 79) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Priority must be 1..79"));
        }
        String cleanDisplay = displayName.trim();
        // The display name must be 1 to 32 characters after trimming.
        if (cleanDisplay.isEmpty() || cleanDisplay.length() > 32) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Invalid role display name"));
        }

        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }

                // Verify permissions
                if (!hasManageCapability(actorId, policy)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }
                RoleSnapshot actorRole = policy.roleFor(actorId);
                // A new or updated role must rank strictly below the actor. Example: an actor at
                // 40 may save a role at 39 but not at 40.
                if (priority >= actorRole.priority()) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                // Number of roles limit check
                boolean isNew = !policy.roles().containsKey(normId);
                if (isNew && policy.roles().size() >= config.getMaxRolesPerClaim()) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Maximum roles per claim reached");
                }

                // Only the low 8 bits of the capability mask are kept. For example, 0x1FF is
                // stored as 0xFF.
                RoleSnapshot newRole = new RoleSnapshot(normId, cleanDisplay, priority, capsMask & 0xFF);
                try {
                    repository.upsertRole(claimId, newRole);
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                // The copy keeps insertion order. Putting an existing id replaces its value in the
                // same position.
                java.util.Map<String, RoleSnapshot> nextRoles = new java.util.LinkedHashMap<>(policy.roles());
                nextRoles.put(normId, newRole);

                ClaimPolicySnapshot updated = policy.withRolesAndMembers(nextRoles, policy.memberRoles(), policy.sortedSubZones());
                updatePolicyRef(claimId, updated);
                recordAudit(claimId, actorId, "ROLE_CHANGE", "Saved role " + normId + " (p=" + priority + ")", 0, 0, 0);
                notifyUpdated(updated);
                return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> deleteCustomRole(
            UUID actorId, UUID claimId, String roleId) {
        if (actorId == null || claimId == null || roleId == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        String normId = roleId.trim().toUpperCase(java.util.Locale.ROOT);
        // System roles are refused before any async work. There is no pattern check here, so an
        // unknown id just fails later with "Role does not exist".
        if (RoleSnapshot.SYSTEM_ROLE_IDS.contains(normId)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Cannot delete system role"));
        }

        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }

                // Verify permissions
                if (!hasManageCapability(actorId, policy)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                RoleSnapshot targetRole = policy.roles().get(normId);
                if (targetRole == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Role does not exist");
                }
                RoleSnapshot actorRole = policy.roleFor(actorId);
                // Only roles ranked strictly below the actor can be deleted.
                if (targetRole.priority() >= actorRole.priority()) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                // Delete the role and its sub-zone overrides in the database
                try {
                    // The repository removes the role and its sub-zone overrides in one call. The
                    // in-memory changes below mirror that.
                    repository.deleteRoleAndCleanupOverrides(claimId, normId);
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                java.util.Map<String, RoleSnapshot> nextRoles = new java.util.LinkedHashMap<>(policy.roles());
                nextRoles.remove(normId);

                // Cascade memory fallback members to MEMBER
                java.util.Map<UUID, String> nextMembers = new java.util.HashMap<>(policy.memberRoles());
                // In memory, members who held the deleted role fall back to "MEMBER". Changing
                // values while iterating entrySet is allowed because no keys are added or removed.
                for (java.util.Map.Entry<UUID, String> entry : nextMembers.entrySet()) {
                    if (normId.equals(entry.getValue())) {
                        entry.setValue("MEMBER");
                    }
                }

                // Cleanup SubZoneSnapshots overrides in memory
                java.util.List<SubZoneSnapshot> nextZones = new java.util.ArrayList<>(policy.sortedSubZones().size());
                // Sub-zones with an override for the deleted role are rebuilt without it. Every
                // other sub-zone is reused as is.
                for (SubZoneSnapshot zone : policy.sortedSubZones()) {
                    if (zone.roleOverrides().containsKey(normId)) {
                        Map<String, Integer> nextOverrides = new java.util.LinkedHashMap<>(zone.roleOverrides());
                        nextOverrides.remove(normId);
                        nextZones.add(new SubZoneSnapshot(zone.id(), zone.claimId(), zone.name(),
                                zone.minX(), zone.minY(), zone.minZ(), zone.maxX(), zone.maxY(), zone.maxZ(),
                                zone.flagsSetMask(), zone.flagsClearMask(), zone.priority(), nextOverrides));
                    } else {
                        nextZones.add(zone);
                    }
                }

                ClaimPolicySnapshot updated = policy.withRolesAndMembers(nextRoles, nextMembers, nextZones);
                updatePolicyRef(claimId, updated);
                recordAudit(claimId, actorId, "ROLE_CHANGE", "Deleted role " + normId, 0, 0, 0);
                notifyUpdated(updated);
                return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    @Override
    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> setFlag(
            UUID actorId, UUID claimId, vn.ixsalin.crossclaim.api.ClaimFlag flag, boolean enabled) {
        if (actorId == null || claimId == null || flag == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }

        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                // Runs under the claim lock only, because flag changes do not affect quotas or
                // ownership.
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }
                if (!hasManageCapability(actorId, policy)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                // Example: with mask 0b0101, enabling flag 0b0010 gives 0b0111, and disabling flag
                // 0b0100 gives 0b0001. A flag that is already in the requested state still causes
                // a write and an audit entry.
                long nextMask = enabled ? (policy.flagsMask() | flag.mask()) : (policy.flagsMask() & ~flag.mask());
                try {
                    repository.updateFlags(claimId, nextMask);
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                ClaimPolicySnapshot updated = policy.withFlagsMask(nextMask);
                updatePolicyRef(claimId, updated);
                recordAudit(claimId, actorId, "FLAG_CHANGE", flag.name() + " = " + enabled, 0, 0, 0);
                notifyUpdated(updated);
                return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    @Override
    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> createSubZone(
            UUID actorId, UUID claimId, String zoneName, int chunkX1, int chunkZ1, int chunkX2, int chunkZ2,
            int boxMinY, int boxMaxY, @Nullable vn.ixsalin.crossclaim.api.SubZonePreset preset) {
        // The box covers every block column of the chunks between the two corners.
        return createSubZoneBox(actorId, claimId, zoneName, Math.min(chunkX1, chunkX2) << 4, boxMinY, Math.min(chunkZ1, chunkZ2) << 4,
                (Math.max(chunkX1, chunkX2) << 4) + 15, boxMaxY, (Math.max(chunkZ1, chunkZ2) << 4) + 15, preset);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> createSubZoneBox(
            UUID actorId, UUID claimId, String name, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            @Nullable vn.ixsalin.crossclaim.api.SubZonePreset preset) {
        if (actorId == null || claimId == null || name == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        // Sub-zone names are trimmed and must pass the same pattern as claim names.
        String cleanName = name.trim();
        if (!isValidClaimName(cleanName)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Invalid sub-zone name"));
        }
        // Corners may be given in any order. Each axis is sorted into low and high bounds before
        // use.
        int lx = Math.min(minX, maxX), hx = Math.max(minX, maxX);
        int ly = Math.min(minY, maxY), hy = Math.max(minY, maxY);
        int lz = Math.min(minZ, maxZ), hz = Math.max(minZ, maxZ);

        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }
                if (!hasManageCapability(actorId, policy)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                // 1. Validate sub-zone bounds exist under claim chunks
                if (!isBoxContainedInChunks(policy.chunks(), lx, lz, hx, hz)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Sub-zone extends outside claim chunks");
                }

                // 2. Ensure name uniqueness within claim
                for (SubZoneSnapshot existing : policy.sortedSubZones()) {
                    // Uniqueness ignores case, so "Farm" and "farm" cannot both exist in one
                    // claim.
                    if (existing.name().equalsIgnoreCase(cleanName)) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Duplicate sub-zone name");
                    }
                }

                // 3. Build Subzone snapshot
                long setMask = preset != null ? preset.getFlagsSetMask() : 0L;
                long clearMask = preset != null ? preset.getFlagsClearMask() : 0L;
                Map<String, Integer> overrides = preset != null ? preset.toRoleOverrides() : Map.of();
                // Every new zone gets a random id and a fixed priority of 10.
                SubZoneSnapshot zone = new SubZoneSnapshot(UUID.randomUUID(), claimId, cleanName,
                        lx, ly, lz, hx, hy, hz, setMask, clearMask, 10, overrides);

                try {
                    repository.insertSubZone(zone);
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                java.util.List<SubZoneSnapshot> nextZones = new java.util.ArrayList<>(policy.sortedSubZones());
                nextZones.add(zone);

                ClaimPolicySnapshot updated = policy.withRolesAndMembers(policy.roles(), policy.memberRoles(), nextZones);
                updatePolicyRef(claimId, updated);
                // The audit location is the zone's low corner.
                recordAudit(claimId, actorId, "SUBZONE_CHANGE", "Created sub-zone " + cleanName + (preset != null ? " [" + preset.name() + "]" : ""), lx, ly, lz);
                notifyUpdated(updated);
                // The new zone's id is returned as the result message so callers can refer to it
                // later.
                return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView(), zone.id().toString());
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> deleteSubZone(UUID actorId, UUID claimId, UUID subZoneId) {
        if (actorId == null || claimId == null || subZoneId == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }
                if (!hasManageCapability(actorId, policy)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                // The zone is looked up among this claim's zones only. A zone id belonging to
                // another claim is reported as not found.
                SubZoneSnapshot found = policy.sortedSubZones().stream().filter(z -> z.id().equals(subZoneId)).findFirst().orElse(null);
                if (found == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Sub-zone not found");
                }

                try {
                    repository.deleteSubZone(subZoneId);
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                // Keeps every zone except the deleted one, in the same order.
                java.util.List<SubZoneSnapshot> nextZones = policy.sortedSubZones().stream()
                        .filter(z -> !z.id().equals(subZoneId))
                        .toList();
                ClaimPolicySnapshot updated = policy.withRolesAndMembers(policy.roles(), policy.memberRoles(), nextZones);
                updatePolicyRef(claimId, updated);
                recordAudit(claimId, actorId, "SUBZONE_CHANGE", "Deleted sub-zone " + found.name(), found.minX(), found.minY(), found.minZ());
                notifyUpdated(updated);
                return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> applySubZonePreset(
            UUID actorId, UUID claimId, UUID subZoneId, vn.ixsalin.crossclaim.api.SubZonePreset preset) {
        if (actorId == null || claimId == null || subZoneId == null || preset == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }
                if (!hasManageCapability(actorId, policy)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                SubZoneSnapshot found = policy.sortedSubZones().stream().filter(z -> z.id().equals(subZoneId)).findFirst().orElse(null);
                if (found == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Sub-zone not found");
                }

                // The preset's flag masks and role overrides replace the zone's completely.
                // Bounds, name and priority are kept.
                SubZoneSnapshot updatedZone = new SubZoneSnapshot(found.id(), found.claimId(), found.name(),
                        found.minX(), found.minY(), found.minZ(), found.maxX(), found.maxY(), found.maxZ(),
                        preset.getFlagsSetMask(), preset.getFlagsClearMask(), found.priority(),
                        preset.toRoleOverrides());

                try {
                    repository.replaceSubZoneOverrides(updatedZone);
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                java.util.List<SubZoneSnapshot> nextZones = new java.util.ArrayList<>(policy.sortedSubZones().size());
                // The updated zone takes the old one's position in the list.
                for (SubZoneSnapshot z : policy.sortedSubZones()) {
                    nextZones.add(z.id().equals(subZoneId) ? updatedZone : z);
                }

                ClaimPolicySnapshot updated = policy.withRolesAndMembers(policy.roles(), policy.memberRoles(), nextZones);
                updatePolicyRef(claimId, updated);
                recordAudit(claimId, actorId, "SUBZONE_CHANGE", "Applied preset " + preset.name() + " to " + found.name(), found.minX(), found.minY(), found.minZ());
                notifyUpdated(updated);
                return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> renameClaim(UUID actorId, UUID claimId, String newName) {
        // The name is validated (trim included) before the async step, and the trimmed form is
        // what gets stored.
        if (actorId == null || claimId == null || !isValidClaimName(newName)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        String trimmed = newName.trim();
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            // The owner is read first to take the owner lock. That lock makes the duplicate-name
            // check consistent with createClaim and transferOwnership, which also name claims
            // under it.
            ClaimPolicySnapshot peek = spatialIndex.getPolicy(claimId);
            if (peek == null) {
                return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
            }
            java.util.concurrent.locks.ReentrantLock pLock = playerLock(peek.ownerId());
            pLock.lock();
            try {
                java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
                cLock.lock();
                try {
                    ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                    if (policy == null) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                    }
                    if (!hasManageCapability(actorId, policy)) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                    }

                    // Check duplicate names among the owner's indexed claims
                    for (ClaimPolicySnapshot owned : spatialIndex.getOwnedClaims(policy.ownerId())) {
                        // The claim itself is skipped, so a change of case such as "Home" to
                        // "HOME" is allowed.
                        if (!owned.claimId().equals(claimId) && owned.name().equalsIgnoreCase(trimmed)) {
                            return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Duplicate claim name");
                        }
                    }

                    try {
                        repository.updateName(claimId, trimmed);
                    } catch (SQLException ex) {
                        return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                    }

                    ClaimPolicySnapshot updated = policy.withName(trimmed);
                    updatePolicyRef(claimId, updated);
                    recordAudit(claimId, actorId, "CLAIM_RENAME", policy.name() + " -> " + trimmed, 0, 0, 0);
                    notifyUpdated(updated);
                    return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
                } finally {
                    cLock.unlock();
                }
            } finally {
                pLock.unlock();
            }
        }, dbExecutor);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> setClaimSpawn(
            UUID actorId, UUID claimId, ClaimSpawn spawn) {
        if (actorId == null || claimId == null || spawn == null) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }
                if (!hasManageCapability(actorId, policy)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                }

                // Verify spawn belongs to claim chunk
                ChunkKey spawnChunk = new ChunkKey((int) Math.floor(spawn.x()) >> 4, (int) Math.floor(spawn.z()) >> 4);
                if (!policy.chunks().contains(spawnChunk)) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT, "Spawn must be inside claim chunks");
                }

                try {
                    repository.updateSpawn(claimId, spawn);
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                ClaimPolicySnapshot updated = policy.withSpawn(spawn);
                updatePolicyRef(claimId, updated);
                recordAudit(claimId, actorId, "CLAIM_SPAWN", "Set claim home", (int) Math.floor(spawn.x()), (int) Math.floor(spawn.y()), (int) Math.floor(spawn.z()));
                notifyUpdated(updated);
                return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> transferOwnership(
            UUID actorId, UUID claimId, UUID newOwnerId) {
        // An actor handing the claim to themselves is refused before any work.
        if (actorId == null || claimId == null || newOwnerId == null || actorId.equals(newOwnerId)) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }

        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            ClaimPolicySnapshot peek = spatialIndex.getPolicy(claimId);
            if (peek == null) {
                return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
            }
            UUID oldOwnerId = peek.ownerId();
            // Also catches an admin trying to transfer a claim to the player who already owns it.
            if (oldOwnerId.equals(newOwnerId)) {
                return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT);
            }

            // Deadlock prevention: lock player locks in deterministic UUID natural order!
            UUID first = oldOwnerId.compareTo(newOwnerId) <= 0 ? oldOwnerId : newOwnerId;
            // Example: if A→B and B→A transfers run at the same time, both lock whichever UUID
            // sorts first, so neither can hold one lock while waiting for the other.
            UUID second = first.equals(oldOwnerId) ? newOwnerId : oldOwnerId;

            java.util.concurrent.locks.ReentrantLock firstLock = playerLock(first);
            java.util.concurrent.locks.ReentrantLock secondLock = playerLock(second);

            firstLock.lock();
            try {
                secondLock.lock();
                try {
                    // The claim lock is taken only after both player locks, keeping the
                    // player-then-claim order.
                    java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
                    cLock.lock();
                    try {
                        ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                        if (policy == null) {
                            return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                        }
                        // Only the current owner or an admin with bypass may transfer. A co-owner
                        // cannot.
                        if (!policy.ownerId().equals(actorId) && !hasAdminBypass(actorId)) {
                            return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_OWNER_OR_NO_PERMISSION);
                        }

                        // Verify quota of newOwner under both player locks!
                        java.util.List<ClaimPolicySnapshot> targetOwned = spatialIndex.getOwnedClaims(newOwnerId);
                        // The new owner's claim count and chunk quota are checked while both
                        // owners' locks are held, so neither can change mid-check.
                        if (targetOwned.size() >= config.getMaxClaimsPerPlayer()) {
                            return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.MAX_CLAIMS_REACHED);
                        }
                        int targetUsed = spatialIndex.getTotalChunksForOwner(newOwnerId);
                        // The whole claim counts against the new owner. Example: the new owner
                        // uses 10 of 20 chunks and the claim has 12, so 22 > 20 is refused.
                        if (targetUsed + policy.chunks().size() > resolveChunkLimit(newOwnerId)) {
                            return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.CHUNK_LIMIT_REACHED);
                        }

                        // The name is deduplicated against the new owner's claims, since names
                        // must be unique per owner.
                        String uniqueName = deduplicateOwnerClaimName(targetOwned, policy.name());
                        long now = clock.getAsLong();
                        try {
                            // The previous owner is kept on the claim as CO_OWNER. A rename is
                            // written only if deduplication changed the name.
                            repository.transferOwner(claimId, policy.ownerId(), newOwnerId, "CO_OWNER", now);
                            if (!uniqueName.equals(policy.name())) {
                                repository.updateName(claimId, uniqueName);
                            }
                        } catch (SQLException ex) {
                            return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                        }

                        // The in-memory members match the stored change: the new owner leaves the
                        // member map and the old owner joins it as CO_OWNER.
                        java.util.Map<UUID, String> nextMembers = new java.util.HashMap<>(policy.memberRoles());
                        nextMembers.remove(newOwnerId);
                        nextMembers.put(policy.ownerId(), "CO_OWNER");

                        ClaimPolicySnapshot updated = policy.withOwner(newOwnerId, nextMembers);
                        if (!uniqueName.equals(updated.name())) {
                            updated = updated.withName(uniqueName);
                        }

                        updatePolicyRef(claimId, updated);
                        // Moves the claim in the owner index so getOwnedClaims and chunk totals
                        // count it for the new owner.
                        spatialIndex.updateOwnerIndex(claimId, policy.ownerId(), newOwnerId);
                        recordAudit(claimId, actorId, "CLAIM_TRANSFER", nameCache.getName(policy.ownerId()) + " -> " + nameCache.getName(newOwnerId), 0, 0, 0);
                        notifyUpdated(updated);

                        return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
                    } finally {
                        cLock.unlock();
                    }
                } finally {
                    secondLock.unlock();
                }
            } finally {
                firstLock.unlock();
            }
        }, dbExecutor);
    }

    public java.util.concurrent.CompletableFuture<vn.ixsalin.crossclaim.api.ClaimResult> depositUpkeepPoints(
            UUID actorId, UUID claimId, long deltaMinor) {
        // Only positive deposits are accepted. The actor is not checked, and a null actor is
        // audited as "System".
        if (claimId == null || deltaMinor <= 0) {
            return java.util.concurrent.CompletableFuture.completedFuture(
                    vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.INVALID_ARGUMENT));
        }
        return java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(claimId);
            cLock.lock();
            try {
                ClaimPolicySnapshot policy = spatialIndex.getPolicy(claimId);
                if (policy == null) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.NOT_CLAIMED);
                }

                // Saturates at Long.MAX_VALUE instead of wrapping around to a negative balance.
                long newBalance = safeAdd(policy.upkeepBalance(), deltaMinor);
                Long graceUntil = policy.graceUntil();
                String graceReason = policy.graceReason();
                long nextBillingAt = policy.nextBillingAt();

                // If in PAYMENT grace and now pays off completely, lift grace!
                long cycleCost = calculateCycleCost(policy.chunks().size());
                // Example: in PAYMENT grace with a balance of 20, a deposit of 50 gives 70. With a
                // cycle cost of 60, the balance becomes 10, grace is lifted and the next billing
                // is one cycle from now. A smaller deposit only raises the balance and the claim
                // stays in grace. Other grace reasons are never lifted here.
                if ("PAYMENT".equals(graceReason) && newBalance >= cycleCost) {
                    newBalance -= cycleCost; // deduct cost
                    graceUntil = null;
                    graceReason = null;
                    nextBillingAt = clock.getAsLong() + config.getCycleDays() * 86_400_000L;
                }

                try {
                    repository.updateUpkeepState(claimId, newBalance, nextBillingAt, graceUntil, graceReason);
                } catch (SQLException ex) {
                    return vn.ixsalin.crossclaim.api.ClaimResult.failure(vn.ixsalin.crossclaim.api.ClaimResult.Status.STORAGE_ERROR, ex.getMessage());
                }

                ClaimPolicySnapshot updated = policy.withUpkeepState(newBalance, policy.lastActiveAt(), graceUntil, graceReason, nextBillingAt);
                updatePolicyRef(claimId, updated);
                recordAudit(claimId, actorId, "UPKEEP_DEPOSIT", "Deposited " + deltaMinor + " upkeep units", 0, 0, 0);
                notifyUpdated(updated);

                return vn.ixsalin.crossclaim.api.ClaimResult.success(updated.toView());
            } finally {
                cLock.unlock();
            }
        }, dbExecutor);
    }

    /**
     * Runs on the calling thread and throws storage errors instead of returning a result. It
     * applies none of createClaim's world, spawn, name or quota checks.
     */
    public boolean importMigratedClaim(ClaimPolicySnapshot policy, long claimedAt) throws SQLException {
        java.util.concurrent.locks.ReentrantLock pLock = playerLock(policy.ownerId());
        pLock.lock();
        try {
            java.util.concurrent.locks.ReentrantLock cLock = claimLock(policy.claimId());
            cLock.lock();
            try {
                // Immediate overlap safety checks against in-memory spatial index prior to Database write
                for (ChunkKey key : policy.chunks()) {
                    if (spatialIndex.getChunk(policy.worldId(), key.x(), key.z()) != null) {
                        return false;
                    }
                }

                // Database write-through of claim and chunks
                repository.insertClaimWithInitialChunks(policy, claimedAt);

                // Index runtime sync
                java.util.concurrent.atomic.AtomicReference<ClaimPolicySnapshot> ref = spatialIndex.registerClaimPolicy(policy);
                // Unlike hydration, one snapshot object is shared by all of the imported claim's
                // chunks. All of them point to the same policy reference.
                ClaimChunkSnapshot chunkSnap = new ClaimChunkSnapshot(policy.claimId(), ref);
                for (ChunkKey key : policy.chunks()) {
                    spatialIndex.tryInsertChunk(policy.worldId(), key.x(), key.z(), chunkSnap);
                }
                notifyUpdated(policy);
                return true;
            } finally {
                cLock.unlock();
            }
        } finally {
            pLock.unlock();
        }
    }

    public long calculateCycleCost(int chunkCount) {
        // Example: with 4 free chunks and a cost of 25 per chunk, 10 chunks cost 6 × 25 = 150.
        // Three chunks cost 0, because negative counts are clamped to zero.
        int billable = Math.max(0, chunkCount - config.getFreeStarterChunks());
        return billable * config.getCostPerChunkMinor();
    }

    // --- Helper Methods ---

    public java.util.concurrent.locks.ReentrantLock playerLock(java.util.UUID playerId) {
        // One fair reentrant lock per id, created on first use and kept in the map afterwards.
        // Fairness grants waiting threads the lock roughly in arrival order. Reentrancy lets a
        // thread already holding the lock take it again.
        return playerLocks.computeIfAbsent(playerId, k -> new java.util.concurrent.locks.ReentrantLock(true));
    }

    public java.util.concurrent.locks.ReentrantLock claimLock(java.util.UUID claimId) {
        return claimLocks.computeIfAbsent(claimId, k -> new java.util.concurrent.locks.ReentrantLock(true));
    }

    /**
     * Setting the existing reference updates every chunk snapshot of the claim at once.
     * Registering is the fallback when the index holds no reference for this id.
     */
    private void updatePolicyRef(UUID claimId, ClaimPolicySnapshot updated) {
        java.util.concurrent.atomic.AtomicReference<ClaimPolicySnapshot> ref = spatialIndex.getPolicyRef(claimId);
        if (ref != null) {
            ref.set(updated);
        } else {
            spatialIndex.registerClaimPolicy(updated);
        }
    }

    private void recordAudit(UUID claimId, @Nullable UUID actorId, String action, String detail, int x, int y, int z) {
        if (auditLogService != null) {
            // A null actor marks a system action such as a forced unclaim.
            String actorName = actorId == null ? "System" : nameCache.getName(actorId);
            auditLogService.record(claimId, actorId, actorName, action, detail, x, y, z);
        }
    }

    public void notifyUpdated(ClaimPolicySnapshot policy) {
        if (policy == null) return;
        // Each listener runs inside its own try block, so one failing listener neither stops the
        // others nor fails the mutation that called it.
        for (HookSyncListener listener : hookListeners) {
            try {
                listener.onClaimUpdated(policy);
            } catch (Throwable ignored) {}
        }
    }

    public void notifyDeleted(ClaimPolicySnapshot policy) {
        if (policy == null) return;
        for (HookSyncListener listener : hookListeners) {
            try {
                listener.onClaimDeleted(policy);
            } catch (Throwable ignored) {}
        }
    }

    public Set<UUID> findManageableAdjacentClaimIds(UUID actorId, UUID worldId, int chunkX, int chunkZ) {
        Set<UUID> result = new java.util.LinkedHashSet<>();
        // Checks only the four edge neighbours; diagonal chunks do not count as adjacent.
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] off : offsets) {
            ClaimChunkSnapshot neighbor = spatialIndex.getChunk(worldId, chunkX + off[0], chunkZ + off[1]);
            if (neighbor != null) {
                ClaimPolicySnapshot p = neighbor.policy();
                if (p != null && canManageTerritory(actorId, p)) {
                    // The set removes duplicates, so two neighbouring chunks of the same claim
                    // give one id. Example: neighbours east and north both in claim A give {A}.
                    result.add(p.claimId());
                }
            }
        }
        return result;
    }

    private boolean isAdjacentToClaim(UUID worldId, int chunkX, int chunkZ, UUID claimId) {
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] off : offsets) {
            ClaimChunkSnapshot neighbor = spatialIndex.getChunk(worldId, chunkX + off[0], chunkZ + off[1]);
            // Tests membership in one given claim with no permission check, unlike
            // findManageableAdjacentClaimIds.
            if (neighbor != null && neighbor.claimId().equals(claimId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConnected(Set<ChunkKey> chunks) {
        // Zero or one chunk is treated as connected.
        if (chunks.size() <= 1) return true;
        ChunkKey start = chunks.iterator().next();
        Set<ChunkKey> visited = new HashSet<>(chunks.size());
        java.util.Deque<ChunkKey> queue = new java.util.ArrayDeque<>();
        visited.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            ChunkKey cur = queue.poll();
            ChunkKey[] neighbors = {cur.offset(1, 0), cur.offset(-1, 0), cur.offset(0, 1), cur.offset(0, -1)};
            for (ChunkKey next : neighbors) {
                // Breadth-first search over edge neighbours. visited.add returns false for chunks
                // already seen, so each chunk is queued at most once.
                if (chunks.contains(next) && visited.add(next)) {
                    queue.add(next);
                }
            }
        }
        // Example: {(0,0),(1,0),(3,0)} starting from (0,0) reaches 2 of 3 chunks, so the set is
        // not connected.
        return visited.size() == chunks.size();
    }

    public static boolean isBoxContainedInChunks(Set<ChunkKey> chunks, int minX, int minZ, int maxX, int maxZ) {
        // The arithmetic shift rounds down, so block -1 is in chunk -1 and block -17 is in chunk
        // -2. Callers must pass min ≤ max; swapped bounds make the loops empty and return true.
        int minCx = minX >> 4;
        int maxCx = maxX >> 4;
        int minCz = minZ >> 4;
        int maxCz = maxZ >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (!chunks.contains(new ChunkKey(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean canManageTerritory(UUID actorId, ClaimPolicySnapshot policy) {
        if (actorId == null || policy == null) {
            return false;
        }
        if (actorId.equals(policy.ownerId()) || hasAdminBypass(actorId)) {
            return true;
        }
        // Apart from the owner and admin bypass, only the exact role id "CO_OWNER" grants
        // territory rights. Custom roles never do.
        return "CO_OWNER".equals(policy.memberRoles().get(actorId));
    }

    public boolean hasManageCapability(UUID actorId, ClaimPolicySnapshot policy) {
        if (actorId == null || policy == null) {
            return false;
        }
        if (actorId.equals(policy.ownerId()) || hasAdminBypass(actorId)) {
            return true;
        }
        // Apart from the owner and admin bypass, the answer comes from the MANAGE capability of
        // the actor's role on this claim. This is looser than canManageTerritory.
        RoleSnapshot role = policy.roleFor(actorId);
        return role.hasCapability(Capability.MANAGE);
    }

    public static boolean isValidClaimName(@Nullable String name) {
        // Trims before matching, so callers that store the name must trim it too.
        return name != null && CLAIM_NAME_PATTERN.matcher(name.trim()).matches();
    }

    private String defaultClaimName(UUID ownerId) {
        // Example: player name "Builder_7" gives "Builder_7's Claim". Characters outside the
        // allowed set are stripped, a blank result becomes "Claim", and anything over 48
        // characters is cut and trimmed.
        String base = nameCache.getName(ownerId) + "'s Claim";
        base = base.replaceAll("[^a-zA-Z0-9 _'-]", "");
        if (base.isBlank()) {
            base = "Claim";
        }
        return base.length() > 48 ? base.substring(0, 48).trim() : base;
    }

    private String sanitizeOrDefaultName(UUID ownerId, @Nullable String raw) {
        // Blank input falls back to the generated default; otherwise only outer whitespace is
        // removed.
        if (raw == null || raw.isBlank()) {
            return defaultClaimName(ownerId);
        }
        return raw.trim();
    }

    /**
     * Names are compared ignoring case. The base is returned unchanged if it is free; otherwise
     * suffixes " 2" to " 99" are tried in order.
     */
    private static String deduplicateOwnerClaimName(java.util.List<ClaimPolicySnapshot> owned, String base) {
        java.util.Set<String> lower = new HashSet<>();
        for (ClaimPolicySnapshot p : owned) {
            lower.add(p.name().toLowerCase(java.util.Locale.ROOT));
        }
        if (!lower.contains(base.toLowerCase(java.util.Locale.ROOT))) {
            return base;
        }
        for (int i = 2; i <= 99; i++) {
            String suffix = " " + i;
            // Long names are shortened to make room for the suffix. Example: a 47-character base
            // plus " 2" would be 49, so the base is cut to 46 characters, trimmed, and " 2" is
            // appended.
            String candidate = base.length() + suffix.length() > 48
                    ? base.substring(0, 48 - suffix.length()).trim() + suffix
                    : base + suffix;
            if (!lower.contains(candidate.toLowerCase(java.util.Locale.ROOT))) {
                return candidate;
            }
        }
        // Once all 98 suffixes are taken, the first 8 characters of a random UUID serve as the
        // name.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static long safeAdd(long a, long b) {
        try {
            // Any overflow returns Long.MAX_VALUE. With the positive deltas from
            // depositUpkeepPoints, only upward overflow can happen.
            return Math.addExact(a, b);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }
}
