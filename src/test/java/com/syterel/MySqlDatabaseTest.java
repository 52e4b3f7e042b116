/*
 * Runs DatabaseManager through a whole account lifecycle on a real MariaDB or MySQL server,
 * started through TestHost with connection settings taken from environment variables. The single
 * test registers an account, updates its login info, marks it premium, stores sessions, logs
 * actions, migrates it to a new UUID and deletes it. After each step it checks what the database
 * returns. The steps depend on their order: the migration checks rely on the session and history
 * rows written before it.
 */
package com.syterel;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.syterel.managers.DatabaseManager;
import com.syterel.managers.DatabaseManager.LoginHistoryEntry;
import com.syterel.utils.PlayerData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** DatabaseManager on the MariaDB/MySQL database named by SYTEREL_MYSQL_DATABASE; skipped when unset. */
class MySqlDatabaseTest {

    @TempDir
    Path dir;

    @Test
    void accountsSessionsHistoryAndUuidMigration() throws Exception {
        // When the variable is missing or blank, the assumption aborts the test as skipped rather
        // than failed.
        String database = System.getenv("SYTEREL_MYSQL_DATABASE");
        assumeTrue(database != null && !database.isBlank(), "SYTEREL_MYSQL_DATABASE is not set");
        // User and password are concatenated straight from the environment, so an unset one is
        // written as the text null.
        try (TestHost host = new TestHost(dir, "database.type=mysql", "database.mysql.host=localhost",
                "database.mysql.port=3306", "database.mysql.database=" + database,
                "database.mysql.username=" + System.getenv("SYTEREL_MYSQL_USER"),
                "database.mysql.password=" + System.getenv("SYTEREL_MYSQL_PASSWORD"))) {
            // Waiting for this log line makes sure the plugin chose the MySQL backend before any
            // query runs.
            host.await("Database: MYSQL");
            DatabaseManager db = SyteRel.getInstance().getDatabaseManager();
            UUID old = UUID.randomUUID();
            UUID premium = UUID.randomUUID();
            // Name and IP are derived from the random UUID so repeated runs on a shared database
            // do not collide with earlier rows; a UUID starting 1a2b3c4d gives the name T1a2b3c4d.
            String name = "T" + old.toString().substring(0, 8);
            String ip = old.toString();

            assertTrue(db.registerPlayer(new PlayerData(old, name, "hash", ip)));
            // A second registration for the same UUID is refused and does not overwrite the stored
            // hash, as the next assertions show.
            assertFalse(db.registerPlayer(new PlayerData(old, name, "other", ip)));
            assertEquals(1, db.countAccountsByIp(ip));
            // After one updateLoginInfo the last IP is replaced and the count reads 1, so
            // registration alone does not count as a login.
            db.updateLoginInfo(old, "10.0.0.9");
            PlayerData data = db.getPlayerData(old);
            assertEquals("hash", data.getPasswordHash());
            assertEquals("10.0.0.9", data.getLastIp());
            assertEquals(1, data.getTotalLogins());
            assertTrue(data.getLastLogin() > 0 && data.getRegisteredAt() > 0);
            db.setPremium(old, true, false);
            // Looked up upper-cased, so the premium-name check must ignore case.
            assertTrue(db.isNamePremium(name.toUpperCase()));

            long later = System.currentTimeMillis() + 60_000;
            db.saveSession(old, "10.0.0.1", later);
            // The second save replaces the first: only the latest IP matches, while a null IP
            // matches whatever is stored.
            db.saveSession(old, ip, later);
            assertTrue(db.hasValidSession(old, ip));
            assertFalse(db.hasValidSession(old, "10.0.0.1"));
            assertTrue(db.hasValidSession(old, null));

            db.logAction(old, "REGISTER", ip, "first");
            db.logAction(old, "LOGIN", ip, "second");
            // With a limit of 1 only the newest entry, LOGIN, comes back.
            List<LoginHistoryEntry> history = db.getLoginHistory(old, 1);
            assertEquals(1, history.size());
            assertEquals("LOGIN", history.get(0).action());

            // Migration carries the account, its session and both history rows to the new UUID.
            assertTrue(db.migrateUuid(old, premium));
            assertFalse(db.isRegistered(old));
            assertTrue(db.isRegistered(premium));
            assertTrue(db.hasValidSession(premium, ip));
            assertEquals(2, db.getLoginHistory(premium, 10).size());

            // Deleting also drops the session, which a null-IP check would otherwise still find.
            db.deletePlayer(premium);
            assertFalse(db.isRegistered(premium));
            assertFalse(db.hasValidSession(premium, null));
        }
    }
}
