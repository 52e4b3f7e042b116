/*
 * Intercepts login packets through ProtocolLib to run an online-mode style key exchange for names
 * in the premium name cache, while other names continue the vanilla login untouched.
 * handleLoginStart cancels LoginStart, stores a PremiumSession in the manager under the connection
 * address and sends an encryption request. handleEncryptionResponse finds that session by the same
 * key and passes the encrypted data to an async task. processVerification decrypts it, checks the
 * token, asks MojangAuth.hasJoined and may migrate stored data. It then moves to the channel's
 * event loop to enable encryption, set the profile, fire pre-login asynchronously and advance the
 * login listener.
 */
package com.syterel.premium;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.syterel.SyteRel;
import com.syterel.utils.LuckPermsHook;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Handles premium auto-login via packet interception.
 *
 * <h3>Flow</h3>
 * <ol>
 *   <li>LoginStart arrives → extract username, check premium name cache</li>
 *   <li>If premium: cancel login start, send EncryptionBegin to client</li>
 *   <li>Client responds with EncryptionResponse (encrypted shared secret + verify token)</li>
 *   <li>Decrypt, check Mojang hasJoined (async)</li>
 *   <li>If Mojang confirms: activate Netty encryption, set the verified profile
 *       on the server's LoginListener and mark the player as verified</li>
 *   <li>Fire AsyncPlayerPreLoginEvent, then advance the LoginListener state
 *       via reflection so the login continues</li>
 * </ol>
 */
public class PremiumPacketListener {

    private final SyteRel plugin;
    private final PremiumLoginManager manager;
    /**
     * Both adapters are kept so that unregister can remove the same instances. They stay null
     * until register runs.
     */
    private PacketAdapter loginStartAdapter;
    private PacketAdapter encryptionResponseAdapter;

    public PremiumPacketListener(SyteRel plugin, PremiumLoginManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    /**
     * Calling this again replaces the stored adapters, and unregister removes only the ones
     * currently stored.
     */
    public void register() {
        ProtocolManager pm = ProtocolLibrary.getProtocolManager();

        loginStartAdapter = new PacketAdapter(plugin, ListenerPriority.HIGHEST, PacketType.Login.Client.START) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                handleLoginStart(event);
            }
        };
        pm.addPacketListener(loginStartAdapter);

