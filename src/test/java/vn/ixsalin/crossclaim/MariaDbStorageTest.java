/*
 * Runs the shared StorageTest round trip against a MariaDB server instead of SQLite, by swapping
 * the storage settings in the harness config.
 */
package vn.ixsalin.crossclaim;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the MariaDB server that .ci/run starts (database and user crossclaim); CROSSCLAIM_MYSQL=1 turns it on. */
class MariaDbStorageTest {

    @TempDir
    Path dir;

    @Test
    void claimAndItsPartsSurviveARestartOnMariaDb() throws Exception {
        // Any value of CROSSCLAIM_MYSQL enables the test, because only its presence is checked.
        // Without it the test is skipped rather than failed.
        assumeTrue(System.getenv("CROSSCLAIM_MYSQL") != null, "no MariaDB server here");
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "crossclaim", "crossclaim");
             Statement st = conn.createStatement()) {
            // Dropping and recreating the database gives every run an empty schema, so migrations
            // and the round trip start from nothing.
            st.execute("DROP DATABASE IF EXISTS crossclaim");
            st.execute("CREATE DATABASE crossclaim");
        }
        // The strings after dir come in pairs, each config text followed by its replacement:
        // SQLITE becomes MYSQL, and host, user and password point at the local server.
        try (Harness h = new Harness(dir, "type: SQLITE", "type: MYSQL", "host: localhost", "host: 127.0.0.1",
                "username: root", "username: crossclaim", "password: ''", "password: crossclaim")) {
            StorageTest.roundTrip(h);
        }
    }
}
