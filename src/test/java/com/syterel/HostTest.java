/*
 * Each test starts a host on its own temporary directory and inspects the text it prints, apart
 * from one file check after shutdown.
 */
package com.syterel;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start and stop, the password log filter, tab completion and placeholders in the stand-in host. */
class HostTest {

    @TempDir
    Path dir;

    @Test
    void startsWithBannerAndStopPassesPlayersThroughDisconnect() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            host.await("SyteRel v1.0.0 enabled!");
            host.await("Database: SQLITE");
            host.await("Hash Algorithm: BCRYPT");
            host.await("Premium Verify: DISABLED");
            host.registered("Steve", "secret1");
            // stop runs while Steve is online; the database file is still on disk after the host
            // closes.
            host.run("stop");
            host.await("SyteRel disabled.");
        }
        assertTrue(dir.resolve("plugins/SyteRel/playerdata.db").toFile().exists());
    }

    @Test
    void passwordCommandsAreKeptOutOfTheLog() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            host.registered("Steve", "secret1");
            // An unknown command still shows in the log, so the log is working, while the
            // /register sent by registered() never appears.
            host.run("Steve /dgl");
            host.await("Steve issued server command: /dgl");
            assertFalse(host.output().contains("issued server command: /register"));
        }
    }

    @Test
    void adminTabCompletionOnlyForOperators() throws Exception {
        try (TestHost host = new TestHost(dir)) {
            host.run("op Alex", "join Alex", "join Bob");
            // The list ends with a newline, so "[tab] \n" means no suggestions at all.
            assertTrue(host.run("tab Alex /syterel f").contains("[tab] forcelogin, forceregister\n"));
            assertTrue(host.run("tab Bob /syterel f").contains("[tab] \n"));
            // Even an operator gets no suggestions for the /login argument.
            assertTrue(host.run("tab Alex /login ").contains("[tab] \n"));
        }
    }

    @Test
    void placeholdersAnswerFromTheExpansion() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            host.run("join Bob");
            // Bob has joined but not registered.
            assertTrue(host.run("papi Bob %syterel_registered% %syterel_authenticated%").contains("[papi] no no"));
            host.registered("Steve", "secret1");
            assertTrue(host.run("papi Steve %syterel_registered% %syterel_authenticated%").contains("[papi] yes yes"));
        }
    }
}
