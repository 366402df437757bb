/*
 * Covers what happens as players walk. Crossing a claim border fires ClaimEnterEvent and
 * ClaimLeaveEvent and shows title and action bar text. With auto-claim on, the owner's claim
 * extends into the chunk they step into.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.api.events.ClaimEnterEvent;
import vn.ixsalin.crossclaim.api.events.ClaimLeaveEvent;

class MovementTest {

    @TempDir
    Path dir;

    @Test
    void enteringAndLeavingAClaimFiresEventsAndShowsTitleAndActionBar() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.server.join("alice", false, true);
            h.run("created at chunk", "move alice 1000 64 1000", "cmd alice claim claim");
            // A concurrent list, because the handlers add to it while the test thread reads it.
            List<Event> events = new CopyOnWriteArrayList<>();
            // Registered after alice's claim exists, so only bob's crossings are recorded.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void enter(ClaimEnterEvent event) {
                    events.add(event);
                }

                @EventHandler
                public void leave(ClaimLeaveEvent event) {
                    events.add(event);
                }
            }, CrossClaim.getInstance());
            h.server.join("bob", false, false);

            String entering = h.run("Entering", "move bob 1000 64 1000");
            // The title names both the claim and its owner.
            assertTrue(entering.contains("[bob] title: alice's Claim | Owned by alice"), entering);
            // Block 0,0 lies in chunk 0,0, far from chunk 62,62, so bob leaves the claim.
            h.run("Leaving alice's Claim", "move bob 0 64 0");
            // Exactly one enter and then one leave, in that order; a repeated or missing event
            // fails the match.
            assertEquals(List.of(ClaimEnterEvent.class, ClaimLeaveEvent.class), events.stream().map(Object::getClass).toList());
        }
    }

    @Test
    void autoClaimClaimsTheChunksThePlayerWalksInto() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = h.server.join("alice", false, true);
            h.run("created at chunk", "move alice 1000 64 1000", "cmd alice claim claim");
            h.run("Auto-claim on", "cmd alice claim auto");
            // Block 1020 lies in chunk 63 (1020 >> 4 = 63), next to the claim, so the walk adds
            // chunk 63,62 and the claim counts 2 chunks.
            h.run("added to", "move alice 1020 64 1000");
            assertEquals(2, h.claims().getClaimAtChunk(alice.getWorld().getUID(), 63, 62).orElseThrow().chunkCount());
        }
    }
}
