/*
 * Starts an HTTP server on loopback before each test and records every request it gets, answering
 * with whatever latestVersion holds at that moment. The tests then check that a Discord alert is
 * posted only while both the feature and its event are on, that the update check compares the
 * answer with the plugin's own version and skips resource id 0, and that an address where nothing
 * listens only produces warnings.
 */
package com.syterel;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Discord webhook alerts and the start-up update check against an HTTP server on loopback. */
class AlertsTest {

    @TempDir
    Path dir;

    /**
     * Each request as "METHOD URI BODY"; the handler adds from the server's thread while the test
     * polls, hence a blocking queue.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Written by the test and read on the server's thread, so it is volatile.
     */
    private volatile String latestVersion = "";
    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = latestVersion.getBytes(StandardCharsets.UTF_8);
            // An empty answer is sent as 204 with length -1, which tells HttpServer there is no
            // body; otherwise 200 with the byte count.
            exchange.sendResponseHeaders(answer.length == 0 ? 204 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** REGISTER (event off) comes before LOGIN, so the first post shows the event switch works. */
    @Test
    void loginIsPostedOnlyWhileDiscordAndItsEventAreOn() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false", "session.enabled=false",
                "security.rate-limit-enabled=false", "discord.enabled=true", "discord.webhook-url=" + url("/hook"),
                "discord.bot-name=Guard", "discord.events.login=true")) {
            host.registered("Steve", "secret1");
            login(host);
            // Up to ten seconds for the post; its JSON carries the configured bot name and starts
            // the content with the event name and the player.
            String post = requests.poll(10, TimeUnit.SECONDS);
            assertTrue(post.startsWith("POST /hook {\"username\":\"Guard\",\"content\":\"**LOGIN** | Player: Steve"),
                    post);

            // Discord is turned off in the file on disk and picked up through /syterel reload.
            File file = dir.resolve("plugins/SyteRel/config.yml").toFile();
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            config.set("discord.enabled", false);
            config.save(file);
            host.run("/syterel reload");
            login(host);
            // Leaves time for any late post to arrive before the queue is checked empty.
            host.run("wait 20");
            assertNull(requests.poll());
        }
    }

    /**
     * Sessions are off in this test, so each rejoin asks for the password again.
     */
    private static void login(TestHost host) {
        host.run("quit Steve", "join Steve");
        host.await("[Steve] title: Welcome Back!");
        host.run("Steve /login secret1");
        host.await("[Steve] title: Authenticated!");
    }

    @Test
    void updateCheckComparesTheAnswerWithThisVersionAndSkipsResourceIdZero() throws Exception {
        latestVersion = "2.0.0";
        startWithUpdateCheck(42, "A new version 2.0.0 is available (current 1.0.0).");
        // {id} in the configured URL becomes 42; the body is empty, leaving the trailing space.
        assertEquals("GET /v?resource=42 ", requests.poll());
        latestVersion = "1.0.0";
        startWithUpdateCheck(42, "SyteRel is up to date (1.0.0).");
        // Drops the request of the up-to-date run so the next poll only sees the resource-0 run.
        requests.clear();
        startWithUpdateCheck(0, "SyteRel v1.0.0 enabled!");
        assertNull(requests.poll());
    }

    private void startWithUpdateCheck(int resourceId, String expected) throws Exception {
        // Each run gets its own directory from the first six characters of the expected line plus
        // the id: "A new 42", "SyteRe42" and "SyteRe0".
        try (TestHost host = new TestHost(dir.resolve(expected.substring(0, 6) + resourceId),
                "update-checker.enabled=true", "update-checker.resource-id=" + resourceId,
                "update-checker.url=" + url("/v?resource={id}"))) {
            host.await(expected);
            // Leaves time for a request that might still come before the host closes.
            host.run("wait 20");
        }
    }

    @Test
    void unreachableEndpointsOnlyWarn() throws Exception {
        String dead;
        // Binding port 0 and closing the socket straight away leaves a port where nothing listens,
        // so both the update check and the webhook fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            dead = "http://localhost:" + socket.getLocalPort() + "/";
        }
        try (TestHost host = new TestHost(dir, "captcha.enabled=false", "update-checker.enabled=true",
                "update-checker.resource-id=1", "update-checker.url=" + dead, "discord.enabled=true",
                "discord.webhook-url=" + dead, "discord.events.register=true")) {
            // The failed update check only warns, and the host goes on to register Steve
            // afterwards.
            host.await("[WARN] [SyteRel] Update check failed:");
            host.registered("Steve", "secret1");
            host.await("[WARN] [SyteRel] Could not send Discord alert for REGISTER");
        }
    }
}
