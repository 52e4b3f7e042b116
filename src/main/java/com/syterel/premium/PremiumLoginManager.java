/*
 * Holds the state shared by the LoginStart and encryption-response handlers. It keeps one RSA key
 * pair, made at construction and reused for every handshake, and a random source for verify
 * tokens. A thread-safe map holds PremiumSession objects: each is stored at LoginStart and later
 * looked up and removed under the same connection key.
 */
package com.syterel.premium;

import com.syterel.SyteRel;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Coordinates premium verification state. Holds the RSA keypair used for
 * EncryptionBegin exchanges and a concurrent map of in-flight login sessions
 * keyed by connection address.
 */
public class PremiumLoginManager {

    private final SyteRel plugin;
    private final KeyPair keyPair;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, PremiumSession> sessions = new ConcurrentHashMap<>();

    public PremiumLoginManager(SyteRel plugin) {
        this.plugin = plugin;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            // A failure here aborts construction, so the manager never exists without a key pair.
            this.keyPair = gen.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate RSA key pair for premium verification", e);
        }
    }

    public KeyPair getKeyPair() { return keyPair; }

    public byte[] generateVerifyToken() {
        // Each token is 4 fresh random bytes. The client sends it back RSA-encrypted, and it is
        // compared byte for byte.
        byte[] token = new byte[4];
        random.nextBytes(token);
        return token;
    }

    public void putSession(String key, PremiumSession session) { sessions.put(key, session); }
    public PremiumSession getSession(String key) { return sessions.get(key); }
    public PremiumSession removeSession(String key) { return sessions.remove(key); }

    public SyteRel getPlugin() { return plugin; }

    /** All state needed for one in-flight premium verification. */
    public static class PremiumSession {
        public final String username;
        public final UUID offlineUuid;
        public final byte[] verifyToken;
        /**
         * Written from an async verification thread, hence volatile so that other threads see the
         * update.
         */
        public volatile UUID premiumUuid; // set when verified

        public PremiumSession(String username, UUID offlineUuid, byte[] verifyToken) {
            this.username = username;
            this.offlineUuid = offlineUuid;
            this.verifyToken = verifyToken;
        }
    }
}
