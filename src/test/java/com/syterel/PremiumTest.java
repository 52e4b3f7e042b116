package com.syterel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import com.syterel.managers.DatabaseManager;
import com.syterel.premium.MojangAuth;
import com.syterel.premium.NetworkManagerBridge;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Premium-name protection, verified auto-login, the session-server check and the network bridge. */
class PremiumTest {

    @TempDir
    Path dir;

    @Test
    void offlineUuidOnPremiumNameIsKickedAndLogged() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            host.registered("Steve", "secret1");
            host.run("Steve /dgl");
            host.await("[Steve] opened menu: ✦ SyteRel ✦");
            host.run("Steve click 23");
            host.await("[Steve] opened menu: Confirm Premium");
            host.run("Steve click 15");
            host.await("[Steve] opened menu: ✦ SyteRel ✦");
            UUID other = UUID.fromString("11111111-2222-3333-4444-555555555555");
            host.run("quit Steve", "join Steve 10.0.0.9 " + other);
            host.await("[Steve] kicked: Account Protected");
            DatabaseManager db = SyteRel.getInstance().getDatabaseManager();
            for (int i = 0; i < 50 && db.getLoginHistory(other, 1).isEmpty(); i++) {
                host.run("wait 2");
            }
            assertEquals(List.of("PREMIUM_PROTECT"),
                    db.getLoginHistory(other, 5).stream().map(DatabaseManager.LoginHistoryEntry::action).toList());
        }
    }

    /** The cache mark stands in for the packet path; it is consumed by the join it lets in. */
    @Test
    void verifiedPremiumJoinLogsInOnceThenAsksForLogin() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false", "session.enabled=false")) {
            host.registered("Steve", "secret1");
            UUID uuid = Bukkit.getPlayer("Steve").getUniqueId();
            SyteRel.getInstance().getDatabaseManager().setPremium(uuid, true, true);
            SyteRel.getInstance().getPremiumVerificationCache().markVerified(uuid);
            host.run("quit Steve", "join Steve");
            host.await("[Steve] [SyteRel] Premium verified. Auto-logged in!");
            host.run("quit Steve", "join Steve");
            host.await("[Steve] [SyteRel] Premium verification did not complete. Please use /login.");
            host.await("[Steve] title: Welcome Back!");
        }
    }

    @Test
    void hasJoinedSendsNameAndServerHashAndReadsTheAnswer() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hasJoined", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            queries.add(query);
            byte[] body = bytes("{\"id\":\"069a79f444e94726a5befca90e38aaf5\",\"name\":\"Notch\"}");
            if (query.startsWith("username=Notch&")) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/hasJoined";
        try (TestHost host = new TestHost(dir, "premium.session-server=" + url)) {
            assertEquals(UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5"),
                    MojangAuth.hasJoined("Notch", bytes("No"), bytes("tch")));
            assertNull(MojangAuth.hasJoined("jeb_", bytes("je"), bytes("b_")));
            assertNull(MojangAuth.hasJoined("simon", bytes("sim"), bytes("on")));
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("username=Notch&serverId=4ed1f46bbe04bc756bcb17c0c7ce3e4632f06a48",
                "username=jeb_&serverId=-7c9d5b0044c130109a5d7b5fb5c317c02b4e28c1",
                "username=simon&serverId=88e16a1019277b15d58faf0541e11910eb756f6"), queries);
    }

    /** A pipeline shaped like the server's: Connection as packet_handler holding the login listener. */
    @Test
    void bridgeFindsLoginListenerSetsProfileStateAndEncryption() {
        Connection connection = new Connection();
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast("decoder", new ChannelInboundHandlerAdapter()).addLast("packet_handler", connection);
        Object listener = NetworkManagerBridge.getLoginListener(NetworkManagerBridge.getConnection(channel));
        assertSame(connection.packetListener, listener);

        UUID uuid = UUID.randomUUID();
        SecretKey key = new SecretKeySpec(new byte[16], "AES");
        assertTrue(NetworkManagerBridge.setVerifiedProfile(listener, uuid, "Notch"));
        assertTrue(NetworkManagerBridge.advanceToReadyToAccept(listener));
        assertTrue(NetworkManagerBridge.enableEncryption(channel, key));
        LoginListener login = (LoginListener) listener;
        assertEquals(new GameProfile(uuid, "Notch"), login.authenticatedProfile);
        assertEquals(LoginListener.State.VERIFYING, login.state);
        assertEquals(TimeUnit.SECONDS, login.timeUnit);
        assertSame(key, connection.key);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private interface ServerLoginPacketListener {}

    private static final class LoginListener implements ServerLoginPacketListener {
        enum State { HELLO, KEY, AUTHENTICATING, NEGOTIATING, VERIFYING, ACCEPTED }

        TimeUnit timeUnit = TimeUnit.SECONDS;
        GameProfile authenticatedProfile;
        State state = State.HELLO;
    }

    private static final class Connection extends ChannelInboundHandlerAdapter {
        final ServerLoginPacketListener packetListener = new LoginListener();
        SecretKey key;

        void setupEncryption(SecretKey key) {
            this.key = key;
        }
    }
}
