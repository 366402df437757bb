/*
 * Lists the two SQL dialects the schema migrator can target: SQLite or MySQL.
 */
package vn.ixsalin.crossclaim.storage;

public enum DatabaseType {
    SQLITE,
    MYSQL
}
