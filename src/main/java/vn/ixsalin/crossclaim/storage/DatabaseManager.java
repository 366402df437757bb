/*
 * Opens the store that storage.type names and hands out connections to callbacks. SQLite uses one
 * connection to the file storage.sqlite-file in the data folder, shared by all threads under a
 * lock; MySQL uses a HikariCP pool over the MariaDB driver. open runs SchemaMigrator.migrate before
 * returning. inWriteTransaction commits when the callback returns and rolls back when it throws.
 */
package vn.ixsalin.crossclaim.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import lombok.Getter;

import org.jetbrains.annotations.Nullable;
import org.sqlite.SQLiteConfig;

import vn.ixsalin.crossclaim.util.ConfigManager;

public final class DatabaseManager {

    /** Work done on a connection that yields a value. */
    @FunctionalInterface
    public interface SqlFunction<T> {
        T apply(Connection conn) throws SQLException;
    }

    /** Work done on a connection inside a write transaction. */
    @FunctionalInterface
    public interface SqlConsumer {
        void accept(Connection conn) throws SQLException;
    }

    /** Dialect of the open store; ClaimRepository picks its upsert form from it. */
    @Getter private final DatabaseType type;
    /** MySQL pool; null for SQLite. */
    private final @Nullable HikariDataSource pool;
    /** The single SQLite connection; null for MySQL. Used only while sqliteLock is held. */
    private final @Nullable Connection sqlite;
    private final ReentrantLock sqliteLock = new ReentrantLock();

    private DatabaseManager(DatabaseType type, @Nullable HikariDataSource pool, @Nullable Connection sqlite) {
        this.type = type;
        this.pool = pool;
        this.sqlite = sqlite;
    }

    /**
     * Connects to the configured store and brings its schema up to date. A pool that cannot
     * connect is reported as an SQLException, and a failed migration closes the store again.
     */
    public static DatabaseManager open(ConfigManager config, File dataFolder) throws SQLException {
        DatabaseManager db;
        if (config.getDatabaseType() == DatabaseType.MYSQL) {
            HikariConfig hc = new HikariConfig();
            hc.setPoolName("CrossClaim");
            hc.setDriverClassName("org.mariadb.jdbc.Driver");
            hc.setJdbcUrl("jdbc:mariadb://" + config.getMysqlHost() + ":" + config.getMysqlPort() + "/"
                    + config.getMysqlDatabase() + "?sslMode=" + (config.isMysqlUseSsl() ? "trust" : "disable"));
            hc.setUsername(config.getMysqlUsername());
            hc.setPassword(config.getMysqlPassword());
            hc.setMaximumPoolSize(config.getMysqlPoolSize());
            try {
                db = new DatabaseManager(DatabaseType.MYSQL, new HikariDataSource(hc), null);
            } catch (RuntimeException ex) {
                throw new SQLException("Cannot open MySQL pool: " + ex.getMessage(), ex);
            }
        } else {
            File file = new File(dataFolder, config.getSqliteFile());
            file.getAbsoluteFile().getParentFile().mkdirs();
            SQLiteConfig sc = new SQLiteConfig();
            // Needed for the ON DELETE CASCADE clauses of the schema; SQLite leaves them off.
            sc.enforceForeignKeys(true);
            sc.setBusyTimeout(5000);
            db = new DatabaseManager(DatabaseType.SQLITE, null,
                    sc.createConnection("jdbc:sqlite:" + file.getAbsolutePath()));
        }
        DatabaseManager opened = db;
        try {
            opened.inWriteTransaction(conn -> SchemaMigrator.migrate(conn, opened.type));
        } catch (SQLException ex) {
            opened.close();
            throw ex;
        }
        return opened;
    }

    /**
     * Runs work on a connection (a pooled one, or the SQLite one under its lock) in auto-commit
     * mode and returns its result.
     */
    public <T> T inRead(SqlFunction<T> work) throws SQLException {
        if (pool != null) {
            try (Connection conn = pool.getConnection()) {
                return work.apply(conn);
            }
        }
        sqliteLock.lock();
        try {
            return work.apply(sqlite);
        } finally {
            sqliteLock.unlock();
        }
    }

    /**
     * Runs work in one transaction: committed when work returns, rolled back when it throws.
     */
    public void inWriteTransaction(SqlConsumer work) throws SQLException {
        inRead(conn -> {
            runTransaction(conn, work);
            return null;
        });
    }

    private static void runTransaction(Connection conn, SqlConsumer work) throws SQLException {
        conn.setAutoCommit(false);
        try {
            work.accept(conn);
            conn.commit();
        } catch (Throwable t) {
            conn.rollback();
            throw t;
        } finally {
            conn.setAutoCommit(true);
        }
    }

    /**
     * Closes the pool or the SQLite connection; errors while closing are ignored.
     */
    public void close() {
        if (pool != null) {
            pool.close();
            return;
        }
        sqliteLock.lock();
        try {
            sqlite.close();
        } catch (SQLException ignored) {
            // Nothing left to do with a connection that fails to close at shutdown.
        } finally {
            sqliteLock.unlock();
        }
    }
}
