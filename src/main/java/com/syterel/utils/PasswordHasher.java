package com.syterel.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Hashes passwords as BCRYPT or salted SHA256 and tells the two apart by their prefix.
 *
 * The SHA256 form is {@code $SHA$<salt>$<hex>} where hex = sha256hex(sha256hex(password) + salt)
 * and salt is 16 hex characters; hashes in this widely used form can be imported unchanged.
 */
public class PasswordHasher {

    /**
     * One shared instance; SecureRandom is safe to use from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Any algorithm other than SHA256 (case-insensitive) gives BCRYPT, the default in config.yml.
     * Rounds only apply to BCRYPT; jBCrypt accepts 4 to 31.
     */
    public static String hash(String pw, String algorithm, int rounds) {
        if ("SHA256".equalsIgnoreCase(algorithm)) {
            // 8 random bytes give the 16 hex characters of the salt.
            byte[] saltBytes = new byte[8];
            RANDOM.nextBytes(saltBytes);
            String salt = HexFormat.of().formatHex(saltBytes);
            // Result length: 5 for "$SHA$" + 16 salt + 1 '$' + 64 hex = 86 characters.
            return "$SHA$" + salt + "$" + sha256(sha256(pw) + salt);
        }
        // rounds is passed unchecked, so a value outside 4 to 31 fails in jBCrypt.
        return BCrypt.hashpw(pw, BCrypt.gensalt(rounds));
    }

    /**
     * The stored hash is checked by its own format, not the configured one, so accounts keep
     * working after security.hash-algorithm changes (LoginCommand then rehashes them). The
     * configured algorithm is therefore not consulted; an unrecognised hash never matches.
     */
    public static boolean verify(String pw, String storedHash, String configAlgorithm) {
        // Null input gives false instead of throwing.
        if (pw == null || storedHash == null) return false;
        switch (detectAlgorithm(storedHash)) {
            case "BCRYPT" -> {
                // jBCrypt only reads the $2a$ prefix; $2b$ and $2y$ hash the same way, so they are
                // checked under $2a$.
                String normalized = "$2a$" + storedHash.substring(4);
                try {
                    return BCrypt.checkpw(pw, normalized);
                } catch (RuntimeException e) {
                    // jBCrypt throws on a malformed string (bad salt, too short); that counts as a
                    // wrong password rather than an error.
                    return false;
                }
            }
            case "SHA256" -> {
                // detectAlgorithm already checked for exactly four parts, so indexes 2 and 3
                // exist.
                String[] parts = storedHash.split("\\$");
                String expected = sha256(sha256(pw) + parts[2]);
                // isEqual takes the same time wherever the first difference is. HexFormat writes
                // lowercase, so the stored hex is lowercased to match uppercase imports.
                return MessageDigest.isEqual(
                        expected.getBytes(StandardCharsets.UTF_8),
                        parts[3].toLowerCase().getBytes(StandardCharsets.UTF_8));
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Returns BCRYPT, SHA256 or UNKNOWN, the names security.hash-algorithm uses, so LoginCommand
     * can compare them with the configured value.
     */
    public static String detectAlgorithm(String hash) {
        if (hash == null) return "UNKNOWN";
        if (hash.startsWith("$2a$") || hash.startsWith("$2b$") || hash.startsWith("$2y$")) {
            return "BCRYPT";
        }
        // "$SHA$salt$hex" splits into "", "SHA", salt and hex.
        if (hash.startsWith("$SHA$") && hash.split("\\$").length == 4) {
            return "SHA256";
        }
        return "UNKNOWN";
    }

    private static String sha256(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // UTF-8 makes non-ASCII passwords hash the same on every platform.
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must provide SHA-256, so this cannot happen.
            throw new IllegalStateException(e);
        }
    }
}