        // Login.Client.ENCRYPTION_BEGIN is the client's encryption response, the reply to the
        // request built in sendEncryptionBegin.
        encryptionResponseAdapter = new PacketAdapter(plugin, ListenerPriority.HIGHEST, PacketType.Login.Client.ENCRYPTION_BEGIN) {
            @Override
            public void onPacketReceiving(PacketEvent event) {
                handleEncryptionResponse(event);
            }
        };
        pm.addPacketListener(encryptionResponseAdapter);
    }

    public void unregister() {
        ProtocolManager pm = ProtocolLibrary.getProtocolManager();
        // The null checks let unregister run safely even if register was never called.
        if (loginStartAdapter != null) pm.removePacketListener(loginStartAdapter);
        if (encryptionResponseAdapter != null) pm.removePacketListener(encryptionResponseAdapter);
    }

    /** LoginStart received — decide premium vs cracked. */
    private void handleLoginStart(PacketEvent event) {
        try {
            PacketContainer packet = event.getPacket();
            // The first string field of LoginStart holds the requested name. A null or empty name
            // leaves the packet to the server.
            String username = packet.getStrings().read(0);
            if (username == null || username.isEmpty()) return;

            // This is the name-based UUID that offline-mode logins use. It is kept so that data
            // already stored under it can be migrated after verification.
            UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));

            // Only intercept names in the premium name cache, and only when the feature is enabled.
            boolean shouldVerify = plugin.getPremiumNameCache().isPremium(username)
                    && plugin.getConfigManager().isPremiumAutoLoginEnabled();

            if (!shouldVerify) {
                // Not premium — let vanilla handle the login.
                return;
            }

            // The key is the client's socket address string. handleEncryptionResponse must compute
            // the same key, or it will not find the session.
            String connKey = getConnectionKey(event);
            // Cancelling stops the server from processing LoginStart itself. The login then only
            // moves forward when advanceToReadyToAccept runs later.
            event.setCancelled(true);

            byte[] verifyToken = manager.generateVerifyToken();
            PremiumLoginManager.PremiumSession session =
                    new PremiumLoginManager.PremiumSession(username, offlineUuid, verifyToken);
            // The session is stored before the request is sent, so it already exists when the
            // client's reply arrives.
            manager.putSession(connKey, session);

            sendEncryptionBegin(event, verifyToken);
            plugin.getLogger().info("[Premium] Initiating verification for " + username);

        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Error in login start handler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void sendEncryptionBegin(PacketEvent event, byte[] verifyToken) {
        try {
            ProtocolManager pm = ProtocolLibrary.getProtocolManager();
            PacketContainer encReq = pm.createPacket(PacketType.Login.Server.ENCRYPTION_BEGIN);

            // The server ID is written as an empty string. The public key is sent in the X.509
            // encoded form that getEncoded returns.
            encReq.getStrings().write(0, "");
            byte[] publicKey = manager.getKeyPair().getPublic().getEncoded();
            encReq.getByteArrays().write(0, publicKey);
            encReq.getByteArrays().write(1, verifyToken);
            // Packet layouts without a boolean field throw here. The error is swallowed so the
            // request still goes out.
            try {
                encReq.getBooleans().write(0, true);
            } catch (Exception ignored) {}

            // Sent back to the same connection the LoginStart came from, through the event's
            // player.
            pm.sendServerPacket(event.getPlayer(), encReq);
        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Failed to send encryption begin: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Client responded with encrypted shared secret. */
    private void handleEncryptionResponse(PacketEvent event) {
        try {
            String connKey = getConnectionKey(event);
            PremiumLoginManager.PremiumSession session = manager.getSession(connKey);
            // No session means this connection was not intercepted at LoginStart, so the response
            // is left for the server to handle.
            if (session == null) return;

            // Cancelled so the server does not try to process a response to a request it never
            // sent.
            event.setCancelled(true);

            PacketContainer packet = event.getPacket();
            // Index 0 holds the encrypted shared secret and index 1 the encrypted verify token.
            // Both are read here, before the handler returns.
            byte[] encryptedSharedSecret = packet.getByteArrays().read(0);
            byte[] encryptedVerifyToken = packet.getByteArrays().read(1);

            // RSA decryption and the hasJoined lookup run on a Bukkit async task, off the packet
            // thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
                    processVerification(event, session, connKey, encryptedSharedSecret, encryptedVerifyToken));
        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Error in encryption response: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void processVerification(PacketEvent event,
                                     PremiumLoginManager.PremiumSession session,
                                     String connKey,
                                     byte[] encSharedSecret,
                                     byte[] encVerifyToken) {
        try {
            PrivateKey privateKey = manager.getKeyPair().getPrivate();
            byte[] sharedSecret = decryptRsa(privateKey, encSharedSecret);
            byte[] verifyToken = decryptRsa(privateKey, encVerifyToken);

            // A match with the 4 bytes stored at LoginStart shows the client encrypted its data
            // with this server's public key.
            if (!Arrays.equals(verifyToken, session.verifyToken)) {
                plugin.getLogger().warning("[Premium] Verify token mismatch for " + session.username);
                manager.removeSession(connKey);
                // On a mismatch the client is disconnected without contacting hasJoined.
                disconnectChannel(event, "Invalid verify token");
                return;
            }

            byte[] publicKey = manager.getKeyPair().getPublic().getEncoded();
            // Receives the username, the decrypted secret and the same encoded public key sent in
            // the request. A null result counts as failed verification.
            UUID premiumUuid = MojangAuth.hasJoined(session.username, sharedSecret, publicKey);
            if (premiumUuid == null) {
                plugin.getLogger().info("[Premium] " + session.username + " failed Mojang verification — disconnecting cracked client");
                manager.removeSession(connKey);
                disconnectChannel(event, "This account is registered as Premium.\n\n"
                        + "Please connect using a launcher signed in\n"
                        + "with a paid Microsoft/Mojang account.\n\n"
                        + "If this is your account, contact an admin.");
                return;
            }

            // Recorded on the session before any later step can fail.
            session.premiumUuid = premiumUuid;
            plugin.getLogger().info("[Premium] " + session.username + " verified premium (uuid=" + premiumUuid + ")");

            // Migrate player data from offline UUID → premium UUID if the player
            // is registered under the offline UUID only.
            if (!premiumUuid.equals(session.offlineUuid)
                    && plugin.getDatabaseManager().isRegistered(session.offlineUuid)
                    && !plugin.getDatabaseManager().isRegistered(premiumUuid)) {
                boolean migrated = plugin.getDatabaseManager().migrateUuid(session.offlineUuid, premiumUuid);
                if (migrated) {
                    plugin.getLogger().info("[Premium] Migrated " + session.username + "'s account to premium UUID");
                    // Permission data is moved only after the database migration reports success,
                    // and only when the LuckPerms hook is available.
                    if (LuckPermsHook.isAvailable()) {
                        LuckPermsHook.migrateUser(plugin, session.offlineUuid, premiumUuid, session.username);
                    }
                }
            }

            Channel channel = NetworkManagerBridge.getChannel(event);
            if (channel == null) {
                // Diagnose: list the event's network/channel/connection getters
                plugin.getLogger().severe("[Premium] Could not get Netty channel for " + session.username);
                plugin.getLogger().severe("[Premium] Player class: " + (event.getPlayer() != null ? event.getPlayer().getClass().getName() : "null"));
                plugin.getLogger().severe("[Premium] Event class: " + event.getClass().getName());
                plugin.getLogger().severe("[Premium] Event methods:");
                // Only zero-argument methods whose lowercased names contain network, channel or
                // connection are logged.
                for (Method m : event.getClass().getMethods()) {
                    if (m.getParameterCount() == 0 && (
                        m.getName().toLowerCase().contains("network") ||
                        m.getName().toLowerCase().contains("channel") ||
                        m.getName().toLowerCase().contains("connection"))) {
                        plugin.getLogger().severe("[Premium]   - " + m.getName() + "() : " + m.getReturnType().getName());
                    }
                }
                manager.removeSession(connKey);
                disconnectChannel(event, "Internal error during premium verification");
                return;
            }

            // The decrypted shared secret bytes are used directly as the AES key for the channel
            // cipher.
            SecretKey secretKey = new SecretKeySpec(sharedSecret, "AES");

            // Continue on the channel's event loop:
            //   1. Enable Netty encryption
            //   2. Find the LoginListener and set the verified profile on it
            //   3. Mark the player as verified
            //   4. Fire AsyncPlayerPreLoginEvent on an async thread, then advance
            //      the LoginListener state back on the event loop
            channel.eventLoop().execute(() -> {
                try {
                    // 1. Enable encryption on the channel.
                    NetworkManagerBridge.enableEncryption(channel, secretKey);

                    // 2. Find the connection handler on the pipeline and its LoginListener.
                    Object connection = NetworkManagerBridge.getConnection(channel);
                    Object loginListener = NetworkManagerBridge.getLoginListener(connection);

                    if (loginListener == null) {
                        plugin.getLogger().severe("[Premium] Could not find LoginListener — diagnostics:\n"
                                + NetworkManagerBridge.diagnosePipeline(channel));
                        manager.removeSession(connKey);
                        disconnectChannel(event, "Internal error after verification");
                        return;
                    }

                    // Swap the listener's profile to the premium UUID.
                    boolean profileSet = NetworkManagerBridge.setVerifiedProfile(loginListener, premiumUuid, session.username);
                    // A failed profile swap is logged but does not end the login. The connection
                    // goes on with whatever profile the listener already holds.
                    if (!profileSet) {
                        plugin.getLogger().warning("[Premium] Could not update profile UUID — diagnostics:\n"
                                + NetworkManagerBridge.diagnosePipeline(channel));
                    }

                    // 3. Mark the offline UUID as verified, and the premium UUID too
                    //    if the profile update succeeded.
                    plugin.getPremiumVerificationCache().markVerified(session.offlineUuid);
                    if (profileSet) {
                        plugin.getPremiumVerificationCache().markVerified(premiumUuid);
                    }

                    // The pre-login event is fired off the event loop, because
                    // AsyncPlayerPreLoginEvent listeners run asynchronously and may block.
                    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                        boolean prelogin = firePreLoginEvent(event, channel, session.username, premiumUuid);
                        if (!prelogin) {
                            manager.removeSession(connKey);
                            return;
                        }

                        // The listener state is advanced back on the event loop, and only after
                        // the pre-login listeners allowed the login.
                        channel.eventLoop().execute(() -> {
                            boolean advanced = NetworkManagerBridge.advanceToReadyToAccept(loginListener);
                            if (!advanced) {
                                // Server will hang and client will need to reconnect.
                                // Make the failure loud so server admins know why.
                                plugin.getLogger().severe("[Premium] Could not advance LoginListener state — the connection will hang. Player must reconnect.");
                                plugin.getLogger().severe("[Premium] LoginListener diagnostics:\n"
                                        + NetworkManagerBridge.diagnosePipeline(channel));
                            }

                            // The session is removed whether or not advancing succeeded, which
                            // finishes this connection's entry.
                            manager.removeSession(connKey);
                            plugin.getLogger().info("[Premium] " + session.username + " encryption activated, advancing login state...");
                        });
                    });
                } catch (Exception initFail) {
                    plugin.getLogger().severe("[Premium] Failed to activate encryption: " + initFail.getMessage());
                    initFail.printStackTrace();
                    manager.removeSession(connKey);
                    disconnectChannel(event, "Failed to enable encryption");
                }
            });
        } catch (Exception e) {
            // Catches failures in decryption, hasJoined or migration, then removes the session and
            // disconnects.
            plugin.getLogger().warning("[Premium] Verification error for " + session.username + ": " + e.getMessage());
            e.printStackTrace();
            manager.removeSession(connKey);
            disconnectChannel(event, "Verification error");
        }
    }

    private byte[] decryptRsa(PrivateKey privateKey, byte[] data) throws Exception {
        // PKCS#1 v1.5 padding matches how the client RSA-encrypts the secret and the token.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(data);
    }

    /**
     * Fire AsyncPlayerPreLoginEvent for the verified player.
     * Returns true if the preLogin result was ALLOWED, false otherwise.
     * Called from an async thread.
     */
    private boolean firePreLoginEvent(PacketEvent event, Channel channel, String username, UUID premiumUuid) {
        try {
            InetAddress address = null;
            try {
                SocketAddress remote = channel.remoteAddress();
                if (remote instanceof InetSocketAddress) {
                    address = ((InetSocketAddress) remote).getAddress();
                }
            } catch (Exception ignored) {}
            if (address == null) {
                // Falls back to the loopback address when the remote address is not an
                // InetSocketAddress or cannot be read, so the event always gets an address.
                address = InetAddress.getByName("127.0.0.1");
            }

            // The premium UUID is passed, so listeners see the verified identity rather than the
            // offline one.
            AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(
                username, address, premiumUuid);
            Bukkit.getPluginManager().callEvent(preLogin);

            if (preLogin.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                return true;
            } else {
                String kickMsg = preLogin.getKickMessage();
                // A denied result with an empty or null kick message falls back to a generic text.
                if (kickMsg == null || kickMsg.isEmpty()) {
                    kickMsg = "Connection denied.";
                }
                disconnectChannel(event, kickMsg);
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[Premium] Failed to fire pre-login event: " + e.getMessage());
            disconnectChannel(event, "Connection denied.");
            return false;
        }
    }

    /**
     * Disconnect the player with a text reason, then close the Netty channel.
     */
    private void disconnectChannel(PacketEvent event, String reason) {
        try {
            // Without a channel nothing is sent and nothing is closed.
            Channel channel = NetworkManagerBridge.getChannel(event);
            if (channel == null) return;

            // Backslashes are escaped first so the backslashes added by the later replacements are
            // not doubled. For example, He said "hi" becomes He said \"hi\", and a line break
            // becomes \n inside the JSON text.
            String json = "{\"text\":\"" + reason.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\",\"color\":\"red\"}";
            boolean sentViaProtocolLib = false;

            // Try with ProtocolLib first
            try {
                ProtocolManager pm = ProtocolLibrary.getProtocolManager();
                PacketContainer disconnect = pm.createPacket(PacketType.Login.Server.DISCONNECT);
                try {
                    // Any exception while building or sending leaves sentViaProtocolLib false, so
                    // the raw fallback below runs.
                    disconnect.getChatComponents().write(0, WrappedChatComponent.fromJson(json));
                    pm.sendServerPacket(event.getPlayer(), disconnect);
                    sentViaProtocolLib = true;
                } catch (Exception ignored) {}
            } catch (Exception ignored) {}

            // If ProtocolLib failed, write raw bytes with proper VarInt encoding
            if (!sentViaProtocolLib) {
                try {
                    // The raw payload is the packet id followed by the length-prefixed JSON
                    // string.
                    ByteBuf buf = Unpooled.buffer();
                    writeVarInt(buf, 0); // Packet ID 0x00 = Disconnect
                    writeString(buf, json); // JSON chat component string
                    channel.writeAndFlush(buf);
                } catch (Exception e) {
                    plugin.getLogger().warning("[Premium] Could not write disconnect: " + e.getMessage());
                }
            }

            // Close the channel after a small delay
            // The delay gives the disconnect packet time to flush before the close.
            channel.eventLoop().schedule(() -> channel.close(), 200, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
    }

    /** Write a Minecraft VarInt to a buffer. */
    private static void writeVarInt(ByteBuf buf, int value) {
        // Writes 7 bits per byte, low bits first, and sets the high bit while more bits remain.
        // For example, 300 is 0b1_0010_1100, which gives 0xAC and then 0x02. The unsigned shift
        // makes a negative value end after five bytes.
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    /** Write a Minecraft String (VarInt-length-prefixed UTF-8) to a buffer. */
    private static void writeString(ByteBuf buf, String s) {
        // The length prefix counts UTF-8 bytes, not chars, so a string with multibyte characters
        // gets a prefix larger than s.length().
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    private String getConnectionKey(PacketEvent event) {
        try {
            // The address string includes host and port, so two connections from one IP get
            // different keys. If it cannot be read, the fallback contains nanoTime and is
            // different on every call.
            return event.getPlayer().getAddress().toString();
        } catch (Exception e) {
            return "unknown-" + System.nanoTime();
        }
    }
}
