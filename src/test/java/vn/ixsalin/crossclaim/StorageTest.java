/*
 * Checks persistence. roundTrip writes a claim with a member, a custom role, a flag, a sub-zone
 * and a spawn through ClaimService. It then restarts the harness and reads everything back from
 * the SpatialClaimIndex and the audit dialog. The SQLite test runs it here and MariaDbStorageTest
 * reuses it, while a separate test runs SchemaMigrator twice on one SQLite file.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.api.SubZonePreset;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.ClaimSpawn;
import vn.ixsalin.crossclaim.service.ClaimService;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.storage.DatabaseType;
import vn.ixsalin.crossclaim.storage.SchemaMigrator;

class StorageTest {

    @TempDir
    Path dir;

    /** Claims a chunk and sets members, a custom role, a flag, a sub-zone and a spawn; checks they and their audit entries survive a restart. */
    static void roundTrip(Harness h) throws Exception {
        Player alice = h.server.join("alice", false, true);
        // bob is only a random UUID who never joins, so his membership must be stored by UUID
        // alone.
        UUID bob = UUID.randomUUID();
        h.run("created at chunk", "move alice 1000 64 1000", "cmd alice claim claim");
        ClaimService claims = h.claims();
        UUID claimId = claims.getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().claimId();
        UUID a = alice.getUniqueId();
        // Each change is awaited before the next one starts, so all are finished before the
        // restart, and a failed result stops the test at once.
        assertTrue(h.await(claims.setMemberRole(a, claimId, bob, "MEMBER")).isSuccess());
        assertTrue(h.await(claims.saveCustomRole(a, claimId, "BUILDER", "Builder", 20, 0x01)).isSuccess());
        assertTrue(h.await(claims.setFlag(a, claimId, ClaimFlag.EXPLOSIONS, true)).isSuccess());
        // The sub-zone box spans 992..1000 on x and z and 60..80 in height, inside chunk 62,62.
        assertTrue(h.await(claims.createSubZoneBox(a, claimId, "farm", 992, 60, 992, 1000, 80, 1000, SubZonePreset.PUBLIC_FARM)).isSuccess());
        assertTrue(h.await(claims.setClaimSpawn(a, claimId, new ClaimSpawn(1000.5, 64, 1000.5, 90f, 0f))).isSuccess());

        // Every check after this line reads state loaded after the restart.
        h.restart();

        ClaimPolicySnapshot policy = h.part("spatialIndex", SpatialClaimIndex.class).getPolicy(claimId);
        assertEquals(a, policy.ownerId());
        assertEquals("MEMBER", policy.memberRoles().get(bob));
        assertEquals(20, policy.roles().get("BUILDER").priority());
        assertTrue(h.claims().getClaimAtChunk(alice.getWorld().getUID(), 62, 62).orElseThrow().hasFlag(ClaimFlag.EXPLOSIONS));
        assertEquals("farm", policy.sortedSubZones().get(0).name());
        assertEquals(new ClaimSpawn(1000.5, 64, 1000.5, 90f, 0f), policy.spawn());
        // alice joins again and stands in chunk 62,62 before asking for the claim's audit.
        h.server.join("alice", false, true);
        h.server.handle("move alice 1000 64 1000");
        // Five ticks let the audit dialog appear, and it must list CLAIM_CREATE plus one entry for
        // each kind of change made above.
        String audit = h.run("CLAIM_CREATE", "cmd alice claim audit", "tick 5", "dialog alice");
        for (String action : new String[]{"MEMBER_CHANGE", "ROLE_CHANGE", "FLAG_CHANGE", "SUBZONE_CHANGE"}) {
            assertTrue(audit.contains(action), audit);
        }
    }

    @Test
    void claimAndItsPartsSurviveARestartOnSqlite() throws Exception {
        try (Harness h = new Harness(dir)) {
            roundTrip(h);
        }
    }

    @Test
    void schemaMigrateRunsTwiceAndRecordsOneVersion() throws Exception {
        // A plain SQLite file under the temp folder with no harness, so only the migrator touches
        // it.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("twice.db"))) {
            SchemaMigrator.migrate(conn, DatabaseType.SQLITE);
            // The second run must add no row, leaving exactly one recorded version.
            SchemaMigrator.migrate(conn, DatabaseType.SQLITE);
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM cc_schema_migrations")) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        }
    }
}
