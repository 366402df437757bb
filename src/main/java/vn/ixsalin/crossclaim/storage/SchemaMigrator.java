/*
 * Brings a database connection up to the current CrossClaim schema. migrate first creates the
 * cc_schema_migrations tracking table, then looks up CURRENT_VERSION in it. If that version is
 * absent, it runs applyV1 and only then records the version. applyV1 creates the claim, chunk,
 * role, member, subzone, override and audit tables together with their indexes. SQLite and MySQL
 * differ only in the audit log's auto-increment key and in how duplicate indexes are avoided.
 */
package vn.ixsalin.crossclaim.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SchemaMigrator {

    /**
     * Schema version that migrate checks for and records; applyV1 is the only migration step, so
     * this is 1.
     */
    public static final int CURRENT_VERSION = 1;

    private SchemaMigrator() {}

    /**
     * Safe to call on every startup. The tracking table uses IF NOT EXISTS, and the version check
     * makes a later call return early. The version row is written only after applyV1 returns, so
     * if applyV1 throws partway, nothing is recorded. The next call then re-runs applyV1, which
     * tolerates tables and indexes that already exist.
     */
    public static void migrate(Connection conn, DatabaseType type) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute(
                    "CREATE TABLE IF NOT EXISTS cc_schema_migrations (\n"
                            + "    version     INT          NOT NULL PRIMARY KEY,\n"
                            + "    description VARCHAR(128) NOT NULL,\n"
                            + "    applied_at  BIGINT       NOT NULL\n"
                            + ")\n");
        }

        // The check reads only CURRENT_VERSION; rows for any other version number do not affect
        // this decision.
        if (isVersionApplied(conn, CURRENT_VERSION)) {
            return;
        }

        applyV1(conn, type);
        recordVersion(conn, CURRENT_VERSION, "Initial CrossClaim V1 schema", System.currentTimeMillis());
    }

    /**
     * Needs cc_schema_migrations to exist, which migrate guarantees by creating it first. Returns
     * true as soon as one matching row is found.
     */
    private static boolean isVersionApplied(Connection conn, int version) throws SQLException {
        try (PreparedStatement ps =
                        conn.prepareStatement(
                                "SELECT 1 FROM cc_schema_migrations WHERE version = ?")) {
            ps.setInt(1, version);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Inserts one row per applied version. The version column is the primary key, so recording the
     * same version twice fails with an SQLException instead of adding a duplicate.
     */
    private static void recordVersion(
            Connection conn, int version, String description, long appliedAt)
            throws SQLException {
        try (PreparedStatement ps =
                conn.prepareStatement(
                        "INSERT INTO cc_schema_migrations (version, description, applied_at) "
                                + "VALUES (?, ?, ?)")) {
            ps.setInt(1, version);
            ps.setString(2, description);
            ps.setLong(3, appliedAt);
            ps.executeUpdate();
        }
    }

    /**
     * Tables are created parent-first: cc_claims, then tables referencing it; cc_roles before
     * cc_members; cc_subzones before cc_subzone_role_overrides. This way each foreign key names a
     * table that already exists. Every CREATE TABLE uses IF NOT EXISTS and every index goes
     * through createIndexSafe, so re-running after a partial failure succeeds. All statements
     * share one Statement, which is closed at the end.
     */
    private static void applyV1(Connection conn, DatabaseType type) throws SQLException {
        try (Statement st = conn.createStatement()) {
            // Claims are keyed by a 36-character id; the chunk, role, member, subzone and audit
            // tables point back to it with ON DELETE CASCADE. The spawn columns are nullable as a
            // group of five, and grace_until and grace_reason are nullable too.
            st.execute(
                    "CREATE TABLE IF NOT EXISTS cc_claims (\n"
                            + "    id              CHAR(36)     NOT NULL PRIMARY KEY,\n"
                            + "    world_id        CHAR(36)     NOT NULL,\n"
                            + "    owner_id        CHAR(36)     NOT NULL,\n"
                            + "    name            VARCHAR(48)  NOT NULL,\n"
                            + "    flags_mask      BIGINT       NOT NULL DEFAULT 48,\n"
                            + "    spawn_x         DOUBLE       NULL,\n"
                            + "    spawn_y         DOUBLE       NULL,\n"
                            + "    spawn_z         DOUBLE       NULL,\n"
                            + "    spawn_yaw       FLOAT        NULL,\n"
                            + "    spawn_pitch     FLOAT        NULL,\n"
                            + "    upkeep_balance  BIGINT       NOT NULL DEFAULT 0,\n"
                            + "    last_active_at  BIGINT       NOT NULL,\n"
                            + "    next_billing_at BIGINT       NOT NULL,\n"
                            + "    grace_until     BIGINT       NULL,\n"
                            + "    grace_reason    VARCHAR(16)  NULL,\n"
                            + "    created_at      BIGINT       NOT NULL\n"
                            + ")\n");
            // Indexes on owner, grace deadline and next billing time support lookups filtered or
            // ordered by those columns.
            createIndexSafe(st, type, "CREATE INDEX idx_cc_claims_owner ON cc_claims (owner_id)");
            createIndexSafe(st, type, "CREATE INDEX idx_cc_claims_grace ON cc_claims (grace_until)");
            createIndexSafe(
                    st, type, "CREATE INDEX idx_cc_claims_billing ON cc_claims (next_billing_at)");

            // The composite primary key (world_id, chunk_x, chunk_z) allows at most one claim row
            // per chunk position in a world.
            st.execute(
                    "CREATE TABLE IF NOT EXISTS cc_chunks (\n"
                            + "    world_id   CHAR(36) NOT NULL,\n"
                            + "    chunk_x    INT      NOT NULL,\n"
                            + "    chunk_z    INT      NOT NULL,\n"
                            + "    claim_id   CHAR(36) NOT NULL,\n"
                            + "    claimed_at BIGINT   NOT NULL,\n"
                            + "    PRIMARY KEY (world_id, chunk_x, chunk_z),\n"
                            + "    FOREIGN KEY (claim_id) REFERENCES cc_claims(id) ON DELETE CASCADE\n"
                            + ")\n");
            createIndexSafe(st, type, "CREATE INDEX idx_cc_chunks_claim ON cc_chunks (claim_id)");

            st.execute(
                    "CREATE TABLE IF NOT EXISTS cc_roles (\n"
                            + "    claim_id     CHAR(36)    NOT NULL,\n"
                            + "    role_id      VARCHAR(24) NOT NULL,\n"
                            + "    display_name VARCHAR(32) NOT NULL,\n"
                            + "    priority     INT         NOT NULL,\n"
                            + "    caps_mask    INT         NOT NULL,\n"
                            + "    PRIMARY KEY (claim_id, role_id),\n"
                            + "    FOREIGN KEY (claim_id) REFERENCES cc_claims(id) ON DELETE CASCADE\n"
                            + ")\n");

            // The second foreign key requires a member's role_id to name a role defined for the
            // same claim in cc_roles.
            st.execute(
                    "CREATE TABLE IF NOT EXISTS cc_members (\n"
                            + "    claim_id  CHAR(36)    NOT NULL,\n"
                            + "    player_id CHAR(36)    NOT NULL,\n"
                            + "    role_id   VARCHAR(24) NOT NULL,\n"
                            + "    added_at  BIGINT      NOT NULL,\n"
                            + "    PRIMARY KEY (claim_id, player_id),\n"
                            + "    FOREIGN KEY (claim_id) REFERENCES cc_claims(id) ON DELETE CASCADE,\n"
                            + "    FOREIGN KEY (claim_id, role_id) REFERENCES cc_roles(claim_id, role_id)\n"
                            + ")\n");
            createIndexSafe(st, type, "CREATE INDEX idx_cc_members_player ON cc_members (player_id)");

            // Subzones store an inclusive-looking min/max box as six INT columns. They also carry
            // separate set and clear flag masks, both defaulting to 0, and a priority that
            // defaults to 10.
            st.execute(
                    "CREATE TABLE IF NOT EXISTS cc_subzones (\n"
                            + "    id               CHAR(36)    NOT NULL PRIMARY KEY,\n"
                            + "    claim_id         CHAR(36)    NOT NULL,\n"
                            + "    name             VARCHAR(48) NOT NULL,\n"
                            + "    min_x            INT         NOT NULL,\n"
                            + "    min_y            INT         NOT NULL,\n"
                            + "    min_z            INT         NOT NULL,\n"
                            + "    max_x            INT         NOT NULL,\n"
                            + "    max_y            INT         NOT NULL,\n"
                            + "    max_z            INT         NOT NULL,\n"
                            + "    flags_set_mask   BIGINT      NOT NULL DEFAULT 0,\n"
                            + "    flags_clear_mask BIGINT      NOT NULL DEFAULT 0,\n"
                            + "    priority         INT         NOT NULL DEFAULT 10,\n"
                            + "    FOREIGN KEY (claim_id) REFERENCES cc_claims(id) ON DELETE CASCADE\n"
                            + ")\n");
            createIndexSafe(st, type, "CREATE INDEX idx_cc_subzones_claim ON cc_subzones (claim_id)");

            // Override rows cascade from their subzone, not directly from the claim; deleting a
            // claim removes them through the cascade from cc_subzones.
            st.execute(
                    "CREATE TABLE IF NOT EXISTS cc_subzone_role_overrides (\n"
                            + "    subzone_id CHAR(36)    NOT NULL,\n"
                            + "    role_id    VARCHAR(24) NOT NULL,\n"
                            + "    caps_mask  INT         NOT NULL,\n"
                            + "    PRIMARY KEY (subzone_id, role_id),\n"
                            + "    FOREIGN KEY (subzone_id) REFERENCES cc_subzones(id) ON DELETE CASCADE\n"
                            + ")\n");

            String auditDdl;
            // SQLite auto-increments only an INTEGER PRIMARY KEY declared with AUTOINCREMENT.
            // MySQL uses a BIGINT column with AUTO_INCREMENT. Apart from that key, the two DDL
            // strings match.
            if (type == DatabaseType.SQLITE) {
                auditDdl =
                        "CREATE TABLE IF NOT EXISTS cc_audit_log (\n"
                                + "    id         INTEGER      PRIMARY KEY AUTOINCREMENT,\n"
                                + "    claim_id   CHAR(36)     NOT NULL,\n"
                                + "    actor_id   CHAR(36)     NULL,\n"
                                + "    actor_name VARCHAR(32)  NOT NULL,\n"
                                + "    action     VARCHAR(32)  NOT NULL,\n"
                                + "    detail     VARCHAR(160) NOT NULL,\n"
                                + "    x          INT          NOT NULL,\n"
                                + "    y          INT          NOT NULL,\n"
                                + "    z          INT          NOT NULL,\n"
                                + "    created_at BIGINT       NOT NULL,\n"
                                + "    FOREIGN KEY (claim_id) REFERENCES cc_claims(id) ON DELETE CASCADE\n"
                                + ")\n";
            } else {
                auditDdl =
                        "CREATE TABLE IF NOT EXISTS cc_audit_log (\n"
                                + "    id         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,\n"
                                + "    claim_id   CHAR(36)     NOT NULL,\n"
                                + "    actor_id   CHAR(36)     NULL,\n"
                                + "    actor_name VARCHAR(32)  NOT NULL,\n"
                                + "    action     VARCHAR(32)  NOT NULL,\n"
                                + "    detail     VARCHAR(160) NOT NULL,\n"
                                + "    x          INT          NOT NULL,\n"
                                + "    y          INT          NOT NULL,\n"
                                + "    z          INT          NOT NULL,\n"
                                + "    created_at BIGINT       NOT NULL,\n"
                                + "    FOREIGN KEY (claim_id) REFERENCES cc_claims(id) ON DELETE CASCADE\n"
                                + ")\n";
            }
            st.execute(auditDdl);
            // The (claim_id, created_at DESC) index keeps each claim's audit entries grouped and
            // ordered newest first.
            createIndexSafe(st, type, "CREATE INDEX idx_cc_audit_claim_time ON cc_audit_log (claim_id, created_at DESC)");
        }
    }

    /**
     * Runs a CREATE INDEX statement so that an existing index is not an error. Every caller passes
     * SQL starting with exactly "CREATE INDEX ".
     */
    private static void createIndexSafe(Statement st, DatabaseType type, String sql)
            throws SQLException {
        if (type == DatabaseType.SQLITE) {
            // The anchored regex rewrites only the leading keyword. For example, "CREATE INDEX
            // idx_cc_chunks_claim ON cc_chunks (claim_id)" becomes "CREATE INDEX IF NOT EXISTS
            // idx_cc_chunks_claim ON cc_chunks (claim_id)".
            st.execute(sql.replaceFirst("^CREATE INDEX ", "CREATE INDEX IF NOT EXISTS "));
            return;
        }
        // For MySQL the plain statement is run. A re-run is tolerated only through the error-code
        // check below, not through a guard in the SQL.
        try {
            st.execute(sql);
        } catch (SQLException ex) {
            // 1061: index already exists
            if (ex.getErrorCode() == 1061) {
                return;
            }
            // Any other failure, such as a missing table or bad syntax, is rethrown and aborts
            // migrate before the version is recorded.
            throw ex;
        }
    }
}
