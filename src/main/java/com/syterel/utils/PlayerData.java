package com.syterel.utils;

import java.util.UUID;

/**
 * One account row. Only the fields the commands and menus read are held here; the premium,
 * session and 2FA flags are asked of DatabaseManager directly because they change from the menus.
 */
public class PlayerData {

    /**
     * Identity and password hash are fixed; a new hash needs a new PlayerData.
     */
    private final UUID uuid;
    private final String username;
    private final String passwordHash;
    private final String registrationIp;
    private String lastIp;
    /** Milliseconds since the epoch; 0 means no login was recorded yet. */
    private long lastLogin;
    /**
     * Stays 0 until DatabaseManager sets it, because the constructor leaves it out.
     */
    private long registeredAt;
    /**
     * Starts at 0 for a new account; only the setter changes it, and nothing here increments it.
     */
    private int totalLogins;

    /**
     * A new account starts with its registration IP as the last IP, so the first login does not
     * count as an IP change.
     */
    public PlayerData(UUID uuid, String name, String hash, String ip) {
        this.uuid = uuid;
        this.username = name;
        this.passwordHash = hash;
        this.registrationIp = ip;
        this.lastIp = ip;
    }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public String getPasswordHash() { return passwordHash; }
    public String getRegistrationIp() { return registrationIp; }
    public String getLastIp() { return lastIp; }
    public long getLastLogin() { return lastLogin; }
    public long getRegisteredAt() { return registeredAt; }
    public int getTotalLogins() { return totalLogins; }

    // The setters exist so DatabaseManager can fill in a loaded row.
    public void setLastIp(String lastIp) { this.lastIp = lastIp; }
    public void setLastLogin(long lastLogin) { this.lastLogin = lastLogin; }
    public void setRegisteredAt(long registeredAt) { this.registeredAt = registeredAt; }
    public void setTotalLogins(int totalLogins) { this.totalLogins = totalLogins; }
}
