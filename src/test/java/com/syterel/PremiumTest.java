/*
 * Tests premium-name handling, partly through TestHost's console and partly by calling the classes
 * involved directly. Two tests drive joins: one marks a name premium in the settings menu and
 * shows that an offline UUID on that name is kicked and logged; the other shows that a
 * verification mark auto-logs in only once. The LuckPerms test answers the API with proxies built
 * by fake and user, all sharing one map of nodes per UUID. The session-server test runs a local
 * HTTP server and records the queries MojangAuth sends, and the bridge test builds a Netty
 * pipeline around look-alike login types.
 */
package com.syterel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import com.syterel.managers.DatabaseManager;
import com.syterel.premium.MojangAuth;
import com.syterel.premium.NetworkManagerBridge;
import com.syterel.utils.LuckPermsHook;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;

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
        // Captcha off so registered can finish with /register alone.
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            host.registered("Steve", "secret1");
            // /dgl, then slot 23, then slot 15 on the confirm screen marks the account premium
            // through the menu.
            host.run("Steve /dgl");
            host.await("[Steve] opened menu: ✦ SyteRel ✦");
            host.run("Steve click 23");
            host.await("[Steve] opened menu: Confirm Premium");
            host.run("Steve click 15");
            host.await("[Steve] opened menu: ✦ SyteRel ✦");
            // A UUID different from Steve's stored one, presented under the same premium name.
            UUID other = UUID.fromString("11111111-2222-3333-4444-555555555555");
            host.run("quit Steve", "join Steve 10.0.0.9 " + other);
            host.await("[Steve] kicked: Account Protected");
            DatabaseManager db = SyteRel.getInstance().getDatabaseManager();
            // The history row may appear after the kick, so this polls in "wait 2" steps, at most
            // 50 times, until the other UUID has an entry.
            for (int i = 0; i < 50 && db.getLoginHistory(other, 1).isEmpty(); i++) {
                host.run("wait 2");
            }
            // Exactly one entry is expected under the kicked UUID, and it is PREMIUM_PROTECT.
            assertEquals(List.of("PREMIUM_PROTECT"),
                    db.getLoginHistory(other, 5).stream().map(DatabaseManager.LoginHistoryEntry::action).toList());
        }
    }

    /** The cache mark stands in for the packet path; it is consumed by the join it lets in. */
    @Test
    void verifiedPremiumJoinLogsInOnceThenAsksForLogin() throws Exception {
        // Sessions off so neither rejoin is resumed from a stored session.
        try (TestHost host = new TestHost(dir, "captcha.enabled=false", "session.enabled=false")) {
            host.registered("Steve", "secret1");
            UUID uuid = Bukkit.getPlayer("Steve").getUniqueId();
            // Both flags true turn on auto-login for this UUID before the verification mark is
            // set.
            SyteRel.getInstance().getDatabaseManager().setPremium(uuid, true, true);
            SyteRel.getInstance().getPremiumVerificationCache().markVerified(uuid);
            host.run("quit Steve", "join Steve");
            host.await("[Steve] [SyteRel] Premium verified. Auto-logged in!");
            // No mark exists for this second join, so the plugin asks for /login and shows the
            // usual returning-player title.
            host.run("quit Steve", "join Steve");
            host.await("[Steve] [SyteRel] Premium verification did not complete. Please use /login.");
            host.await("[Steve] title: Welcome Back!");
        }
    }

    /** The LuckPerms API answered by proxies, whose classes are not the API's interfaces, as in LuckPerms. */
    @Test
    void luckPermsNodesMoveToThePremiumUuid() throws Exception {
        UUID offline = UUID.randomUUID();
        UUID premium = UUID.randomUUID();
        // The node is only passed along; every call on it answers null, and the test checks only
        // that this same instance ends up under the new UUID.
        Node node = fake(Node.class, (method, args) -> null);
        // Shared per-UUID store that the fake users read and write; it is mutable so
        // deletePlayerData can remove the offline entry.
        Map<UUID, List<Node>> nodes = new ConcurrentHashMap<>(Map.of(offline, List.of(node)));
        List<UUID> saved = new CopyOnWriteArrayList<>();
        // The fake manager hands out users backed by the shared map, records each saved UUID and
        // removes a UUID's entry on deletePlayerData; anything else answers null.
        UserManager users = fake(UserManager.class, (method, args) -> switch (method) {
            case "loadUser" -> CompletableFuture.completedFuture(user((UUID) args[0], nodes));
            case "saveUser" -> {
                saved.add(((User) args[0]).getUniqueId());
                yield CompletableFuture.completedFuture(null);
            }
            case "deletePlayerData" -> {
                nodes.remove((UUID) args[0]);
                yield CompletableFuture.completedFuture(null);
            }
            default -> null;
        });
        // register is reached reflectively with access checks off, installing a fake API whose
        // every method answers with the user manager.
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, fake(LuckPerms.class, (method, args) -> users));
        // Forces the hook's static availability flag on; the finally block sets it back to null so
        // later tests start unset.
        Field available = LuckPermsHook.class.getDeclaredField("available");
        available.setAccessible(true);
        available.set(null, true);
        try (TestHost host = new TestHost(dir)) {
            // The hook reports through the plugin's log, so it runs while the host is up and await
            // can read the line.
            LuckPermsHook.migrateUser(SyteRel.getInstance(), offline, premium, "Steve");
            host.await("[LuckPerms] Migrated permission data: " + offline + " -> " + premium + " (Steve)");
        } finally {
            available.set(null, null);
        }
        // Only the premium user was saved, the offline entry is gone, and the premium UUID holds
        // the very same node object.
        assertEquals(List.of(premium), saved);
        assertEquals(Set.of(premium), nodes.keySet());
        assertSame(node, nodes.get(premium).get(0));
    }

    /**
     * Builds a fake User whose data() is a NodeMap over the shared map. toCollection returns the
     * UUID's list, or an empty one. add merges into a new immutable list: an absent key gets a
     * one-node list, and an existing list becomes old plus new.
     */
    private static User user(UUID uuid, Map<UUID, List<Node>> nodes) {
        NodeMap data = fake(NodeMap.class, (method, args) -> switch (method) {
            case "toCollection" -> nodes.getOrDefault(uuid, List.of());
            case "add" -> {
                nodes.merge(uuid, List.of((Node) args[0]), (a, b) -> Stream.concat(a.stream(), b.stream()).toList());
                yield null;
            }
            default -> null;
        });
        // Every method except data answers the UUID, which covers getUniqueId.
        return fake(User.class, (method, args) -> method.equals("data") ? data : uuid);
    }

    /**
     * Creates a dynamic proxy for one interface that routes each call to answer by method name and
     * argument array; the unchecked cast holds because the proxy implements exactly type.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answer.apply(method.getName(), args));
    }

    @Test
    void hasJoinedSendsNameAndServerHashAndReadsTheAnswer() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        // Port 0 on loopback lets the system choose a free port, which is read back to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hasJoined", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            queries.add(query);
            byte[] body = bytes("{\"id\":\"069a79f444e94726a5befca90e38aaf5\",\"name\":\"Notch\"}");
            // Only Notch gets a profile; any other name gets 204 with no body, and hasJoined must
            // return null for that.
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
        // The setting sends MojangAuth's requests to the local server for the lifetime of this
        // host.
        try (TestHost host = new TestHost(dir, "premium.session-server=" + url)) {
            // The undashed id in the JSON comes back as a normal dashed UUID.
            assertEquals(UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5"),
                    MojangAuth.hasJoined("Notch", bytes("No"), bytes("tch")));
            assertNull(MojangAuth.hasJoined("jeb_", bytes("je"), bytes("b_")));
            assertNull(MojangAuth.hasJoined("simon", bytes("sim"), bytes("on")));
        } finally {
            server.stop(0);
        }
        // The serverId values are fixed for these inputs. The second keeps a leading minus sign,
        // and the third is 39 hex digits rather than 40, so the value is not zero-padded.
        assertEquals(List.of("username=Notch&serverId=4ed1f46bbe04bc756bcb17c0c7ce3e4632f06a48",
                "username=jeb_&serverId=-7c9d5b0044c130109a5d7b5fb5c317c02b4e28c1",
                "username=simon&serverId=88e16a1019277b15d58faf0541e11910eb756f6"), queries);
    }

    /** A pipeline shaped like the server's: Connection as packet_handler holding the login listener. */
    @Test
    void bridgeFindsLoginListenerSetsProfileStateAndEncryption() {
        Connection connection = new Connection();
        EmbeddedChannel channel = new EmbeddedChannel();
        // A plain handler sits ahead of packet_handler, so the bridge must find the Connection by
        // name or type, not take the first handler.
        channel.pipeline().addLast("decoder", new ChannelInboundHandlerAdapter()).addLast("packet_handler", connection);
        Object listener = NetworkManagerBridge.getLoginListener(NetworkManagerBridge.getConnection(channel));
        assertSame(connection.packetListener, listener);

        UUID uuid = UUID.randomUUID();
        // The key's contents do not matter; only its identity is compared after setupEncryption.
        SecretKey key = new SecretKeySpec(new byte[16], "AES");
        assertTrue(NetworkManagerBridge.setVerifiedProfile(listener, uuid, "Notch"));
        // Each bridge call reports success with true; afterwards the listener holds the given
        // profile and the VERIFYING state, and the connection holds the key.
        assertTrue(NetworkManagerBridge.advanceToReadyToAccept(listener));
        assertTrue(NetworkManagerBridge.enableEncryption(channel, key));
        LoginListener login = (LoginListener) listener;
        assertEquals(new GameProfile(uuid, "Notch"), login.authenticatedProfile);
        assertEquals(LoginListener.State.VERIFYING, login.state);
        // timeUnit stays SECONDS, showing that the bridge leaves that field alone.
        assertEquals(TimeUnit.SECONDS, login.timeUnit);
        assertSame(key, connection.key);
    }

    /**
     * UTF-8 bytes, used for the response body and for both byte arrays passed to hasJoined.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Marker type that the connection's listener field is declared as.
     */
    private interface ServerLoginPacketListener {}

    /**
     * Holds the fields the bridge writes; it starts in HELLO with no profile.
     */
    private static final class LoginListener implements ServerLoginPacketListener {
        enum State { HELLO, KEY, AUTHENTICATING, NEGOTIATING, VERIFYING, ACCEPTED }

        TimeUnit timeUnit = TimeUnit.SECONDS;
        GameProfile authenticatedProfile;
        State state = State.HELLO;
    }

    /**
     * Netty handler that owns the login listener and receives the key through setupEncryption.
     */
    private static final class Connection extends ChannelInboundHandlerAdapter {
        final ServerLoginPacketListener packetListener = new LoginListener();
        SecretKey key;

        /**
         * Only stores the key so the test can compare it.
         */
        void setupEncryption(SecretKey key) {
            this.key = key;
        }
    }
}
