/*
 * Checks that FoliaScheduler stops tracking a delayed per-player task once it has run. It reads
 * the private trackedTasks set through reflection before scheduling and again after the run.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.util.FoliaScheduler;

class SchedulerTest {

    @TempDir
    Path dir;

    @Test
    void aDelayedPlayerTaskThatHasRunIsNoLongerHeldForShutdown() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = h.server.join("alice", false, false);
            FoliaScheduler scheduler = h.part("foliaScheduler", FoliaScheduler.class);
            Field field = FoliaScheduler.class.getDeclaredField("trackedTasks");
            field.setAccessible(true);
            // The set is read live, so before counts whatever startup already tracks, and the
            // final comparison holds whatever that number is.
            Set<?> tracked = (Set<?>) field.get(scheduler);
            int before = tracked.size();
            AtomicInteger runs = new AtomicInteger();
            // A two-tick delay; the await then polls until the counter shows exactly one run.
            scheduler.runPlayerDelayed(alice, 2L, runs::incrementAndGet);
            h.await(() -> runs.get() == 1, "the delayed task");
            // A return to the starting size means the finished task left the set instead of
            // staying there until shutdown.
            assertEquals(before, tracked.size());
        }
    }
}
