/*
 * Each test starts a TestHost on its own temporary directory with config overrides given as
 * key=value strings. It drives players and the console through text commands and checks the lines
 * that run returns or that await waits for. Database state is read directly through the running
 * plugin's DatabaseManager, keyed by the UUID a name maps to. Most tests turn the captcha off so a
 * joining player goes straight to the register or login prompt.
 */
package com.syterel;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import com.syterel.managers.DatabaseManager;
import com.syterel.utils.PasswordHasher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Register, login, password change, unregister, sessions, admin commands and whitelist through the console. */
class AccountsTest {

    /**
     * JUnit gives each test its own empty directory, so accounts and settings written by one test
     * are not seen by the next.
     */
    @TempDir
    Path dir;

    /**
     * Reads the manager from the plugin instance of the host currently running, so call it inside
     * a host block.
     */
    private static DatabaseManager db() {
        return SyteRel.getInstance().getDatabaseManager();
    }

    /**
     * Name-based (MD5, version 3) UUID of "OfflinePlayer:" plus the name, so Steve maps to the
     * UUID of the bytes of "OfflinePlayer:Steve"; the database checks only find joined players if
     * they are stored under this same form.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void registerRefusesBadPasswordsAndIpLimitThenWelcomes() throws Exception {
        // One account per address: Steve registers first from the default address, so Alex's later
        // attempt from the same address is refused.
        try (TestHost host = new TestHost(dir, "captcha.enabled=false", "security.max-accounts-per-ip=1")) {
            host.run("join Steve");
            host.await("[Steve] title: New Player!");
            // Five attempts in one batch, each breaking one rule: two different passwords, three
            // characters, 65 characters against the 64 limit, the username in lower case, and a
            // mixed-case common password; none registers, so the next valid attempt still
            // succeeds.
            String out = host.run("Steve /register secret1 secret2", "Steve /register abc abc",
                    "Steve /register " + "a".repeat(65) + " " + "a".repeat(65), "Steve /register steve steve",
                    "Steve /register PassWord PassWord");
            assertTrue(out.contains("The passwords do not match."), out);
            assertTrue(out.contains("at least 6 characters"), out);
            assertTrue(out.contains("at most 64 characters"), out);
            assertTrue(out.contains("cannot be the same as your username"), out);
            assertTrue(out.contains("That password is too common."), out);
            host.run("Steve /register secret1 secret1");
            host.await("[Steve] title: Authenticated!");
            host.await("[Steve] Welcome, Steve!");
            // The registration itself counts as the first login.
            host.await("[Steve] You have logged in 1 times.");
            host.run("join Alex");
            host.await("[Alex] title: New Player!");
            host.run("Alex /register secret1 secret1");
            host.await("[Alex] [SyteRel] Too many accounts have been registered from your IP address.");
            // The refusal happens before anything is stored.
            assertFalse(db().isRegistered(id("Alex")));
        }
    }

    /** Also the session's other-IP branch: a session from 127.0.0.1 does not log in 10.0.0.2. */
    @Test
    void loginCountsFailuresWarnsOnNewIpRehashesAndKicksAtMax() throws Exception {
        // Rate limiting is off so repeated wrong passwords are judged only by the attempt counter,
        // which kicks at the second failure.
        try (TestHost host = new TestHost(dir, "captcha.enabled=false", "security.rate-limit-enabled=false",
                "general.max-login-attempts=2")) {
            host.registered("Steve", "secret1");
            // Replaces the bcrypt hash from registering with a SHA256 one, so the next correct
            // login can be seen to convert it.
            db().updatePassword(id("Steve"), PasswordHasher.hash("secret1", "SHA256", 0));
            host.run("quit Steve", "join Steve 10.0.0.2");
            host.await("[Steve] [SyteRel] Please log in with /login <password>");
            host.run("Steve /login wrong1");
            host.await("[Steve] [SyteRel] Wrong password. (1/2)");
            host.run("Steve /login secret1");
            host.await("[Steve] [SyteRel] You have logged in.");
            // After the correct login the stored hash is bcrypt again.
            assertEquals("BCRYPT", PasswordHasher.detectAlgorithm(db().getPlayerData(id("Steve")).getPasswordHash()));
            // The warning follows the login because the last known address was 127.0.0.1.
            host.await("[Steve] [SyteRel] ⚠ IP address change detected.");
            // A new join starts the count again at one; the earlier failure is not carried over,
            // so two more failures are needed for the kick.
            host.run("quit Steve", "join Steve 10.0.0.3");
            host.await("[Steve] [SyteRel] Please log in");
            host.run("Steve /login wrong1");
            host.await("(1/2)");
            host.run("Steve /login wrong2");
            // The second failure of this join reaches max-login-attempts=2.
            host.await("[Steve] kicked: Too many failed attempts!");
        }
    }

