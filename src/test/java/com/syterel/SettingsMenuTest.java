/*
 * Tests the /dgl settings menu by typing commands and clicks into TestHost, then reading the
 * printed inventory lines, item lore and messages. Each test starts its host through start, which
 * turns the captcha off and keeps the host in a field so set can edit a YAML file and reload
 * mid-test. Most menu steps follow one pattern: click, await the menu title to be sure the screen
 * changed, then inspect inv output or lore. The two-factor tests compute expected codes with code,
 * which derives a TOTP value from the Base32 secret without going through TOTP.
 */
package com.syterel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.syterel.utils.TOTP;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The /dgl settings menu, its sub-menus and two-factor login, driven through the console. */
class SettingsMenuTest {

    /**
     * Text printed when the main menu opens; awaiting it confirms a click landed back on that
     * menu.
     */
    private static final String SETTINGS = "opened menu: ✦ SyteRel ✦";

    @TempDir
    Path dir;

    /**
     * Set by start so set can reload through the running host.
     */
    private TestHost host;

    @Test
    void menuShowsAccountItemsOnlyWhenLoggedInAndEnabled() throws Exception {
        // Command restriction off so Bob, who joined without logging in, can run /dgl and get the
        // menu's own refusal.
        try (TestHost h = start("general.restrict-commands=false")) {
            h.run("join Bob", "Bob /dgl");
            h.await("[Bob] [SyteRel] You must be logged in to access settings.");
            h.registered("Steve", "secret1");
            h.run("Steve /dgl");
            h.await(SETTINGS);
            // inv prints one line per filled slot as slot, material, count and name; slots 19 and
            // 25 are matched on material only.
            String inv = h.run("Steve inv");
            for (String item : new String[] {"4: PLAYER_HEAD x1 Steve", "21: ENDER_EYE x1 Sessions: ON",
                    "23: GRAY_DYE x1 Premium Auto-Login: OFF", "30: PAPER x1 2FA: OFF", "31: WRITABLE_BOOK x1 Login History",
                    "32: SHIELD x1 Security Info", "49: ARROW x1 Close", "19: TRIPWIRE_HOOK", "25: BARRIER"}) {
                assertTrue(inv.contains("[Steve] " + item), item);
            }
            // Lore lines are joined with | and colour codes (§ plus one character) are stripped,
            // so the pattern checks both dates, a login count of 1 and the last IP with its final
            // octet masked.
            String head = String.join("|", lore(4)).replaceAll("§.", "");
            assertTrue(head.matches("Registered: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|Last login: \\d{4}-.*"
                    + "\\|Total logins: 1\\|Last IP: 127\\.0\\.0\\.\\*\\*\\*"), head);
            // The Security Info lore mirrors the active config: BCRYPT hashing, alerts and rate
            // limiting on, five attempts.
            assertEquals("Password hashing: BCRYPT|IP change alerts: Enabled|Rate limiting: Enabled|Max login attempts: 5",
                    String.join("|", lore(32)).replaceAll("§.", ""));
            set("config.yml", "gui.enabled", false);
            // The menu is closed first, so the second /dgl is a fresh open after gui.enabled was
            // turned off and reloaded.
            h.run("Steve close", "Steve /dgl");
            h.await("[Steve] [SyteRel] Settings GUI is disabled.");
        }
    }

    @Test
    void sessionToggleFlipsFlagAndDeletesStoredSession() throws Exception {
        try (TestHost h = start()) {
            h.registered("Steve", "secret1");
            // Rejoining from the same address restores the session, and a session then exists for
            // any IP.
            h.run("quit Steve", "wait 10", "join Steve");
            h.await("Your session was restored.");
            UUID uuid = Bukkit.getPlayer("Steve").getUniqueId();
            assertTrue(SyteRel.getInstance().getDatabaseManager().hasValidSession(uuid, null));
            h.run("Steve /dgl");
            h.await(SETTINGS);
            // Slot 21 toggles sessions: turning them off swaps in ENDER_PEARL and deletes the
            // stored session at once; turning them on swaps the item back.
            h.run("Steve click 21");
            h.await(SETTINGS);
            assertTrue(h.run("Steve inv").contains("21: ENDER_PEARL x1 Sessions: OFF"));
            assertFalse(SyteRel.getInstance().getDatabaseManager().hasValidSession(uuid, null));
            h.run("Steve click 21");
            h.await(SETTINGS);
            assertTrue(h.run("Steve inv").contains("21: ENDER_EYE x1 Sessions: ON"));
        }
    }

