/*
 * Exercises the CrossClaimAPI service as another plug-in would, loaded from the server's services
 * manager or through Harness.claims. The first test walks a claim through creation, growth, trust,
 * flags, a sub-zone and unclaiming. The second checks that each rule refusal carries its own
 * Status, ending with a listener that vetoes ChunkPreClaimEvent. Every API call returns a future,
 * which h.await waits on by ticking the server until it is done.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.api.ClaimResult.Status;
import vn.ixsalin.crossclaim.api.CrossClaimAPI;
import vn.ixsalin.crossclaim.api.events.ChunkPreClaimEvent;

/** Another plug-in's calls through the CrossClaimAPI service. */
class ApiTest {

    @TempDir
    Path dir;

    @Test
    void anotherPluginClaimsTrustsAndChecksThroughTheService() throws Exception {
        try (Harness h = new Harness(dir)) {
            CrossClaimAPI api = Bukkit.getServicesManager().load(CrossClaimAPI.class);
            UUID world = h.server.getWorld("world").getUID();
            UUID owner = UUID.randomUUID();
            UUID friend = UUID.randomUUID();
            UUID claimId = h.await(api.createClaim(owner, "Outpost", world, 100, 100)).claim().claimId();
            assertTrue(h.await(api.claimChunk(owner, world, 101, 100, claimId)).isSuccess());
            // Block 1620,64,1605 lies in chunk 101,100 (1620 >> 4 = 101, 1605 >> 4 = 100), so the
            // lookup finds the claim after its second chunk was added.
            assertEquals(2, api.getClaimAt(world, 1620, 64, 1605).orElseThrow().chunkCount());
            // friend holds no role yet, so BUILD is refused until setMemberRole grants MEMBER.
            assertFalse(api.canPerform(friend, world, 101, 100, 64, Capability.BUILD));
            assertTrue(h.await(api.setMemberRole(owner, claimId, friend, "MEMBER")).isSuccess());
            assertTrue(api.canPerform(friend, world, 101, 100, 64, Capability.BUILD));
            assertTrue(h.await(api.setFlag(owner, claimId, ClaimFlag.PVP_GLOBAL, true)).claim().hasFlag(ClaimFlag.PVP_GLOBAL));
            assertTrue(h.await(api.createSubZone(owner, claimId, "shop", 100, 100, 100, 100, 60, 70, null)).isSuccess());
            assertTrue(h.await(api.unclaimChunk(owner, world, 101, 100)).isSuccess());
            assertTrue(api.getClaimAtChunk(world, 101, 100).isEmpty());
        }
    }

    @Test
    void claimRulesRefuseWithTheirStatus() throws Exception {
        try (Harness h = new Harness(dir)) {
            CrossClaimAPI api = h.claims();
            UUID world = h.server.getWorld("world").getUID();
            UUID owner = UUID.randomUUID();
            UUID other = UUID.randomUUID();
            UUID claimId = h.await(api.createClaim(owner, "Outpost", world, 100, 100)).claim().claimId();
            assertEquals(Status.ALREADY_CLAIMED, h.await(api.createClaim(other, "Mine", world, 100, 100)).status());
            // Chunk 103,100 leaves a gap at 102 beside the claim's only chunk, 100,100.
            assertEquals(Status.NOT_ADJACENT, h.await(api.claimChunk(owner, world, 103, 100, claimId)).status());
            assertEquals(Status.NOT_OWNER_OR_NO_PERMISSION, h.await(api.unclaimChunk(other, world, 100, 100)).status());
            assertEquals(Status.IN_SPAWN_PROTECTION, h.await(api.createClaim(other, "Spawn", world, 0, 0)).status());
            assertEquals(Status.INVALID_ARGUMENT, h.await(api.createClaim(other, "<bad>", world, 50, 50)).status());
            // The listener is registered only after the other checks, so those checks ran without
            // the veto.
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void veto(ChunkPreClaimEvent event) {
                    event.setCancelled(true);
                }
            }, CrossClaim.getInstance());
            // Chunk 101,100 is adjacent and free, so the listener's cancel is the only reason left
            // for the refusal.
            assertEquals(Status.CANCELLED_BY_EVENT, h.await(api.claimChunk(owner, world, 101, 100, claimId)).status());
        }
    }
}
