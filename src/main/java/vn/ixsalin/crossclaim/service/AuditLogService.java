/*
 * Keeps each claim's audit trail. record only appends to an in-memory buffer, so callers on region
 * or executor threads never wait for the database. The buffer is written to the repository in one
 * batch every audit.flush-interval-seconds, or early once it holds audit.memory-buffer-size
 * entries, and at shutdown through flushNow. After a flush the claims it touched are pruned to
 * audit.max-rows-per-claim rows and audit.retention-days of age; the whole table is pruned once
 * when the periodic flush starts. getRecentEntries merges the still-buffered entries with the
 * stored rows, so a change shows in the audit screen right after it happens and after a restart.
 */
package vn.ixsalin.crossclaim.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.model.AuditEntry;
import vn.ixsalin.crossclaim.storage.ClaimRepository;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;

public final class AuditLogService {
    private static final long DAY_MS = 86_400_000L;

    private final ClaimRepository repository;
    private final ConfigManager config;
    private final Logger logger;

    /** Entries not yet written, oldest first; guarded by itself. */
    private final List<AuditEntry> pending = new ArrayList<>();
    /**
     * Held for a whole flush and for each read, so a read never sees an entry both in the buffer
     * and in the database.
     */
    private final Object flushLock = new Object();
    private final AtomicBoolean earlyFlushQueued = new AtomicBoolean();
    @Nullable
    private volatile FoliaScheduler scheduler;

    public AuditLogService(ClaimRepository repository, ConfigManager config, Logger logger) {
        this.repository = repository;
        this.config = config;
        this.logger = logger;
    }

    /**
     * Buffers one entry stamped with the current time. A null actor marks a system or environment
     * action. A full buffer queues an early async flush once the periodic flush has started.
     */
    public void record(UUID claimId, @Nullable UUID actorId, String actorName, String action, String detail,
                       int x, int y, int z) {
        if (claimId == null) return;
        AuditEntry entry = new AuditEntry(claimId, actorId, actorName, action, detail, x, y, z,
                System.currentTimeMillis());
        int size;
        synchronized (pending) {
            pending.add(entry);
            size = pending.size();
        }
        FoliaScheduler s = scheduler;
        if (s != null && size >= config.getAuditMemoryBufferSize() && earlyFlushQueued.compareAndSet(false, true)) {
            s.runAsync(this::flushNow);
        }
    }

    /**
     * Returns the claim's entries newest first: buffered ones, then stored rows, at most
     * audit.max-rows-per-claim in all. A failed read logs a warning and returns only the buffered
     * entries.
     */
    public List<AuditEntry> getRecentEntries(UUID claimId) {
        int limit = config.getAuditMaxRowsPerClaim();
        List<AuditEntry> result = new ArrayList<>();
        synchronized (flushLock) {
            synchronized (pending) {
                for (int i = pending.size() - 1; i >= 0; i--) {
                    if (pending.get(i).claimId().equals(claimId)) result.add(pending.get(i));
                }
            }
            if (result.size() < limit) {
                try {
                    result.addAll(repository.loadRecentAudit(claimId, limit - result.size()));
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Failed to load audit log for claim " + claimId, ex);
                }
            }
        }
        return result.size() > limit ? new ArrayList<>(result.subList(0, limit)) : result;
    }

    /**
     * Drops the buffered entries of a deleted claim; its stored rows go with the claim row through
     * the foreign key's cascade.
     */
    public void removeClaim(UUID claimId) {
        synchronized (pending) {
            pending.removeIf(e -> e.claimId().equals(claimId));
        }
    }

    /**
     * Prunes the whole table once off the main thread, then flushes the buffer every
     * audit.flush-interval-seconds on the async scheduler.
     */
    public void startPeriodicFlush(FoliaScheduler scheduler) {
        this.scheduler = scheduler;
        scheduler.runAsync(() -> {
            try {
                repository.pruneAuditLog(config.getAuditMaxRowsPerClaim(), cutoff());
            } catch (SQLException ex) {
                logger.log(Level.WARNING, "Failed to prune audit log", ex);
            }
        });
        long periodMs = config.getAuditFlushIntervalSeconds() * 1000L;
        scheduler.runAsyncAtFixedRate(this::flushNow, periodMs, periodMs);
    }

    /**
     * Writes every buffered entry in one batch on the calling thread, then prunes the claims it
     * touched. If the batch fails it is logged and dropped, so one bad entry cannot block later
     * flushes.
     */
    public void flushNow() {
        earlyFlushQueued.set(false);
        synchronized (flushLock) {
            List<AuditEntry> batch;
            synchronized (pending) {
                if (pending.isEmpty()) return;
                batch = new ArrayList<>(pending);
            }
            try {
                repository.insertAuditBatch(batch);
            } catch (SQLException ex) {
                logger.log(Level.WARNING, "Failed to write " + batch.size() + " audit entries", ex);
            }
            // Removed by identity: entries recorded or dropped by removeClaim during the write
            // leave the written ones still recognisable.
            Set<AuditEntry> written = Collections.newSetFromMap(new IdentityHashMap<>());
            written.addAll(batch);
            synchronized (pending) {
                pending.removeIf(written::contains);
            }
            Set<UUID> touched = new HashSet<>();
            for (AuditEntry e : batch) touched.add(e.claimId());
            long cutoff = cutoff();
            for (UUID claimId : touched) {
                try {
                    repository.pruneAuditLogForClaim(claimId, config.getAuditMaxRowsPerClaim(), cutoff);
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Failed to prune audit log for claim " + claimId, ex);
                }
            }
        }
    }

    private long cutoff() {
        return System.currentTimeMillis() - config.getAuditRetentionDays() * DAY_MS;
    }
}