    @Test
    void premiumGoesThroughConfirmAndTurnsAutoLoginOffAgain() throws Exception {
        try (TestHost h = start()) {
            h.registered("Steve", "secret1");
            h.run("Steve /dgl");
            h.await(SETTINGS);
            // Slot 23 first opens a confirmation: slot 11 there backs out without marking the
            // name, and slot 15 confirms.
            h.run("Steve click 23");
            h.await("opened menu: Confirm Premium");
            h.run("Steve click 11");
            h.await(SETTINGS);
            assertFalse(SyteRel.getInstance().getPremiumNameCache().isPremium("Steve"));
            h.run("Steve click 23");
            h.await("opened menu: Confirm Premium");
            h.run("Steve click 15");
            h.await(SETTINGS);
            assertTrue(h.run("Steve inv").contains("23: LIME_DYE x1 Premium Auto-Login: ON"));
            assertTrue(SyteRel.getInstance().getPremiumNameCache().isPremium("Steve"));
            // With auto-login on, slot 23 turns it off with no confirm step, yet the database
            // still lists the player as premium.
            h.run("Steve click 23");
            h.await(SETTINGS);
            assertTrue(h.run("Steve inv").contains("23: GRAY_DYE x1 Premium Auto-Login: OFF"));
            assertTrue(SyteRel.getInstance().getDatabaseManager().isPremiumPlayer(Bukkit.getPlayer("Steve").getUniqueId()));
        }
    }

    @Test
    void twoFactorAsksForCodeAfterPasswordUntilDisabled() throws Exception {
        // Rate limiting off so a wrong code does not lock the login; sessions off so each relog
        // has to use the password.
        try (TestHost h = start("two-factor.issuer=Test Realm", "security.rate-limit-enabled=false", "session.enabled=false")) {
            h.registered("Steve", "secret1");
            h.run("Steve /dgl");
            h.await(SETTINGS);
            h.run("Steve click 30");
            // Slot 30 starts setup and prints the secret; the link must carry the same secret,
            // with the issuer's space encoded as %20.
            String secret = h.await("Secret: ").replaceAll(".*Secret: ", "");
            assertTrue(h.await("Or use this link: ").endsWith(
                    " otpauth://totp/Test%20Realm:Steve?secret=" + secret + "&issuer=Test%20Realm"));

            set("config.yml", "two-factor.enabled", false);
            // With two-factor disabled in config, the password alone logs in and slot 30 shows a
            // black pane instead of the toggle.
            relog(h);
            h.await("[Steve] title: Authenticated!");
            h.run("Steve /dgl");
            h.await(SETTINGS);
            assertTrue(h.run("Steve inv").contains("30: BLACK_STAINED_GLASS_PANE"));

            set("config.yml", "two-factor.enabled", true);
            relog(h);
            h.await("Enter your 2FA code:");
            // step + 3 is at least two steps from the moment the server checks, even if the step
            // rolls over meanwhile, so it misses the one-step window and counts as the first
            // failed try.
            long step = System.currentTimeMillis() / 30_000;
            h.run("Steve /login " + code(secret, step + 3));
            h.await("Invalid 2FA code. (1/5)");
            h.run("Steve /login " + code(secret, System.currentTimeMillis() / 30_000));
            h.await("[Steve] title: Authenticated!");
            h.run("Steve /dgl");
            h.await(SETTINGS);
            assertTrue(h.run("Steve inv").contains("30: NETHER_STAR x1 2FA: ON"));
            // Clicking slot 30 while 2FA is on turns it off and removes the stored secret.
            h.run("Steve click 30");
            h.await(SETTINGS);
            assertTrue(h.run("Steve inv").contains("30: PAPER x1 2FA: OFF"));
            assertNull(SyteRel.getInstance().getDatabaseManager().getTwoFactorSecret(Bukkit.getPlayer("Steve").getUniqueId()));
        }
    }

    /** Codes one step either side of now pass; two steps off, letters, or a leading zero dropped do not. */
    @Test
    void verifyCodeAcceptsOneStepOfDrift() throws Exception {
        String secret = TOTP.generateSecret();
        String seen;
        long step;
        // The five checks repeat if the 30-second step changed while they ran, so every code is
        // judged against one fixed current step, giving nyyyn for offsets -2 to +2.
        do {
            step = System.currentTimeMillis() / 30_000;
            StringBuilder b = new StringBuilder();
            for (int d = -2; d <= 2; d++) {
                b.append(TOTP.verifyCode(secret, code(secret, step + d)) ? 'y' : 'n');
            }
            seen = b.toString();
        } while (step != System.currentTimeMillis() / 30_000);
        assertEquals("nyyyn", seen);
        assertFalse(TOTP.verifyCode(secret, "abcdef"));
        String code;
        // Draws fresh secrets until the current code starts with 0, so the five-digit form can be
        // tried.
        do {
            secret = TOTP.generateSecret();
            code = code(secret, System.currentTimeMillis() / 30_000);
        } while (code.charAt(0) != '0');
        assertFalse(TOTP.verifyCode(secret, code.substring(1)));
    }

