package com.syterel.utils;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238) as authenticator apps produce them: HMAC-SHA1 over a
 * 30-second counter, truncated to 6 digits. Secrets are stored and shown in base32, the form the
 * apps accept.
 */
public final class TOTP {

    private static final String BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final int TIME_STEP_SECONDS = 30;
    private static final int DIGITS = 6;
    // 10^DIGITS: the truncated hash is reduced modulo this to get the code.
    private static final int MODULUS = 1_000_000;
    /**
     * One step either way accepts the previous and next code too, so a code typed just as it
     * rolls over, or a phone clock a little off, still works.
     */
    private static final int ALLOWED_DRIFT_STEPS = 1;
    // 160 bits, the HMAC-SHA1 key length RFC 4226 recommends.
    private static final int SECRET_BYTES = 20;

    private static final SecureRandom RANDOM = new SecureRandom();

    private TOTP() {}

    /**
     * A code that is not exactly six digits, or a secret that is not valid base32, never matches.
     */
    public static boolean verifyCode(String base32Secret, String code) {
        // The digit loop below also rejects signs such as "+12345", which has six characters and
        // which parseInt would accept.
        if (code == null || code.length() != DIGITS) return false;
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        // An empty secret, or one that is only padding, decodes to an empty key, and SecretKeySpec
        // throws on an empty key, so it is turned away here.
        byte[] key = base32Decode(base32Secret);
        if (key == null || key.length == 0) return false;

        // Leading zeros are dropped: "012345" becomes 12345. The comparison is between ints, so it
        // still matches.
        int expected = Integer.parseInt(code);
        // Number of whole 30-second steps since the epoch. For example, 95 s gives counter 3.
        long counter = System.currentTimeMillis() / 1000L / TIME_STEP_SECONDS;
        // With one step of drift this tries counter-1, counter and counter+1.
        for (int drift = -ALLOWED_DRIFT_STEPS; drift <= ALLOWED_DRIFT_STEPS; drift++) {
            if (codeForCounter(key, counter + drift) == expected) return true;
        }
        return false;
    }

    /**
     * Random 160-bit secret in base32 without padding (20 bytes give exactly 32 characters).
     */
    public static String generateSecret() {
        byte[] bytes = new byte[SECRET_BYTES];
        RANDOM.nextBytes(bytes);
        return base32Encode(bytes);
    }

    /**
     * Key URI that authenticator apps read (usually from a QR code). The issuer appears both in the
     * label and as a parameter, since apps differ in which one they show.
     */
    public static String getOtpAuthUri(String secret, String account, String issuer) {
        return "otpauth://totp/" + encode(issuer) + ":" + encode(account)
                + "?secret=" + encode(secret)
                + "&issuer=" + encode(issuer);
    }

    /**
     * RFC 4226 HOTP value for one counter: the low 31 bits at the offset given by the last nibble
     * of the HMAC, reduced to six digits.
     */
    private static int codeForCounter(byte[] key, long counter) {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            // The counter goes in as 8 bytes, big-endian, which is ByteBuffer's default order.
            hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(counter).array());
        } catch (GeneralSecurityException e) {
            // Every Java runtime must provide HmacSHA1, so this points at a broken runtime.
            throw new IllegalStateException("HmacSHA1 unavailable", e);
        }
        // The offset is 0..15 and an HMAC-SHA1 hash is 20 bytes, so offset+3 is at most 18 and
        // always in range.
        int offset = hash[hash.length - 1] & 0x0f;
        // Masking the top byte with 0x7f clears the sign bit, so the value is never negative and
        // the modulo gives 0..999999.
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        // For example, 1284755224 % 1000000 = 755224.
        return binary % MODULUS;
    }

    private static String base32Encode(byte[] data) {
        // Capacity is bits/5 rounded up. For example, 20 bytes give (160+4)/5 = 32.
        StringBuilder out = new StringBuilder((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            // Old high bits stay in buffer and may overflow, but each output takes only the 5 bits
            // under the mask.
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(BASE32_ALPHABET.charAt((buffer >> (bits - 5)) & 0x1f));
                bits -= 5;
            }
        }
        if (bits > 0) {
            // Leftover bits are padded on the right with zeros. No '=' padding is written.
            out.append(BASE32_ALPHABET.charAt((buffer << (5 - bits)) & 0x1f));
        }
        return out.toString();
    }

    /**
     * Case, spaces and trailing '=' padding are ignored, since apps and users write secrets in all
     * of those forms. Returns null when any other character is not base32.
     */
    private static byte[] base32Decode(String text) {
        if (text == null) return null;
        String clean = text.replace(" ", "").replace("=", "").toUpperCase();
        // Each 8 decoded bits fill one byte, and trailing bits short of a byte are dropped. For
        // example, 32 characters give 20 bytes. The loop writes exactly this many bytes, so the
        // returned array is full.
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < clean.length(); i++) {
            int value = BASE32_ALPHABET.indexOf(clean.charAt(i));
            if (value < 0) return null;
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    /**
     * URLEncoder writes spaces as '+', which is form encoding; a URI path needs "%20".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
