package com.syterel.managers;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.utils.PlayerData;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stores accounts, sessions and the action log in SQLite or MySQL/MariaDB through one HikariCP
 * pool. The SQL is written to run unchanged on both; only the log table's id column differs.
 *
 * Every call opens and returns its own pooled connection and blocks, so callers run it off the
 * main thread where they can. A failed query is logged as a warning and answered with
 * false, null, an empty list or 0, which every caller already treats as "nothing there".
 */
public class DatabaseManager {

    /**
     * These names are joined straight into the SQL, so they must stay constants.
     */
    private static final String PLAYERS = "syterel_players";
    private static final String SESSIONS = "syterel_sessions";
    private static final String ACTION_LOG = "syterel_action_log";

    /** One row of the action log, as the login-history menu shows it. */
    public record LoginHistoryEntry(String action, long timestamp, String ip) {
    }

    private final SyteRel plugin;
    /**
     * Null until initialize opens the pool, and stays null if opening fails.
     */
    private HikariDataSource dataSource;

    public DatabaseManager(SyteRel plugin) {
        this.plugin = plugin;
    }

    // ==================== LIFECYCLE ====================

    /**
     * Opens the pool and creates missing tables. Returns false (after a severe log line) on any
     * failure, so onEnable can disable the plugin instead of running without storage.
     */
    public boolean initialize() {
        ConfigManager config = plugin.getConfigManager();
        // Lower-cased so "MySQL" or "SQLite" in the config also match.
        String type = config.getDatabaseType().toLowerCase();
        boolean mysql;
        HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("SyteRel-Pool");

        if (type.equals("mysql")) {
            mysql = true;
            hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hikari.setJdbcUrl("jdbc:mysql://" + config.getMysqlHost() + ":" + config.getMysqlPort()
                    + "/" + config.getMysqlDatabase() + "?useSSL=" + config.isMysqlUseSsl());
            hikari.setUsername(config.getMysqlUsername());
            hikari.setPassword(config.getMysqlPassword());
            hikari.setMaximumPoolSize(config.getMysqlPoolSize());
        } else if (type.equals("sqlite")) {
            mysql = false;
            File dataFolder = plugin.getDataFolder();
            if (!dataFolder.exists()) {
                // The SQLite driver creates the database file, but not a missing folder around it.
                dataFolder.mkdirs();
            }
            File file = new File(dataFolder, config.getSqliteFile());
            hikari.setDriverClassName("org.sqlite.JDBC");
            // The absolute path keeps the file in the data folder whatever the server's working
            // directory is.
            hikari.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
            // SQLite allows one writer at a time; a single connection queues callers in the pool
            // instead of failing them with "database is locked".
            hikari.setMaximumPoolSize(1);
        } else {
            plugin.getLogger().severe("Unknown database type '" + type + "' (use sqlite or mysql).");
            return false;
        }

        try {
            // Creating the pool already connects, so a wrong host or password fails here rather
            // than on the first query.
            dataSource = new HikariDataSource(hikari);
            createTables(mysql);
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Could not open the " + type + " database: " + e.getMessage());
            // Shuts down a pool that opened but whose tables could not be created.
            close();
            return false;
        }
    }

