package com.syterel.premium;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syterel.SyteRel;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Asks the session server whether a client really joined with the shared secret it sent us,
 * the same check a vanilla server makes in online mode. Static because PremiumPacketListener
 * calls it from its async verification task; the plugin comes from {@link SyteRel#getInstance()}.
 */
public final class MojangAuth {

    /**
     * Connect and read are both bounded so a slow session server cannot hold a login open; a
     * timeout counts as a failed check.
     */
    private static final int TIMEOUT_MS = 5000;

    private MojangAuth() {}

    /**
     * Returns the account's premium UUID when the session server confirms the join (HTTP 200 with
     * an {@code id}), otherwise null: 204 is the server's "did not join" answer, and errors and
     * timeouts are logged as a warning and treated the same way.
     */
    public static UUID hasJoined(String username, byte[] sharedSecret, byte[] publicKey) {
        // plugin can be null here; the NullPointerException from the next line is then caught
        // below, which is why the catch checks plugin before logging.
        SyteRel plugin = SyteRel.getInstance();
        HttpURLConnection conn = null;
        try {
            // The username is URL-encoded so a space or '&' cannot break the query. The configured
            // base URL is used as given, so it must not already carry a query string.
            String url = plugin.getConfigManager().getPremiumSessionServer()
                    + "?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                    + "&serverId=" + serverIdHash(sharedSecret, publicKey);
            conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);

            // This call sends the request; connect and read timeouts throw here and end in the
            // catch below.
            int status = conn.getResponseCode();
            if (status != 200) {
                if (status != 204) {
                    plugin.getLogger().warning("[Premium] Session server answered HTTP " + status
                            + " for " + username);
                }
                return null;
            }
            try (Reader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // The id comes without dashes: 32 hex digits, the two halves of the UUID.
                String id = json.get("id").getAsString();
                // parseUnsignedLong because a half whose top bit is set is above Long.MAX_VALUE:
                // "ffffffffffffffff" becomes -1 where parseLong would throw. A missing or short id
                // throws and gives null.
                return new UUID(Long.parseUnsignedLong(id.substring(0, 16), 16),
                        Long.parseUnsignedLong(id.substring(16, 32), 16));
            }
        } catch (Exception e) {
            if (plugin != null) {
                plugin.getLogger().warning("[Premium] hasJoined check failed for " + username + ": " + e);
            }
            return null;
        } finally {
            // Runs on every path, including the early returns for 204 and other statuses.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Minecraft's server hash: SHA-1 over the server id (always empty here, see
     * PremiumPacketListener.sendEncryptionBegin), the shared secret and the encoded public key,
     * printed as a signed two's-complement hex number, so it may start with '-' and has no
     * leading zeros. The client computes the same string when it reports the join.
     */
    private static String serverIdHash(byte[] sharedSecret, byte[] publicKey) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Empty server id adds no bytes, but keeps the update order of the hash: server id,
        // secret, key.
        sha1.update("".getBytes(StandardCharsets.ISO_8859_1));
        sha1.update(sharedSecret);
        sha1.update(publicKey);
        // BigInteger(byte[]) reads the digest as signed, so a first byte of 0x80 or above prints
        // with '-'; a leading zero byte prints nothing.
        return new BigInteger(sha1.digest()).toString(16);
    }
}
