/*
 * Tests the player command /claim through Harness. It checks that wand corners become a sub-zone's
 * exact box, that bad arguments give usage, an error or help, and that tab completion lists the
 * subcommands. It also checks that the screen subcommands open their dialogs before unclaim
 * deletes the claim. The claim helper gives each test alice with one claim at chunk 62,62.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;

class ClaimCommandTest {

    @TempDir
    Path dir;

    private static Player claim(Harness h) {
        Player alice = h.server.join("alice", false, true);
        // Standing at 1000,64,1000 puts alice in chunk 62,62, since 1000 >> 4 = 62; the tests look
        // the claim up there.
        h.run("created at chunk", "move alice 1000 64 1000", "cmd alice claim claim");
        return alice;
    }

    @Test
    void wandCornersBecomeTheSubZoneBox() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = claim(h);
            // Both corners, 995 and 1003, lie in chunk 62 (blocks 992..1007), so the box stays
            // inside alice's one chunk.
            h.run("Corner 1 set to 995, 60, 995", "cmd alice claim wand", "interact alice 995 60 995 left");
            h.run("Corner 2 set to 1003, 70, 1003", "interact alice 1003 70 1003");
            h.run("Sub-zone farm created in alice's Claim", "cmd alice claim subzone create farm");
            SubZoneSnapshot zone = h.part("spatialIndex", SpatialClaimIndex.class).getPolicy(
                    h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().claimId()).sortedSubZones().get(0);
            // The stored box must keep both corners as clicked, including the y range 60..70.
            assertEquals(java.util.List.of(995, 60, 995, 1003, 70, 1003),
                    java.util.List.of(zone.minX(), zone.minY(), zone.minZ(), zone.maxX(), zone.maxY(), zone.maxZ()));
        }
    }

    @Test
    void wrongArgumentsGetUsageErrorOrHelpAndTabListsSubcommands() throws Exception {
        try (Harness h = new Harness(dir)) {
            claim(h);
            h.run("Usage: /claim subzone create <name>", "cmd alice claim subzone create");
            h.run("Invalid name or value.", "cmd alice claim subzone create bad$name");
            h.run("CrossClaim — /claim [claim|unclaim", "cmd alice claim bogus");
            // Tab after a space lists every subcommand in this order; the prefix su narrows it to
            // subzone alone.
            assertTrue(h.run("tab:", "tab alice claim ").contains("[claim, unclaim, auto, onboard, borders, wand, subzone, deposit, radar, list, upkeep, audit]"));
            assertTrue(h.run("tab:", "tab alice claim su").contains("tab: [subzone]"));
        }
    }

    @Test
    void screenSubcommandsOpenTheirScreensAndUnclaimRemovesTheChunk() throws Exception {
        try (Harness h = new Harness(dir)) {
            Player alice = claim(h);
            h.run("dialog: Chunk Radar", "cmd alice claim radar");
            h.run("dialog: Your Claims", "cmd alice claim list");
            h.run("dialog: Upkeep & Bank", "cmd alice claim upkeep");
            h.run("dialog: Audit Log", "cmd alice claim audit");
            h.run("borders", "cmd alice claim borders");
            h.run("has been deleted", "cmd alice claim unclaim");
            assertTrue(h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).isEmpty());
        }
    }
}