    /**
     * The boolean columns use BOOLEAN with 0/1 defaults, which SQLite stores as integers and
     * MariaDB as TINYINT(1). Auto-increment spelling is the one part the two disagree on.
     */
    private void createTables(boolean mysql) throws SQLException {
        // SQLite needs INTEGER PRIMARY KEY for an auto-increment id; BIGINT would not
        // auto-increment there.
        String idColumn = mysql
                ? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
                : "id INTEGER PRIMARY KEY AUTOINCREMENT";
        try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            // CREATE TABLE IF NOT EXISTS never changes an existing table, so a column added here
            // does not reach existing databases.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + PLAYERS + " ("
                    + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                    + "username VARCHAR(64) NOT NULL, "
                    + "password_hash VARCHAR(255) NOT NULL, "
                    + "registration_ip VARCHAR(64), "
                    + "last_ip VARCHAR(64), "
                    + "last_login BIGINT NOT NULL DEFAULT 0, "
                    + "registered_at BIGINT NOT NULL DEFAULT 0, "
                    + "total_logins INT NOT NULL DEFAULT 0, "
                    + "premium BOOLEAN NOT NULL DEFAULT 0, "
                    + "premium_auto_login BOOLEAN NOT NULL DEFAULT 0, "
                    + "session_enabled BOOLEAN NOT NULL DEFAULT 1, "
                    + "two_factor_enabled BOOLEAN NOT NULL DEFAULT 0, "
                    + "two_factor_secret VARCHAR(64))");
            // One session per player: saving again replaces the previous one.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + SESSIONS + " ("
                    + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
                    + "ip VARCHAR(64), "
                    + "expires_at BIGINT NOT NULL)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + ACTION_LOG + " ("
                    + idColumn + ", "
                    + "uuid VARCHAR(36) NOT NULL, "
                    + "action VARCHAR(32) NOT NULL, "
                    + "ip VARCHAR(64), "
                    + "details TEXT, "
                    + "timestamp BIGINT NOT NULL)");
        }
    }

    public void close() {
        // Can be called before initialize, after a failed initialize, or twice.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
    }

    // ==================== ACCOUNTS ====================

    public boolean isRegistered(UUID uuid) {
        return exists("check registration of " + uuid, "SELECT 1 FROM " + PLAYERS + " WHERE uuid = ?",
                uuid.toString());
    }

    /** Returns null when the player has no account (or the read failed). */
    public PlayerData getPlayerData(UUID uuid) {
        String sql = "SELECT username, password_hash, registration_ip, last_ip, last_login, registered_at, "
                + "total_logins FROM " + PLAYERS + " WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // No row means no account; the caller gets null.
                if (!rs.next()) return null;
                PlayerData data = new PlayerData(uuid, rs.getString("username"),
                        rs.getString("password_hash"), rs.getString("registration_ip"));
                data.setLastIp(rs.getString("last_ip"));
                data.setLastLogin(rs.getLong("last_login"));
                data.setRegisteredAt(rs.getLong("registered_at"));
                data.setTotalLogins(rs.getInt("total_logins"));
                return data;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load player data of " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A plain INSERT, so an existing account is never overwritten: registering twice returns
     * false. The login counters start from the data given (0 for a new PlayerData).
     */
    public boolean registerPlayer(PlayerData data) {
        String sql = "INSERT INTO " + PLAYERS + " (uuid, username, password_hash, registration_ip, last_ip, "
                + "last_login, registered_at, total_logins) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        // registered_at is always the time of this call, whatever the PlayerData holds.
        return update("register " + data.getUsername(), sql, data.getUuid().toString(), data.getUsername(),
                data.getPasswordHash(), data.getRegistrationIp(), data.getLastIp(), data.getLastLogin(),
                System.currentTimeMillis(), data.getTotalLogins()) > 0;
    }

    public boolean updatePassword(UUID uuid, String hash) {
        String sql = "UPDATE " + PLAYERS + " SET password_hash = ? WHERE uuid = ?";
        // False when no account matched the UUID.
        return update("update password of " + uuid, sql, hash, uuid.toString()) > 0;
    }

    public void updateLoginInfo(UUID uuid, String ip) {
        // The counter is raised inside SQL, so two logins written close together both count.
        String sql = "UPDATE " + PLAYERS + " SET last_ip = ?, last_login = ?, total_logins = total_logins + 1 "
                + "WHERE uuid = ?";
        update("update login info of " + uuid, sql, ip, System.currentTimeMillis(), uuid.toString());
    }

    /**
     * The stored session goes with the account, so a later account under the same UUID cannot
     * resume it. The action log is kept as a record of what happened.
     */
    public void deletePlayer(UUID uuid) {
        // Two separate statements: the session is deleted even if deleting the account fails.
        update("delete account of " + uuid, "DELETE FROM " + PLAYERS + " WHERE uuid = ?", uuid.toString());
        deleteSession(uuid);
    }

    /** Counts accounts registered from the IP, for security.max-accounts-per-ip. */
    public int countAccountsByIp(String ip) {
        // Only the registration address counts; last_ip is ignored.
        String sql = "SELECT COUNT(*) FROM " + PLAYERS + " WHERE registration_ip = ?";
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, ip);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns one row, so the 0 is reached only if the driver returns
                // none.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count accounts for IP " + ip + ": " + e.getMessage());
            return 0;
        }
    }

    /**
     * Moves the account, its session and its log rows to the premium UUID in one transaction, so
     * a failure leaves everything under the old UUID. A session already stored under the new UUID
     * (e.g. from a forced login) is dropped first so the move cannot collide with it. Returns true
     * only if an account row was moved.
     */
    public boolean migrateUuid(UUID oldUuid, UUID newUuid) {
        try (Connection conn = dataSource.getConnection()) {
            // With autocommit off, every statement until commit or rollback belongs to one
            // transaction.
            conn.setAutoCommit(false);
            try {
                // uuid is the primary key of the sessions table, so an existing row under the new
                // UUID would make the session move fail.
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + SESSIONS + " WHERE uuid = ?")) {
                    ps.setString(1, newUuid.toString());
                    ps.executeUpdate();
                }
                int moved = 0;
                // An account already stored under the new UUID makes the PLAYERS update fail too,
                // and the whole move is rolled back.
                for (String table : new String[] {PLAYERS, SESSIONS, ACTION_LOG}) {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "UPDATE " + table + " SET uuid = ? WHERE uuid = ?")) {
                        ps.setString(1, newUuid.toString());
                        ps.setString(2, oldUuid.toString());
                        int rows = ps.executeUpdate();
                        // Only the account row decides the result; the session and log rows may
                        // move zero rows.
                        if (table.equals(PLAYERS)) moved = rows;
                    }
                }
                conn.commit();
                return moved > 0;
            } catch (SQLException e) {
                // Rethrown so the outer catch logs it and the method returns false.
                conn.rollback();
                throw e;
            } finally {
                // Pooled connections are reused, so autocommit is put back before returning it.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to migrate " + oldUuid + " to " + newUuid + ": " + e.getMessage());
            return false;
        }
    }

    // ==================== PREMIUM ====================

    public boolean isPremiumPlayer(UUID uuid) {
        return getFlag(uuid, "premium");
    }

    public boolean isPremiumAutoLoginEnabled(UUID uuid) {
        return getFlag(uuid, "premium_auto_login");
    }

    /**
     * Looks at the premium flag only, not auto-login, so a name stays protected after its owner
     * turns auto-login off.
     */
    public boolean isNamePremium(String name) {
        // Matching ignores case: "Steve" finds an account stored as "steve". Passing true lets the
        // driver bind the value that matches the BOOLEAN column.
        return exists("check premium name " + name,
                "SELECT 1 FROM " + PLAYERS + " WHERE LOWER(username) = LOWER(?) AND premium = ?", name, true);
    }

    /**
     * Unlike the other reads this one throws: PremiumNameCache keeps its previous contents when
     * the load fails, which an empty set could not tell it.
     */
    public Set<String> getAllPremiumNames() throws SQLException {
        String sql = "SELECT username FROM " + PLAYERS + " WHERE premium = ?";
        // Names are kept as stored, with their original case.
        Set<String> names = new HashSet<>();
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setBoolean(1, true);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        }
        return names;
    }

    public void setPremium(UUID uuid, boolean premium, boolean autoLogin) {
        String sql = "UPDATE " + PLAYERS + " SET premium = ?, premium_auto_login = ? WHERE uuid = ?";
        // With no matching account this changes nothing and reports nothing.
        update("update premium flags of " + uuid, sql, premium, autoLogin, uuid.toString());
    }

    // ==================== SESSIONS ====================

    public boolean isSessionEnabledForPlayer(UUID uuid) {
        return getFlag(uuid, "session_enabled");
    }

    public void setSessionEnabled(UUID uuid, boolean enabled) {
        String sql = "UPDATE " + PLAYERS + " SET session_enabled = ? WHERE uuid = ?";
        update("update session flag of " + uuid, sql, enabled, uuid.toString());
    }

    /** REPLACE INTO upserts on both SQLite and MariaDB, keeping one session per player. */
    public void saveSession(UUID uuid, String ip, long expiresAt) {
        // REPLACE deletes the old row and inserts a new one, so ip and expiry are both replaced.
        String sql = "REPLACE INTO " + SESSIONS + " (uuid, ip, expires_at) VALUES (?, ?, ?)";
        update("save session of " + uuid, sql, uuid.toString(), ip, expiresAt);
    }

    /** A null ip accepts the session from any address (session.require-same-ip: false). */
    public boolean hasValidSession(UUID uuid, String ip) {
        // ip is bound twice because each ? takes its own value; with null, "? IS NULL" is true and
        // the ip test is skipped. A session expiring at exactly the current millisecond already
        // counts as expired.
        return exists("check session of " + uuid, "SELECT 1 FROM " + SESSIONS
                + " WHERE uuid = ? AND expires_at > ? AND (? IS NULL OR ip = ?)",
                uuid.toString(), System.currentTimeMillis(), ip, ip);
    }

    public void deleteSession(UUID uuid) {
        String sql = "DELETE FROM " + SESSIONS + " WHERE uuid = ?";
        update("delete session of " + uuid, sql, uuid.toString());
    }

    public void cleanExpiredSessions() {
        String sql = "DELETE FROM " + SESSIONS + " WHERE expires_at <= ?";
        // "<=" is the complement of the "> now" test in hasValidSession, so a row is either still
        // valid or removed here.
        update("clean expired sessions", sql, System.currentTimeMillis());
    }

    // ==================== TWO-FACTOR ====================

    public boolean isTwoFactorEnabled(UUID uuid) {
        return getFlag(uuid, "two_factor_enabled");
    }

    /** Null when no secret is stored, which LoginCommand treats as a 2FA error. */
    public String getTwoFactorSecret(UUID uuid) {
        String sql = "SELECT two_factor_secret FROM " + PLAYERS + " WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A row whose secret column is empty also gives null.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load 2FA secret of " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    /** Disabling passes (false, null), which also clears the stored secret. */
    public void setTwoFactor(UUID uuid, boolean enabled, String secret) {
        String sql = "UPDATE " + PLAYERS + " SET two_factor_enabled = ?, two_factor_secret = ? WHERE uuid = ?";
        update("update 2FA of " + uuid, sql, enabled, secret, uuid.toString());
    }

    // ==================== ACTION LOG ====================

    /**
     * Writes the log row only when security.log-events is on, but always passes the action to
     * DiscordAlerts, whose own per-event settings decide whether it is sent.
     */
    public void logAction(UUID uuid, String action, String ip, String details) {
        // Read on every call, so a config reload takes effect at once.
        if (plugin.getConfigManager().isLogEvents()) {
            String sql = "INSERT INTO " + ACTION_LOG + " (uuid, action, ip, details, timestamp) VALUES (?, ?, ?, ?, ?)";
            update("log " + action + " for " + uuid, sql, uuid.toString(), action, ip, details,
                    System.currentTimeMillis());
        }
        // Null when Discord alerts are not set up; then only the table write happens.
        if (plugin.getDiscordAlerts() != null) {
            plugin.getDiscordAlerts().send(action, uuid, ip, details);
        }
    }

    /** Newest first; the id breaks ties between entries written in the same millisecond. */
    public List<LoginHistoryEntry> getLoginHistory(UUID uuid, int limit) {
        String sql = "SELECT action, timestamp, ip FROM " + ACTION_LOG + " WHERE uuid = ? "
                + "ORDER BY timestamp DESC, id DESC LIMIT ?";
        List<LoginHistoryEntry> entries = new ArrayList<>();
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    entries.add(new LoginHistoryEntry(rs.getString("action"), rs.getLong("timestamp"),
                            rs.getString("ip")));
                }
            }
        } catch (SQLException e) {
            // If reading fails partway, the rows read so far are still returned.
            plugin.getLogger().warning("Failed to load login history of " + uuid + ": " + e.getMessage());
        }
        return entries;
    }

    // ==================== HELPERS ====================

    /** Whether the query finds a row; a failed read is logged and counts as none. */
    private boolean exists(String what, String sql, Object... values) {
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Values are bound by their Java type (String, Long, Integer, Boolean); a null is
                // bound as SQL NULL.
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to " + what + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs one INSERT, UPDATE or DELETE with the values bound in order. Returns the number of rows
     * changed, or -1 after a warning naming what failed.
     */
    private int update(String what, String sql, Object... values) {
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to " + what + ": " + e.getMessage());
            return -1;
        }
    }

    /**
     * Reads one boolean column of the player's row; the column name is always one of this class's
     * constants, never input. A missing row reads as false.
     */
    private boolean getFlag(UUID uuid, String column) {
        // The column name is joined into the SQL, so only the constant names used by the callers
        // may be passed.
        String sql = "SELECT " + column + " FROM " + PLAYERS + " WHERE uuid = ?";
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row and a SQL NULL both read as false.
                return rs.next() && rs.getBoolean(1);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to read " + column + " of " + uuid + ": " + e.getMessage());
            return false;
        }
    }
}
