/*
 * Exercises the integration hooks against a live Harness server: PlaceholderAPI placeholders,
 * BlueMap and squaremap markers, claim borders sent as PacketEvents packets or as particles,
 * bStats startup and CrossLocator waypoints. Most tests first have alice claim the chunk around
 * 1000,64,1000 through claim(). They then drive commands and ticks through the harness and check
 * its printed output or the hooked library's own state.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import vn.ixsalin.crosslocator.CrossLocator;
import org.junit.jupiter.api.io.TempDir;

class HooksTest {

    @TempDir
    Path dir;

    /**
     * Joins alice and claims the chunk holding block 1000,64,1000, which is chunk 62,62 because
     * 1000 >> 4 = 62.
     */
    private static void claim(Harness h) {
        h.server.join("alice", false, true);
        h.run("created at chunk", "move alice 1000 64 1000", "cmd alice claim claim");
    }

    @Test
    void placeholdersResolveThroughPlaceholderApi() throws Exception {
        try (Harness h = new Harness(dir)) {
            claim(h);
            String out = h.run("[placeholder]", "placeholder alice %crossclaim_in_claim% %crossclaim_claim_name% %crossclaim_owner% %crossclaim_chunks_used%");
            // The four placeholders resolve, in order, to true, alice's Claim, alice and 1 chunk
            // used.
            assertTrue(out.contains("[placeholder] true alice's Claim alice 1"), out);
        }
    }

    @Test
    void claimsAreDrawnOnBlueMapAndSquaremapAndRemovedOnUnclaim() throws Exception {
        try (Harness h = new Harness(dir)) {
            claim(h);
            // Twenty ticks let the map hooks draw. The expected square runs from 992 to 1008 on
            // both axes, the outer edges of chunk 62 (62 * 16 = 992, 63 * 16 = 1008).
            String drawn = h.run("[squaremap]", "tick 20", "markers");
            assertTrue(drawn.contains("shape=[(992.0, 992.0), (1008.0, 992.0), (1008.0, 1008.0), (992.0, 1008.0)]"), drawn);
            assertTrue(drawn.contains("Point[x=1008.0, z=1008.0]"), drawn);
            h.run("deleted", "cmd alice claim unclaim");
            // After the unclaim and another 20 ticks, neither BlueMap nor squaremap may list a
            // marker.
            String after = h.run("", "tick 20", "markers");
            assertFalse(after.contains("[bluemap]") || after.contains("[squaremap]"), after);
        }
    }

    @Test
    void bordersAreSentAsPacketsWithPacketEventsAndAsParticlesWithout() throws Exception {
        try (Harness h = new Harness(dir)) {
            // Clears packets recorded earlier so the await below can only pass on border packets
            // sent for this claim.
            PacketEvents.getAPI().getPlayerManager().getSentPackets().clear();
            claim(h);
            h.await(() -> !PacketEvents.getAPI().getPlayerManager().getSentPackets().isEmpty(), "border packets");
        }
        // The second server runs in its own subfolder with the plugins property set to Vault
        // alone, and the border is then expected as DUST particles within 40 ticks.
        System.setProperty("standin.plugins", "Vault");
        try (Harness h = new Harness(dir.resolve("plain"))) {
            claim(h);
            h.run("[alice] particle: DUST", "tick 40");
        } finally {
            // System properties are shared by the whole JVM, so clearing this one in finally keeps
            // later tests from seeing it even when this run fails.
            System.clearProperty("standin.plugins");
        }
    }

    @Test
    void bStatsMetricsStartWhenAPluginIdIsSet() throws Exception {
        // The config pair swaps plugin id 0 for 12345. bStats then writes bStats/config.yml,
        // containing a serverUuid, under the test folder.
        try (Harness h = new Harness(dir, "bstats-plugin-id: 0", "bstats-plugin-id: 12345")) {
            assertTrue(Files.readString(dir.resolve("bStats/config.yml")).contains("serverUuid:"));
        }
    }

    @Test
    void claimHomesAreSyncedAsCrossLocatorWaypointsAndRemovedOnUnclaim() throws Exception {
        try (Harness h = new Harness(dir)) {
            claim(h);
            // The claim home appears as a waypoint at the block centre 1000.5, 64, 1000.5, and
            // alice gets it again after quitting and rejoining.
            h.run("[alice] waypoints: alice's Claim world 1000.5 64.0 1000.5", "quit alice", "join alice");
            // alice moves back into the claim before unclaiming, and the waypoint list must then
            // become empty.
            h.run("deleted", "move alice 1000 64 1000", "cmd alice claim unclaim");
            h.await(() -> CrossLocator.getInstance().getWaypointManager().getWaypoints().isEmpty(), "waypoint removed");
        }
    }
}
