/*
 * Drives the admin command /cclaim through Harness. One test checks that stats, inspect,
 * testplatform, force-unclaim and reload answer an admin and refuse a player without permission.
 * The other imports GriefPrevention claim files written into the temporary folder, first as a dry
 * run and then for real. Each step types console or player lines and waits for the expected text,
 * so a changed message string breaks the test.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.api.ClaimView;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;

class AdminCommandTest {

    @TempDir
    Path dir;

    @Test
    void statsInspectPlatformUnclaimAndReloadAnswerAnAdminOnly() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.server.join("alice", false, true);
            // Block 1000,64,1000 lies in chunk 62,62 (1000 >> 4 = 62), the chunk the later
            // force-unclaim message names.
            h.run("created at chunk", "move alice 1000 64 1000", "cmd alice claim claim");
            h.server.join("bob", false, false);
            assertTrue(h.run("[bob] chat:", "cmd bob cclaim stats").contains("You don't have permission"));
            assertTrue(h.run("Database", "cmd alice cclaim stats").contains("Claims: 1 | Chunks: 1 | Sub-Zones: 0"));
            assertTrue(h.run("Sub-Zone", "cmd alice cclaim inspect").contains("Name: alice's Claim"));
            h.run("[alice] inventory: CrossClaim", "cmd alice cclaim testplatform fallback_gui", "cmd alice claim");
            h.run("Force-unclaimed chunk 62, 62 from alice's Claim", "cmd alice cclaim unclaim");

            // The file sits in this test's temporary data folder, so rewriting it changes only
            // this server; reload must then answer in Vietnamese.
            Path config = dir.resolve("CrossClaim/config.yml");
            Files.writeString(config, Files.readString(config).replace("language: en", "language: vi"));
            h.run("Đã tải lại cấu hình và tin nhắn (ngôn ngữ: vi)", "cmd console cclaim reload");
        }
    }

    @Test
    void griefPreventionClaimsImportAfterADryRunThatChangesNothing() throws Exception {
        UUID bob = UUID.randomUUID();
        UUID carol = UUID.randomUUID();
        Path data = Files.createDirectories(dir.resolve("GriefPreventionData/ClaimData"));
        // File 1 is bob's top-level claim with carol as builder, file 2 its subdivision, file 3 a
        // claim with an empty owner, and file 4 carol's claim overlapping claim 1.
        Files.writeString(data.resolve("1.yml"), "Lesser Boundary Corner: world;2000;0;2000\n"
                + "Greater Boundary Corner: world;2040;255;2030\nOwner: " + bob + "\nBuilders:\n- " + carol
                + "\nContainers: []\nAccessors: []\nManagers: []\nParent Claim ID: -1\n");
        Files.writeString(data.resolve("2.yml"), "Lesser Boundary Corner: world;2001;60;2001\n"
                + "Greater Boundary Corner: world;2010;80;2010\nOwner: " + bob + "\nParent Claim ID: 1\n");
        Files.writeString(data.resolve("3.yml"), "Lesser Boundary Corner: world;3000;0;3000\n"
                + "Greater Boundary Corner: world;3010;255;3010\nOwner: ''\nParent Claim ID: -1\n");
        Files.writeString(data.resolve("4.yml"), "Lesser Boundary Corner: world;2032;0;2016\n"
                + "Greater Boundary Corner: world;2060;255;2030\nOwner: " + carol + "\nParent Claim ID: -1\n");
        try (Harness h = new Harness(dir)) {
            Player alice = h.server.join("alice", false, true);
            UUID world = alice.getWorld().getUID();
            // Claim 1 spans chunks 125..127 by 125..126, six chunks. Claim 4 spans 127..128 at z
            // 126, but 127,126 already went to the older claim 1, so that is one conflict and one
            // more chunk: 2 claims, 7 chunks.
            String summary = "2 claims, 7 chunks, 1 sub-zones, 1 conflicts resolved, 1 skipped";
            h.run(summary, "cmd console cclaim migrate griefprevention --dry-run");
            // The dry run reports the same counts, but claim 1's chunk 125,125 must still be
            // unclaimed.
            assertTrue(h.claims().getClaimAtChunk(world, 125, 125).isEmpty());

            h.run(summary, "cmd console cclaim migrate griefprevention");
            ClaimView view = h.claims().getClaimAtChunk(world, 127, 126).orElseThrow();
            assertEquals(bob, view.ownerId());
            ClaimPolicySnapshot policy = h.part("spatialIndex", SpatialClaimIndex.class).getPolicy(view.claimId());
            assertEquals("MEMBER", policy.memberRoles().get(carol));
            assertEquals(1, policy.sortedSubZones().size());
            // Claim 3's corners fall in chunk 187,187 (3000 >> 4 = 187); with an empty owner it is
            // an admin claim and stays unimported.
            assertTrue(h.claims().getClaimAtChunk(world, 187, 187).isEmpty());
        }
    }
}