    @Test
    void changePasswordChecksOldStoresNewAndDropsSession() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false", "security.rate-limit-enabled=false")) {
            host.registered("Steve", "secret1");
            // A session valid for ten more minutes (600,000 ms), so the test can see the password
            // change remove it.
            db().saveSession(id("Steve"), "127.0.0.1", System.currentTimeMillis() + 600_000);
            host.run("Steve /changepassword wrong1 newpass1");
            host.await("[Steve] [SyteRel] Your current password is wrong.");
            host.run("Steve /changepassword secret1 newpass1");
            host.await("[Steve] [SyteRel] Your password has been changed.");
            // Gives the change time to reach the database before it is read below.
            host.run("wait 1");
            assertTrue(PasswordHasher.verify("newpass1", db().getPlayerData(id("Steve")).getPasswordHash(), "BCRYPT"));
            // The session saved above no longer counts once the password has changed.
            assertFalse(db().hasValidSession(id("Steve"), null));
        }
    }

    @Test
    void unregisterChecksPasswordThenDeletesAndKicks() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            host.registered("Steve", "secret1");
            // A wrong password leaves the account in place; only the right one deletes it and
            // kicks the player.
            host.run("Steve /unregister wrong1");
            host.await("[Steve] [SyteRel] Wrong password.");
            host.run("Steve /unregister secret1");
            host.await("[Steve] kicked: Your account has been deleted.");
            assertFalse(db().isRegistered(id("Steve")));
        }
    }

    @Test
    void sessionRestoresFromSameIpAndFromAnyIpWhenNotRequired() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            host.registered("Steve", "secret1");
            host.run("quit Steve");
            for (int i = 0; i < 200 && !db().hasValidSession(id("Steve"), "127.0.0.1"); i++) {
                host.run("wait 1");
            }
            host.run("join Steve");
            host.await("[Steve] [SyteRel] Welcome back! Your session was restored.");
            // A join from another address still needs a login while session.require-same-ip keeps
            // its default.
            host.run("quit Steve", "join Steve 10.0.0.2");
            host.await("[Steve] [SyteRel] Please log in");
            // Changes the setting in memory only, without a reload; the next join already reads
            // the new value.
            SyteRel.getInstance().getConfig().set("session.require-same-ip", false);
            host.run("quit Steve", "join Steve 10.0.0.2");
            host.await("[Steve] [SyteRel] Welcome back! Your session was restored.");
        }
    }

    @Test
    void adminCommandsFromConsoleAndOperatorButNotOthers() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            // Carl is made operator before he joins, Dave is not; commands without a name prefix
            // come from the console.
            host.run("op Carl");
            host.registered("Carl", "carlpw1");
            host.registered("Dave", "davepw1");
            assertTrue(host.run("/syterel info").contains("[Console]   Database: SQLITE"));
            assertTrue(host.run("Carl /syterel reload").contains("[Carl] [SyteRel] Configuration reloaded."));
            host.run("join Bob");
            host.await("[Bob] title: New Player!");
            host.run("join Eve");
            host.await("[Eve] title: New Player!");
            // Bob and Eve are online but unregistered, so forceregister and forcelogin act on live
            // players.
            host.run("/syterel forceregister Bob bobpass1");
            host.await("[Console] [SyteRel] Registered an account for Bob.");
            host.run("Carl /syterel forcelogin Eve");
            host.await("[Eve] title: Authenticated!");
            host.run("Carl /syterel resetpassword Bob bobpass2");
            host.await("[Carl] [SyteRel] Password reset for Bob.");
            assertTrue(PasswordHasher.verify("bobpass2", db().getPlayerData(id("Bob")).getPasswordHash(), "BCRYPT"));
            host.run("/syterel lookup Bob");
            host.await("[Console] [SyteRel] Account info for Bob:");
            // Bob shows as authenticated although only Eve was force-logged in, so forceregister
            // logged Bob in as well.
            host.await("[Console] [SyteRel] Online: Yes | Authenticated: Yes");
            host.run("Carl /syterel unregister Bob");
            host.await("[Bob] kicked: Your account has been deleted by an administrator.");
            assertFalse(db().isRegistered(id("Bob")));
            // Dave is registered and logged in but not an operator, so the admin command is
            // refused.
            assertTrue(host.run("Dave /syterel info").contains("[Dave] [SyteRel] You do not have permission to do that."));
        }
    }

    @Test
    void whitelistKicksUnlistedNewNamesOnly() throws Exception {
        try (TestHost host = new TestHost(dir, "captcha.enabled=false")) {
            host.registered("Steve", "secret1");
            // Steve registers and quits before the whitelist is switched on, with only Gus on the
            // list.
            String out = host.run("quit Steve", "/syterel whitelist add Gus", "/syterel whitelist on",
                    "/syterel whitelist list");
            assertTrue(out.contains("• Gus") && out.contains("Status: Enabled"), out);
            // Hank is neither listed nor registered and is kicked at join.
            host.run("join Hank");
            host.await("[Hank] kicked: Not Whitelisted");
            host.run("join Gus");
            host.await("[Gus] title: New Player!");
            // Steve is not on the list but already has an account, so he is let in; any title line
            // shows he got past the join check.
            host.run("join Steve");
            host.await("[Steve] title:");
            // Removing Gus and turning the list off lets the unlisted Hank join as a new player.
            out = host.run("/syterel whitelist remove Gus", "/syterel whitelist off", "join Hank");
            assertTrue(out.contains("Removed Gus") && out.contains("DISABLED"), out);
            host.await("[Hank] title: New Player!");
            // Checked over the whole output, so Steve was not kicked at any point.
            assertFalse(host.output().contains("[Steve] kicked"));
        }
    }

    @Test
    void hasherDetectsAndVerifiesEachFormatAndRejectsUnknown() {
        // The hasher is tested without a host, on one hash of each format.
        String bcrypt = PasswordHasher.hash("secret1", "BCRYPT", 4);
        // A fixed hash in the $SHA$salt$hex form, so detection is tested on stored data and not
        // only on fresh output.
        String sha = "$SHA$0123456789abcdef$0d8a5bc0ac4854ad89bb65b32d4db26d6791a1671cac09f3a512d41ef91d097b";
        assertEquals("BCRYPT", PasswordHasher.detectAlgorithm(bcrypt));
        assertEquals("SHA256", PasswordHasher.detectAlgorithm(sha));
        assertEquals("SHA256", PasswordHasher.detectAlgorithm(PasswordHasher.hash("secret1", "SHA256", 0)));
        // The algorithm argument never matches the stored format, so verification follows the
        // hash's own prefix; the bcrypt hash with its first four characters replaced by $2y$
        // verifies too.
        for (String hash : new String[] {bcrypt, "$2y$" + bcrypt.substring(4), sha}) {
            assertTrue(PasswordHasher.verify("secret1", hash, "SHA256"), hash);
            assertFalse(PasswordHasher.verify("secret2", hash, "BCRYPT"), hash);
        }
        // Plain text, a $SHA$ hash cut short and null are all UNKNOWN and never verify.
        for (String hash : new String[] {"secret1", "$SHA$0123", null}) {
            assertEquals("UNKNOWN", PasswordHasher.detectAlgorithm(hash));
            assertFalse(PasswordHasher.verify("secret1", hash, "BCRYPT"));
        }
        // A bcrypt prefix followed by garbage gives false rather than an exception.
        assertFalse(PasswordHasher.verify("secret1", "$2a$broken", "BCRYPT"));
    }
}
