/*
 * Stores claim state in SQL tables and rebuilds all of it at startup. loadAllClaims reads chunks,
 * roles, members, sub-zone role overrides and sub-zones into maps keyed by claim or sub-zone id.
 * It then walks the claim rows and builds one ClaimPolicySnapshot per claim from those maps. Each
 * write method runs its statements on the connection that db.inWriteTransaction passes to its
 * callback. Upserts choose SQLite's ON CONFLICT form or the ON DUPLICATE KEY form from
 * db.getType(). Audit entries are written in batches, cut to column lengths, and pruned first by
 * age and then by a per-claim row cap. Every UUID is stored and read back as its string form.
 */
package vn.ixsalin.crossclaim.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import vn.ixsalin.crossclaim.model.AuditEntry;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.ClaimSpawn;
import vn.ixsalin.crossclaim.model.RoleSnapshot;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.spatial.ChunkKey;

/**
 * Toàn bộ lệnh SQL: upsert (ON CONFLICT / ON DUPLICATE KEY) cho roles và members, replace overrides.
 */
public final class ClaimRepository {
    /**
     * Source of connections for read callbacks (inRead) and write callbacks (inWriteTransaction),
     * and of the SQL dialect (getType) that the upsert methods branch on.
     */
    private final DatabaseManager db;

    public ClaimRepository(DatabaseManager db) {
        this.db = db;
    }

    // ========================================================================
    // LOAD
    // ========================================================================