    @Test
    void historyListsActionsNewestFirstAndGoesBack() throws Exception {
        // Rate limiting off so the wrong password only logs a failure; sessions off so the rejoin
        // asks for /login.
        try (TestHost h = start("security.rate-limit-enabled=false", "session.enabled=false")) {
            h.registered("Steve", "secret1");
            h.run("quit Steve", "join Steve");
            h.await("[Steve] title: Welcome Back!");
            h.run("Steve /login wrong1");
            h.await("Wrong password. (1/5)");
            h.run("Steve /login secret1");
            h.await("[Steve] title: Authenticated!");
            h.run("Steve /dgl");
            h.await(SETTINGS);
            h.run("Steve click 31");
            h.await("opened menu: Login History");
            // History fills from slot 9, newest first: the login, the failed try, then
            // registration, with slot 12 holding a black item rather than an entry.
            assertTrue(h.run("Steve inv").contains("[Steve] 9: LIME_CONCRETE x1 Login\n[Steve] 10: RED_CONCRETE x1 Failed Login\n"
                    + "[Steve] 11: YELLOW_CONCRETE x1 Registered\n[Steve] 12: BLACK"));
            // The failed entry's lore shows the time and the IP, masked after its third octet.
            assertTrue(String.join("|", lore(10)).replaceAll("§.", "")
                    .matches("Time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|IP: 127\\.0\\.0\\.\\*\\*\\*"));
            // Slot 22 in the history menu returns to settings.
            h.run("Steve click 22");
            h.await(SETTINGS);

            set("config.yml", "security.log-events", false);
            // With log-events off before Alex registers, nothing is recorded for Alex, so slot 13
            // shows the empty placeholder.
            h.registered("Alex", "secret1");
            h.run("Alex /dgl");
            h.await("[Alex] " + SETTINGS);
            h.run("Alex click 31");
            h.await("[Alex] opened menu: Login History");
            assertTrue(h.run("Alex inv").contains("13: PAPER x1 No history yet"));
        }
    }

    @Test
    void passwordDeleteAndCloseItemsCloseTheMenu() throws Exception {
        try (TestHost h = start()) {
            h.registered("Steve", "secret1");
            // Each pair is a settings slot and the message it prints; all three must leave no menu
            // open.
            for (String[] click : new String[][] {{"19", "Use /changepassword"}, {"25", "Use /unregister"}, {"49", "closed menu"}}) {
                h.run("Steve /dgl");
                h.await(SETTINGS);
                h.run("Steve click " + click[0]);
                h.await(click[1]);
                assertTrue(h.run("Steve inv").contains("[Steve] menu: none"));
            }
        }
    }

    @Test
    void reloadRereadsGuiYml() throws Exception {
        try (TestHost h = start()) {
            h.registered("Steve", "secret1");
            set("gui.yml", "settings.history.name", "&dPast Logins");
            set("gui.yml", "login-history.actions.REGISTER", null);
            // Both edits take effect through the reload; with its label removed, REGISTER appears
            // under its raw action name and keeps its yellow item.
            h.run("Steve /dgl");
            h.await(SETTINGS);
            assertTrue(h.run("Steve inv").contains("31: WRITABLE_BOOK x1 Past Logins"));
            h.run("Steve click 31");
            h.await("opened menu: Login History");
            assertTrue(h.run("Steve inv").contains("9: YELLOW_CONCRETE x1 REGISTER"));
        }
    }

    /**
     * captcha.enabled=false goes first, and TestHost applies settings in order, so a later setting
     * of the same key still overrides it.
     */
    private TestHost start(String... settings) throws Exception {
        String[] all = new String[settings.length + 1];
        all[0] = "captcha.enabled=false";
        System.arraycopy(settings, 0, all, 1, settings.length);
        host = new TestHost(dir, all);
        return host;
    }

    /** Edits a file in the data folder, then reloads through the admin command. */
    private void set(String file, String key, Object value) throws Exception {
        // Paths are relative to the data folder TestHost created; setting a key to null removes
        // it, as the REGISTER label edit uses.
        File f = dir.resolve("plugins/SyteRel/" + file).toFile();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(f);
        yaml.set(key, value);
        yaml.save(f);
        // Awaiting the reload message makes sure the next step sees the new values.
        host.run("/syterel reload");
        host.await("Configuration reloaded.");
    }

    /**
     * Does not wait for the login result; callers await what they expect, either Authenticated or
     * the 2FA prompt.
     */
    private void relog(TestHost h) {
        h.run("quit Steve", "join Steve");
        h.await("[Steve] title: Welcome Back!");
        h.run("Steve /login secret1");
    }

    /**
     * Reads from Steve's open top inventory, so it applies only while Steve has a menu open.
     */
    private static List<String> lore(int slot) {
        return Bukkit.getPlayer("Steve").getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore();
    }

    private static String code(String secret, long step) throws Exception {
        // Base32 decoding: each character adds five bits to buffer, and once eight or more are
        // pending one byte is written. After two characters, bits is 10, buffer >> 2 is written
        // and two bits stay pending. write keeps only the low eight bits, so older bits shifted
        // above them do not matter.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : secret.toCharArray()) {
            buffer = buffer << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            if ((bits += 5) >= 8) key.write(buffer >> (bits -= 8));
        }
        // HMAC-SHA1 over the step as an 8-byte big-endian counter.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // The low four bits of the last of the 20 hash bytes pick an offset. Four bytes from there
        // are read as an int with the sign bit cleared, and the remainder modulo 1,000,000 is
        // zero-padded to six digits.
        return String.format("%06d", (ByteBuffer.wrap(hash, hash[19] & 15, 4).getInt() & 0x7fffffff) % 1_000_000);
    }
}