    public List<ClaimPolicySnapshot> loadAllClaims() throws SQLException {
        // Loads the child tables first and claims last, so the final pass can attach each claim's
        // parts by id. Overrides must load before sub-zones because each SubZoneSnapshot is built
        // with its override map. A child row whose claim_id has no cc_claims row is gathered but
        // never returned, because only claim rows produce results.
        return db.inRead(conn -> {
            // 1. Nạp Chunks
            Map<UUID, Set<ChunkKey>> chunksByClaim = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT world_id, chunk_x, chunk_z, claim_id FROM cc_chunks");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A claim_id that is not a valid UUID string makes UUID.fromString throw
                    // IllegalArgumentException, which aborts the whole load.
                    UUID claimId = UUID.fromString(rs.getString("claim_id"));
                    // The ChunkKey keeps only x and z. world_id is selected but not used here;
                    // each claim's world is taken from its own cc_claims row in step 6.
                    chunksByClaim.computeIfAbsent(claimId, k -> new HashSet<>())
                            .add(new ChunkKey(rs.getInt("chunk_x"), rs.getInt("chunk_z")));
                }
            }

            // 2. Nạp Roles
            Map<UUID, Map<String, RoleSnapshot>> rolesByClaim = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT claim_id, role_id, display_name, priority, caps_mask FROM cc_roles");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID claimId = UUID.fromString(rs.getString("claim_id"));
                    RoleSnapshot role = new RoleSnapshot(
                            rs.getString("role_id"),
                            rs.getString("display_name"),
                            rs.getInt("priority"),
                            rs.getInt("caps_mask"));
                    // LinkedHashMap keeps roles in the order the rows arrive. If a role_id repeats
                    // within a claim, the later row replaces the earlier one.
                    rolesByClaim.computeIfAbsent(claimId, k -> new LinkedHashMap<>()).put(role.roleId(), role);
                }
            }

            // 3. Nạp Members
            Map<UUID, Map<UUID, String>> membersByClaim = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT claim_id, player_id, role_id FROM cc_members");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID claimId = UUID.fromString(rs.getString("claim_id"));
                    UUID playerId = UUID.fromString(rs.getString("player_id"));
                    String roleId = rs.getString("role_id");
                    // Each player maps to one role id per claim. If a player appears twice for the
                    // same claim, the last row read wins.
                    membersByClaim.computeIfAbsent(claimId, k -> new HashMap<>()).put(playerId, roleId);
                }
            }

            // 4. Nạp SubZone Overrides
            Map<UUID, Map<String, Integer>> overridesBySubZone = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT subzone_id, role_id, caps_mask FROM cc_subzone_role_overrides");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID subzoneId = UUID.fromString(rs.getString("subzone_id"));
                    // The map is keyed by sub-zone id, and each entry maps a role id to the caps
                    // mask that role gets inside that sub-zone.
                    overridesBySubZone.computeIfAbsent(subzoneId, k -> new LinkedHashMap<>())
                            .put(rs.getString("role_id"), rs.getInt("caps_mask"));
                }
            }

            // 5. Nạp SubZones
            Map<UUID, List<SubZoneSnapshot>> subZonesByClaim = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT id, claim_id, name, min_x, min_y, min_z, max_x, max_y, max_z, " +
                    "flags_set_mask, flags_clear_mask, priority FROM cc_subzones");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID id = UUID.fromString(rs.getString("id"));
                    UUID claimId = UUID.fromString(rs.getString("claim_id"));
                    // A sub-zone with no override rows gets the immutable empty Map.of() rather
                    // than null.
                    SubZoneSnapshot zone = new SubZoneSnapshot(
                            id, claimId, rs.getString("name"),
                            rs.getInt("min_x"), rs.getInt("min_y"), rs.getInt("min_z"),
                            rs.getInt("max_x"), rs.getInt("max_y"), rs.getInt("max_z"),
                            rs.getLong("flags_set_mask"), rs.getLong("flags_clear_mask"),
                            rs.getInt("priority"),
                            overridesBySubZone.getOrDefault(id, Map.of()));
                    // Sub-zones are listed per claim in result-set order; no sorting is done here.
                    subZonesByClaim.computeIfAbsent(claimId, k -> new ArrayList<>()).add(zone);
                }
            }

            // 6. Nạp Claims
            List<ClaimPolicySnapshot> result = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT id, world_id, owner_id, name, flags_mask, " +
                    "spawn_x, spawn_y, spawn_z, spawn_yaw, spawn_pitch, " +
                    "upkeep_balance, last_active_at, next_billing_at, grace_until, grace_reason, created_at " +
                    "FROM cc_claims");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID claimId = UUID.fromString(rs.getString("id"));

                    // Whether a spawn exists depends on spawn_x alone. getObject is used because
                    // getDouble returns 0.0 for SQL NULL, so a spawn really at x = 0.0 could not
                    // be told apart from no spawn.
                    ClaimSpawn spawn = null;
                    if (rs.getObject("spawn_x") != null) {
                        spawn = new ClaimSpawn(
                                rs.getDouble("spawn_x"), rs.getDouble("spawn_y"), rs.getDouble("spawn_z"),
                                rs.getFloat("spawn_yaw"), rs.getFloat("spawn_pitch"));
                    }

                    // getLong returns 0 when the column is NULL, so wasNull is checked right after
                    // the read. A NULL grace_until becomes null, while a stored 0 stays 0L.
                    long graceRaw = rs.getLong("grace_until");
                    Long graceUntil = rs.wasNull() ? null : graceRaw;
                    String graceReason = rs.getString("grace_reason");

                    Map<String, RoleSnapshot> roles = rolesByClaim.get(claimId);
                    // A claim with no role rows falls back to RoleSnapshot.defaultRoles(), so it
                    // never reaches ClaimPolicySnapshot.create with an empty role map.
                    if (roles == null || roles.isEmpty()) {
                        roles = RoleSnapshot.defaultRoles();
                    }

                    // Claims with no chunks, members or sub-zones get immutable empty collections
                    // from getOrDefault instead of null.
                    result.add(ClaimPolicySnapshot.create(
                            claimId,
                            UUID.fromString(rs.getString("world_id")),
                            UUID.fromString(rs.getString("owner_id")),
                            rs.getString("name"),
                            rs.getLong("flags_mask"),
                            chunksByClaim.getOrDefault(claimId, Set.of()),
                            spawn,
                            rs.getLong("upkeep_balance"),
                            rs.getLong("last_active_at"),
                            graceUntil,
                            graceReason,
                            rs.getLong("next_billing_at"),
                            rs.getLong("created_at"),
                            roles,
                            membersByClaim.getOrDefault(claimId, Map.of()),
                            subZonesByClaim.getOrDefault(claimId, List.of())));
                }
            }
            return result;
        });
    }

    // ========================================================================
    // CLAIMS & CHUNKS
    // ========================================================================

    public void insertClaimWithInitialChunks(ClaimPolicySnapshot policy, long claimedAt) throws SQLException {
        // Inserts the claim row first, then roles, members, chunks and sub-zones, all on one
        // connection inside one inWriteTransaction call. The child rows refer to the new claim
        // through claim_id. claimedAt is used both as each member's added_at and as each chunk's
        // claimed_at. Any SQLException propagates out to the caller.
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO cc_claims (id, world_id, owner_id, name, flags_mask, " +
                    "spawn_x, spawn_y, spawn_z, spawn_yaw, spawn_pitch, " +
                    "upkeep_balance, last_active_at, next_billing_at, grace_until, grace_reason, created_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, policy.claimId().toString());
                ps.setString(2, policy.worldId().toString());
                ps.setString(3, policy.ownerId().toString());
                ps.setString(4, policy.name());
                ps.setLong(5, policy.flagsMask());
                // Without a spawn, all five spawn columns are written as NULL. loadAllClaims reads
                // that back as no spawn because it tests spawn_x.
                if (policy.spawn() != null) {
                    ps.setDouble(6, policy.spawn().x());
                    ps.setDouble(7, policy.spawn().y());
                    ps.setDouble(8, policy.spawn().z());
                    ps.setFloat(9, policy.spawn().yaw());
                    ps.setFloat(10, policy.spawn().pitch());
                } else {
                    ps.setNull(6, Types.DOUBLE);
                    ps.setNull(7, Types.DOUBLE);
                    ps.setNull(8, Types.DOUBLE);
                    ps.setNull(9, Types.FLOAT);
                    ps.setNull(10, Types.FLOAT);
                }
                ps.setLong(11, policy.upkeepBalance());
                ps.setLong(12, policy.lastActiveAt());
                ps.setLong(13, policy.nextBillingAt());
                // A null graceUntil is stored as SQL NULL. loadAllClaims turns it back into null
                // through wasNull rather than into 0.
                if (policy.graceUntil() != null) {
                    ps.setLong(14, policy.graceUntil());
                } else {
                    ps.setNull(14, Types.BIGINT);
                }
                if (policy.graceReason() != null) {
                    ps.setString(15, policy.graceReason());
                } else {
                    ps.setNull(15, Types.VARCHAR);
                }
                ps.setLong(16, policy.createdAt());
                ps.executeUpdate();
            }

            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO cc_roles (claim_id, role_id, display_name, priority, caps_mask) " +
                    "VALUES (?, ?, ?, ?, ?)")) {
                // Every role in the policy's role map goes into a single batch of plain INSERTs,
                // with no upsert clause.
                for (RoleSnapshot role : policy.roles().values()) {
                    ps.setString(1, policy.claimId().toString());
                    ps.setString(2, role.roleId());
                    ps.setString(3, role.displayName());
                    ps.setInt(4, role.priority());
                    ps.setInt(5, role.capsMask());
                    ps.addBatch();
                }
                ps.executeBatch();
            }

            // The member batch is skipped when the policy has no members.
            if (!policy.memberRoles().isEmpty()) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO cc_members (claim_id, player_id, role_id, added_at) VALUES (?, ?, ?, ?)")) {
                    for (Map.Entry<UUID, String> entry : policy.memberRoles().entrySet()) {
                        ps.setString(1, policy.claimId().toString());
                        ps.setString(2, entry.getKey().toString());
                        ps.setString(3, entry.getValue());
                        ps.setLong(4, claimedAt);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }

            // The chunk batch is skipped when there are no chunks. Every chunk takes the claim's
            // world id.
            if (!policy.chunks().isEmpty()) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO cc_chunks (world_id, chunk_x, chunk_z, claim_id, claimed_at) " +
                        "VALUES (?, ?, ?, ?, ?)")) {
                    for (ChunkKey key : policy.chunks()) {
                        ps.setString(1, policy.worldId().toString());
                        ps.setInt(2, key.x());
                        ps.setInt(3, key.z());
                        ps.setString(4, policy.claimId().toString());
                        ps.setLong(5, claimedAt);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }

            // Sub-zones are inserted in sortedSubZones() order. Each one goes on the same
            // connection and carries its role overrides.
            for (SubZoneSnapshot subZone : policy.sortedSubZones()) {
                insertSubZoneInternal(conn, subZone);
            }
        });
    }

    /**
     * Adds one chunk row with a plain INSERT and no upsert clause, in its own write transaction.
     */
    public void insertChunk(UUID worldId, int chunkX, int chunkZ, UUID claimId, long claimedAt) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO cc_chunks (world_id, chunk_x, chunk_z, claim_id, claimed_at) " +
                    "VALUES (?, ?, ?, ?, ?)")) {
                ps.setString(1, worldId.toString());
                ps.setInt(2, chunkX);
                ps.setInt(3, chunkZ);
                ps.setString(4, claimId.toString());
                ps.setLong(5, claimedAt);
                ps.executeUpdate();
            }
        });
    }

    /**
     * First deletes the listed sub-zones. Then it deletes either the whole claim row (deleteClaim
     * true) or only the chunk row at the given world and coordinates. claimId is read only in the
     * deleteClaim branch.
     */
    public void deleteChunk(UUID worldId, int chunkX, int chunkZ, List<UUID> subZonesToDelete, boolean deleteClaim, UUID claimId) throws SQLException {
        db.inWriteTransaction(conn -> {
            // A null or empty sub-zone list skips the sub-zone delete entirely.
            if (subZonesToDelete != null && !subZonesToDelete.isEmpty()) {
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_subzones WHERE id = ?")) {
                    for (UUID zoneId : subZonesToDelete) {
                        ps.setString(1, zoneId.toString());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
            if (deleteClaim) {
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_claims WHERE id = ?")) {
                    ps.setString(1, claimId.toString());
                    ps.executeUpdate();
                }
            } else {
                // The chunk is matched by world and coordinates only, not by claim_id.
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_chunks WHERE world_id = ? AND chunk_x = ? AND chunk_z = ?")) {
                    ps.setString(1, worldId.toString());
                    ps.setInt(2, chunkX);
                    ps.setInt(3, chunkZ);
                    ps.executeUpdate();
                }
            }
        });
    }

    /**
     * Deletes only the cc_claims row. No other table is touched by this method.
     */
    public void deleteClaim(UUID claimId) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_claims WHERE id = ?")) {
                ps.setString(1, claimId.toString());
                ps.executeUpdate();
            }
        });
    }

    // ========================================================================
    // ROLES & MEMBERS
    // ========================================================================

    public void upsertRole(UUID claimId, RoleSnapshot role) throws SQLException {
        // Inserts the role, or overwrites display_name, priority and caps_mask when (claim_id,
        // role_id) already exists. SQLite reads the new values from excluded.*; the other dialect
        // reads them from VALUES(col).
        db.inWriteTransaction(conn -> {
            String sql = db.getType() == DatabaseType.SQLITE
                    ? "INSERT INTO cc_roles (claim_id, role_id, display_name, priority, caps_mask) " +
                      "VALUES (?, ?, ?, ?, ?) ON CONFLICT(claim_id, role_id) DO UPDATE SET " +
                      "display_name=excluded.display_name, priority=excluded.priority, caps_mask=excluded.caps_mask"
                    : "INSERT INTO cc_roles (claim_id, role_id, display_name, priority, caps_mask) " +
                      "VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE " +
                      "display_name=VALUES(display_name), priority=VALUES(priority), caps_mask=VALUES(caps_mask)";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, claimId.toString());
                ps.setString(2, role.roleId());
                ps.setString(3, role.displayName());
                ps.setInt(4, role.priority());
                ps.setInt(5, role.capsMask());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Works in three steps: members holding the role are moved to role id "MEMBER", then that
     * role's sub-zone overrides are removed, and finally the role row is deleted. Reassigning
     * members first means no member row is left pointing at a role row that is gone.
     */
    public void deleteRoleAndCleanupOverrides(UUID claimId, String roleId) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE cc_members SET role_id = ? WHERE claim_id = ? AND role_id = ?")) {
                ps.setString(1, "MEMBER");
                ps.setString(2, claimId.toString());
                ps.setString(3, roleId);
                ps.executeUpdate();
            }
            // The subquery limits the delete to sub-zones of this claim, so an override for the
            // same role id in another claim is kept.
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM cc_subzone_role_overrides WHERE role_id = ? AND subzone_id IN " +
                    "(SELECT id FROM cc_subzones WHERE claim_id = ?)")) {
                ps.setString(1, roleId);
                ps.setString(2, claimId.toString());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_roles WHERE claim_id = ? AND role_id = ?")) {
                ps.setString(1, claimId.toString());
                ps.setString(2, roleId);
                ps.executeUpdate();
            }
        });
    }

    /**
     * On a conflict over (claim_id, player_id), only role_id changes and the first added_at stays.
     * For example, a player added at 1000 and re-upserted at 5000 with a new role keeps added_at
     * 1000.
     */
    public void upsertMember(UUID claimId, UUID playerId, String roleId, long addedAt) throws SQLException {
        db.inWriteTransaction(conn -> {
            String sql = db.getType() == DatabaseType.SQLITE
                    ? "INSERT INTO cc_members (claim_id, player_id, role_id, added_at) " +
                      "VALUES (?, ?, ?, ?) ON CONFLICT(claim_id, player_id) DO UPDATE SET role_id=excluded.role_id"
                    : "INSERT INTO cc_members (claim_id, player_id, role_id, added_at) " +
                      "VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE role_id=VALUES(role_id)";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, claimId.toString());
                ps.setString(2, playerId.toString());
                ps.setString(3, roleId);
                ps.setLong(4, addedAt);
                ps.executeUpdate();
            }
        });
    }

    /**
     * Removes one membership row. A player who is not a member gives no error; nothing is deleted.
     */
    public void deleteMember(UUID claimId, UUID playerId) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_members WHERE claim_id = ? AND player_id = ?")) {
                ps.setString(1, claimId.toString());
                ps.setString(2, playerId.toString());
                ps.executeUpdate();
            }
        });
    }

    // ========================================================================
    // CLAIM UPDATES (Flags, Name, Spawn, Owner)
    // ========================================================================

    public void updateFlags(UUID claimId, long flagsMask) throws SQLException {
        // Updates one claim's flag bitmask. An unknown claim id updates zero rows, and the count
        // from executeUpdate is not checked.
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE cc_claims SET flags_mask = ? WHERE id = ?")) {
                ps.setLong(1, flagsMask);
                ps.setString(2, claimId.toString());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Renames the claim row. As with the other single-column updates, an unknown id changes
     * nothing.
     */
    public void updateName(UUID claimId, String name) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE cc_claims SET name = ? WHERE id = ?")) {
                ps.setString(1, name);
                ps.setString(2, claimId.toString());
                ps.executeUpdate();
            }
        });
    }

    /**
     * A null spawn clears all five spawn columns, which loadAllClaims then reads back as no spawn.
     */
    public void updateSpawn(UUID claimId, ClaimSpawn spawn) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE cc_claims SET spawn_x = ?, spawn_y = ?, spawn_z = ?, spawn_yaw = ?, spawn_pitch = ? WHERE id = ?")) {
                if (spawn != null) {
                    ps.setDouble(1, spawn.x());
                    ps.setDouble(2, spawn.y());
                    ps.setDouble(3, spawn.z());
                    ps.setFloat(4, spawn.yaw());
                    ps.setFloat(5, spawn.pitch());
                } else {
                    ps.setNull(1, Types.DOUBLE);
                    ps.setNull(2, Types.DOUBLE);
                    ps.setNull(3, Types.DOUBLE);
                    ps.setNull(4, Types.FLOAT);
                    ps.setNull(5, Types.FLOAT);
                }
                ps.setString(6, claimId.toString());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Sets the new owner, then deletes the new owner's membership row, so that player is not also
     * listed as a member. When oldOwnerNewRole is non-null, the old owner is upserted as a member
     * with that role and added_at = now. An existing row keeps its added_at and only has its role
     * changed. When it is null, the old owner is given no membership row.
     */
    public void transferOwner(UUID claimId, UUID oldOwnerId, UUID newOwnerId, String oldOwnerNewRole, long now) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE cc_claims SET owner_id = ? WHERE id = ?")) {
                ps.setString(1, newOwnerId.toString());
                ps.setString(2, claimId.toString());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_members WHERE claim_id = ? AND player_id = ?")) {
                ps.setString(1, claimId.toString());
                ps.setString(2, newOwnerId.toString());
                ps.executeUpdate();
            }
            if (oldOwnerNewRole != null) {
                String sql = db.getType() == DatabaseType.SQLITE
                        ? "INSERT INTO cc_members (claim_id, player_id, role_id, added_at) " +
                          "VALUES (?, ?, ?, ?) ON CONFLICT(claim_id, player_id) DO UPDATE SET role_id=excluded.role_id"
                        : "INSERT INTO cc_members (claim_id, player_id, role_id, added_at) " +
                          "VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE role_id=VALUES(role_id)";
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, claimId.toString());
                    ps.setString(2, oldOwnerId.toString());
                    ps.setString(3, oldOwnerNewRole);
                    ps.setLong(4, now);
                    ps.executeUpdate();
                }
            }
        });
    }

    // ========================================================================
    // SUB-ZONES
    // ========================================================================

    public void insertSubZone(SubZoneSnapshot zone) throws SQLException {
        // Wraps the shared sub-zone insert, with its overrides, in a write transaction of its own.
        db.inWriteTransaction(conn -> insertSubZoneInternal(conn, zone));
    }

    /**
     * Rewrites the sub-zone's set and clear flag masks and replaces its whole override set. Name,
     * bounds and priority stay as they are. Deleting before inserting means a role missing from
     * zone.roleOverrides() loses its stored override.
     */
    public void replaceSubZoneOverrides(SubZoneSnapshot zone) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE cc_subzones SET flags_set_mask = ?, flags_clear_mask = ? WHERE id = ?")) {
                ps.setLong(1, zone.flagsSetMask());
                ps.setLong(2, zone.flagsClearMask());
                ps.setString(3, zone.id().toString());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_subzone_role_overrides WHERE subzone_id = ?")) {
                ps.setString(1, zone.id().toString());
                ps.executeUpdate();
            }
            // When the zone has no overrides, the delete above leaves it with none stored.
            if (!zone.roleOverrides().isEmpty()) {
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO cc_subzone_role_overrides (subzone_id, role_id, caps_mask) VALUES (?, ?, ?)")) {
                    for (Map.Entry<String, Integer> entry : zone.roleOverrides().entrySet()) {
                        ps.setString(1, zone.id().toString());
                        ps.setString(2, entry.getKey());
                        ps.setInt(3, entry.getValue());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        });
    }

    /**
     * Deletes only the cc_subzones row for this id.
     */
    public void deleteSubZone(UUID subZoneId) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_subzones WHERE id = ?")) {
                ps.setString(1, subZoneId.toString());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Takes the caller's connection so its inserts run inside the caller's transaction. Both
     * public insert paths use it. It writes the sub-zone row first and its overrides second.
     */
    private void insertSubZoneInternal(Connection conn, SubZoneSnapshot zone) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO cc_subzones (id, claim_id, name, min_x, min_y, min_z, max_x, max_y, max_z, " +
                "flags_set_mask, flags_clear_mask, priority) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, zone.id().toString());
            ps.setString(2, zone.claimId().toString());
            ps.setString(3, zone.name());
            ps.setInt(4, zone.minX());
            ps.setInt(5, zone.minY());
            ps.setInt(6, zone.minZ());
            ps.setInt(7, zone.maxX());
            ps.setInt(8, zone.maxY());
            ps.setInt(9, zone.maxZ());
            ps.setLong(10, zone.flagsSetMask());
            ps.setLong(11, zone.flagsClearMask());
            ps.setInt(12, zone.priority());
            ps.executeUpdate();
        }
        // The override batch is skipped when the zone has no role overrides.
        if (!zone.roleOverrides().isEmpty()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO cc_subzone_role_overrides (subzone_id, role_id, caps_mask) VALUES (?, ?, ?)")) {
                for (Map.Entry<String, Integer> entry : zone.roleOverrides().entrySet()) {
                    ps.setString(1, zone.id().toString());
                    ps.setString(2, entry.getKey());
                    ps.setInt(3, entry.getValue());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        }
    }

    // ========================================================================
    // UPKEEP, AUDIT & BATCHING
    // ========================================================================

    public void updateUpkeepState(UUID claimId, long upkeepBalance, long nextBillingAt, Long graceUntil, String graceReason) throws SQLException {
        // Writes balance, next billing time and the grace fields together. A null graceUntil or
        // graceReason clears that column to NULL.
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE cc_claims SET upkeep_balance = ?, next_billing_at = ?, grace_until = ?, grace_reason = ? WHERE id = ?")) {
                ps.setLong(1, upkeepBalance);
                ps.setLong(2, nextBillingAt);
                if (graceUntil != null) {
                    ps.setLong(3, graceUntil);
                } else {
                    ps.setNull(3, Types.BIGINT);
                }
                if (graceReason != null) {
                    ps.setString(4, graceReason);
                } else {
                    ps.setNull(4, Types.VARCHAR);
                }
                ps.setString(5, claimId.toString());
                ps.executeUpdate();
            }
        });
    }

    public void updateLastActiveBatch(Map<UUID, Long> lastActiveMap) throws SQLException {
        // A null or empty map returns before any transaction is opened.
        if (lastActiveMap == null || lastActiveMap.isEmpty()) {
            return;
        }
        db.inWriteTransaction(conn -> {
            // One batched UPDATE per entry, where the map key is the claim id and the value is the
            // last-active time.
            try (PreparedStatement ps = conn.prepareStatement("UPDATE cc_claims SET last_active_at = ? WHERE id = ?")) {
                for (Map.Entry<UUID, Long> entry : lastActiveMap.entrySet()) {
                    ps.setLong(1, entry.getValue());
                    ps.setString(2, entry.getKey().toString());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    /**
     * Deletes the given chunks and then resets the claim's upkeep. It sets the new balance and
     * next billing time and clears grace_until and grace_reason to NULL, all on one connection.
     */
    public void trimChunksAndRecover(UUID claimId, UUID worldId, List<ChunkKey> chunksToRemove, long newBalance, long nextBillingAt) throws SQLException {
        db.inWriteTransaction(conn -> {
            // Chunks are matched by worldId and coordinates, not by claim_id.
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_chunks WHERE world_id = ? AND chunk_x = ? AND chunk_z = ?")) {
                for (ChunkKey key : chunksToRemove) {
                    ps.setString(1, worldId.toString());
                    ps.setInt(2, key.x());
                    ps.setInt(3, key.z());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE cc_claims SET upkeep_balance = ?, next_billing_at = ?, grace_until = NULL, grace_reason = NULL WHERE id = ?")) {
                ps.setLong(1, newBalance);
                ps.setLong(2, nextBillingAt);
                ps.setString(3, claimId.toString());
                ps.executeUpdate();
            }
        });
    }

    /**
     * Returns each chunk of the claim mapped to its claimed_at time. A claim with no chunk rows
     * yields an empty, mutable HashMap.
     */
    public Map<ChunkKey, Long> getChunkClaimTimestamps(UUID claimId) throws SQLException {
        return db.inRead(conn -> {
            Map<ChunkKey, Long> map = new HashMap<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT chunk_x, chunk_z, claimed_at FROM cc_chunks WHERE claim_id = ?")) {
                ps.setString(1, claimId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        map.put(new ChunkKey(rs.getInt("chunk_x"), rs.getInt("chunk_z")), rs.getLong("claimed_at"));
                    }
                }
            }
            return map;
        });
    }

    public void insertAuditBatch(List<AuditEntry> entries) throws SQLException {
        // A null or empty list returns before any transaction is opened.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO cc_audit_log (claim_id, actor_id, actor_name, action, detail, x, y, z, created_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (AuditEntry e : entries) {
                    ps.setString(1, e.claimId().toString());
                    // A null actor is stored as SQL NULL, which loadRecentAudit turns back into a
                    // null actorId.
                    if (e.actorId() != null) {
                        ps.setString(2, e.actorId().toString());
                    } else {
                        ps.setNull(2, Types.CHAR);
                    }
                    // truncate turns null into "" and cuts text at 32 characters for the actor
                    // name and action, and at 160 for the detail.
                    ps.setString(3, truncate(e.actorName(), 32));
                    ps.setString(4, truncate(e.action(), 32));
                    ps.setString(5, truncate(e.detail(), 160));
                    ps.setInt(6, e.x());
                    ps.setInt(7, e.y());
                    ps.setInt(8, e.z());
                    ps.setLong(9, e.createdAt());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    /**
     * Returns the newest entries first, ordered by created_at descending and then by id descending
     * to break ties. No more than limit rows come back.
     */
    public List<AuditEntry> loadRecentAudit(UUID claimId, int limit) throws SQLException {
        return db.inRead(conn -> {
            List<AuditEntry> list = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT claim_id, actor_id, actor_name, action, detail, x, y, z, created_at " +
                    "FROM cc_audit_log WHERE claim_id = ? " +
                    "ORDER BY created_at DESC, id DESC LIMIT ?")) {
                ps.setString(1, claimId.toString());
                // The limit is raised to at least 1, so a limit of 0 or -5 still returns up to one
                // row.
                ps.setInt(2, Math.max(1, limit));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String actorStr = rs.getString("actor_id");
                        list.add(new AuditEntry(
                                UUID.fromString(rs.getString("claim_id")),
                                actorStr == null ? null : UUID.fromString(actorStr),
                                rs.getString("actor_name"),
                                rs.getString("action"),
                                rs.getString("detail"),
                                rs.getInt("x"),
                                rs.getInt("y"),
                                rs.getInt("z"),
                                rs.getLong("created_at")));
                    }
                }
            }
            return list;
        });
    }

    public void pruneAuditLog(int maxRowsPerClaim, long cutoffMillis) throws SQLException {
        // First deletes rows older than cutoffMillis for every claim. It then applies the
        // per-claim row cap to each claim that still has audit rows.
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_audit_log WHERE created_at < ?")) {
                ps.setLong(1, cutoffMillis);
                ps.executeUpdate();
            }
            List<UUID> claimIds = new ArrayList<>();
            // Claim ids are all read into a list, and the result set is closed before any
            // per-claim delete statement runs.
            try (PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT claim_id FROM cc_audit_log");
                    ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    claimIds.add(UUID.fromString(rs.getString("claim_id")));
                }
            }
            for (UUID claimId : claimIds) {
                pruneAuditForClaimInternal(conn, claimId, maxRowsPerClaim);
            }
        });
    }


    /**
     * Same as pruneAuditLog but limited to one claim: an age cut on that claim's rows, then the
     * row cap.
     */
    public void pruneAuditLogForClaim(UUID claimId, int maxRowsPerClaim, long cutoffMillis) throws SQLException {
        db.inWriteTransaction(conn -> {
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cc_audit_log WHERE claim_id = ? AND created_at < ?")) {
                ps.setString(1, claimId.toString());
                ps.setLong(2, cutoffMillis);
                ps.executeUpdate();
            }
            pruneAuditForClaimInternal(conn, claimId, maxRowsPerClaim);
        });
    }

    /**
     * Probes for a row just past the cap in newest-first order; only whether that row exists is
     * used. For example, with a cap of 3 and 5 rows, OFFSET 3 finds the 4th newest row, so
     * trimming goes ahead. With 3 or fewer rows nothing is found, and the method returns without
     * deleting.
     */
    private void pruneAuditForClaimInternal(Connection conn, UUID claimId, int maxRowsPerClaim) throws SQLException {
        long boundaryId = -1L;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id FROM cc_audit_log WHERE claim_id = ? " +
                "ORDER BY created_at DESC, id DESC LIMIT 1 OFFSET ?")) {
            ps.setString(1, claimId.toString());
            // The cap is raised to at least 1, so a cap of 0 still keeps the single newest row.
            ps.setInt(2, Math.max(1, maxRowsPerClaim));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    boundaryId = rs.getLong("id");
                }
            }
        }
        if (boundaryId < 0) {
            return;
        }

        // Giữ lại chính xác các dòng mới nhất; xóa phần còn lại.
        List<Long> keepIds = new ArrayList<>(maxRowsPerClaim);
        // Reads the ids of the newest rows up to the cap, in the same order as the probe. With the
        // 5-row example these are the 3 newest ids.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id FROM cc_audit_log WHERE claim_id = ? " +
                "ORDER BY created_at DESC, id DESC LIMIT ?")) {
            ps.setString(1, claimId.toString());
            ps.setInt(2, Math.max(1, maxRowsPerClaim));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    keepIds.add(rs.getLong("id"));
                }
            }
        }
        if (keepIds.isEmpty()) {
            return;
        }
        // Builds one placeholder per kept id; 3 ids give "?,?,?".
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < keepIds.size(); i++) {
            if (i > 0) placeholders.append(',');
            placeholders.append('?');
        }
        // Deletes every row of this claim whose id is not among the kept ones. In the example that
        // removes the 2 oldest rows.
        String sql = "DELETE FROM cc_audit_log WHERE claim_id = ? AND id NOT IN (" + placeholders + ")";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, claimId.toString());
            // Parameter 1 is claim_id, so kept ids are bound from index 2 onward.
            for (int i = 0; i < keepIds.size(); i++) {
                ps.setLong(2 + i, keepIds.get(i));
            }
            ps.executeUpdate();
        }
    }

    /**
     * Returns "" for null and otherwise the first maxLen chars. For example, a 40-char name with
     * maxLen 32 keeps its first 32 chars. Length is counted in Java chars, which are UTF-16 units.
     */
    private static String truncate(String s, int maxLen) {
        if (s == null) return "";
        return s.length() <= maxLen ? s : s.substring(0, maxLen);
    }
}
