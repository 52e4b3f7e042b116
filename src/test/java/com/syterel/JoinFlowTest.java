/*
 * Drives the join flow through a host: the captcha menu, read from its title and clicked by
 * inventory slot; the login and AFK timers; and what a player can do before login, judged by the
 * allowed or cancelled line printed for each action. Settings are changed mid-test by editing
 * config.yml on disk and reloading. One test rewires the chat listeners by reflection to reach the
 * other chat path.
 */
package com.syterel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Join flow, captcha, timeouts and what is blocked until login. */
class JoinFlowTest {

    /**
     * Sent as "<name> <action>"; each should be cancelled before login and allowed after, and
     * "attack Carl" targets a logged-in player.
     */
    private static final List<String> ACTIONS =
            List.of("move", "break", "place", "interact", "drop", "pickup", "attack Carl");

    @TempDir
    Path dir;

    @Test
    void newPlayerIsFrozenUntilTheCaptchaIsSolvedThenAskedToRegister() throws Exception {
        // The captcha is on here, as no override turns it off.
        try (TestHost h = new TestHost(dir)) {
            h.run("join Steve");
            h.await("[Steve] title: Verification");
            String menu = h.await("[Steve] opened menu: ");
            String status = h.run("Steve status");
            // While the captcha is open the player cannot walk or fly, is blinded and cannot be
            // hurt, and a boss bar counts down.
            for (String s : List.of("walk speed: 0.0, fly speed: 0.0", "effects: BLINDNESS", "invulnerable: true",
                    "boss bar: ⏳ Time remaining: ")) {
                assertTrue(status.contains(s), status);
            }
            // Closing the menu only reopens it.
            h.run("Steve close");
            h.await("[Steve] opened menu: ");
            int[] code = code(menu);
            // A new menu follows each of the first two correct digits; the third solves the
            // captcha.
            for (int i = 0; i < 3; i++) {
                click(h, "Steve", code[i]);
                if (i < 2) h.await("[Steve] opened menu: ");
            }
            h.await("[Steve] [SyteRel] Captcha solved!");
            h.await("[Steve] title: New Player!");
            h.await("[Steve] [SyteRel] Please register with");
        }
    }

    @Test
    void eachWrongDigitGivesANewCodeAndTheFifthKicks() throws Exception {
        try (TestHost h = new TestHost(dir)) {
            h.run("join Alex");
            String menu = h.await("[Alex] opened menu: ");
            for (int i = 1; i <= 5; i++) {
                // code(menu)[0] % 9 + 1 is never the first digit: 4 gives 5, 9 gives 1, 0 gives 1.
                // The code is read from the latest menu each time because every miss generates a
                // new one.
                click(h, "Alex", code(menu)[0] % 9 + 1);
                if (i < 5) {
                    h.await("[Alex] [SyteRel] Wrong number! New code generated. (" + i + "/5)");
                    menu = h.await("[Alex] opened menu: ");
                }
            }
            h.await("[Alex] kicked: Captcha failed!");
        }
    }

    @Test
    void captchaTimeoutKicks() throws Exception {
        // A one-second timeout, so the kick follows the menu without any click.
        try (TestHost h = new TestHost(dir, "captcha.captcha-timeout=1")) {
            h.run("join Bob");
            h.await("[Bob] opened menu: ");
            h.await("[Bob] kicked: Captcha timed out");
        }
    }

    @Test
    void registeredPlayerIsKickedWhenIdleOrWhenNotLoggedInInTime() throws Exception {
        // The first host only creates the two accounts; the second opens the same directory with
        // captcha on and sessions off, and both still go straight to the login prompt.
        try (TestHost h = new TestHost(dir, "captcha.enabled=false")) {
            h.registered("Steve", "secret1");
            h.registered("Alex", "secret1");
        }
        try (TestHost h = new TestHost(dir, "session.enabled=false", "general.login-timeout=4",
                "afk.enabled=true", "afk.timeout=2")) {
            h.run("join Steve");
            h.await("[Steve] title: Welcome Back!");
            h.await("[Steve] [SyteRel] Please log in with /login <password>");
            h.run("join Alex");
            h.await("[Alex] [SyteRel] Please log in with");
            // Alex keeps moving so only Steve, who stays idle, is kicked for AFK.
            keepActive(h, "Alex", "[Steve] kicked: AFK Timeout");
            // By then between 0 and 3 seconds remain on Alex's login bar, followed by a value of
            // the form 0.xx.
            assertTrue(h.run("Alex status").matches("(?s).*Time remaining: [0-3]s \\(0\\.\\d\\d.*"));
            // Moving does not stop the login timer: Alex is still kicked when it runs out.
            keepActive(h, "Alex", "[Alex] kicked: Login timed out");
        }
    }

    @Test
    void untilLoginCommandsActionsAndChatAreBlockedThenAllWork() throws Exception {
        // Steve and Carl are registered; Steve rejoins and stays logged out, Carl stays logged in,
        // and Ann is new.
        try (TestHost h = new TestHost(dir, "captcha.enabled=false", "session.enabled=false",
                "security.rate-limit-enabled=false")) {
            h.registered("Steve", "secret1");
            h.registered("Carl", "secret1");
            h.run("quit Steve", "join Steve");
            h.await("[Steve] [SyteRel] Please log in with");
            h.run("join Ann");
            h.await("[Ann] title: New Player!");
            h.await("[Ann] [SyteRel] Please register with");

            // Steve's message is shown to no one and brings the login prompt again.
            assertFalse(h.run("Steve chat hi").contains("<Steve> hi"));
            h.await("[Steve] [SyteRel] Please log in with");
            String chat = h.run("Carl chat hello");
            assertTrue(chat.contains("[Carl] <Carl> hello"), chat);
            // Carl's message reaches Carl but neither logged-out player.
            assertFalse(chat.contains("[Steve] <Carl>") || chat.contains("[Ann] <Carl>"), chat);

            assertTrue(h.run("Ann /dgl").contains("[Ann] [SyteRel] Please register with"));
            assertTrue(h.run("Steve /dgl").contains("[Steve] [SyteRel] Please log in with"));
            // The allowed list holds "/Rules", yet "/rules" gets through to the server, which does
            // not know it, while /help is still blocked.
            reconfigure(h, "general.allowed-commands", List.of("/Rules"));
            assertTrue(h.run("Steve /rules").contains("[Steve] Unknown command"));
            assertTrue(h.run("Steve /help").contains("[Steve] [SyteRel] Please log in with"));
            for (String a : ACTIONS) assertTrue(h.run("Steve " + a).contains(": cancelled"), a);
            // Looking around is not blocked.
            assertTrue(h.run("Steve look").contains("[Steve] look: allowed"));
            // A logged-in player cannot hurt one who is logged out.
            assertTrue(h.run("Carl attack Steve").contains("[Carl] attack: cancelled"));

            // The namespaced form of the login command works too.
            h.run("Steve /syterel:login secret1");
            h.await("[Steve] title: Authenticated!");
            for (String a : ACTIONS) assertTrue(h.run("Steve " + a).contains(": allowed"), a);
            assertTrue(h.run("Carl attack Steve").contains("[Carl] attack: allowed"));
            assertTrue(h.run("Steve chat hi").contains("[Carl] <Steve> hi"));
            assertTrue(h.run("Carl chat hey").contains("[Steve] <Carl> hey"));
            // Walk 0.2 and fly 0.1 are Bukkit's defaults; effects, vulnerability and the boss bar
            // are back to normal as well.
            String status = h.run("Steve status");
            for (String s : List.of("walk speed: 0.2, fly speed: 0.1", "effects: none", "invulnerable: false",
                    "boss bar: none")) {
                assertTrue(status.contains(s), status);
            }

            // With restriction off even the unregistered Ann reaches the server's command
            // handling.
            reconfigure(h, "general.restrict-commands", false);
            assertTrue(h.run("Ann /help").contains("[Ann] Unknown command"));
        }
    }

    /** The Paper path is active in the stand-in; Spigot is simulated as SyteRel sees it without AsyncChatEvent. */
    @Test
    void spigotChatPathStandsAsideOnPaperAndAppliesTheRulesWithoutIt() throws Exception {
        try (TestHost h = new TestHost(dir, "captcha.enabled=false")) {
            h.registered("Carl", "secret1");
            h.run("join Ann");
            h.await("[Ann] [SyteRel] Please register with");
            // With both chat paths registered, one message from Ann gives exactly one prompt, so
            // the Spigot path does nothing while the Paper one is active.
            assertEquals(1, prompts(h.run("Ann chat hi", "wait 5")));

            // Clears paperChatActive and unregisters the plugin's AsyncChatEvent listeners,
            // leaving only the Spigot path.
            Field paperChat = SyteRel.class.getDeclaredField("paperChatActive");
            paperChat.setAccessible(true);
            paperChat.set(SyteRel.getInstance(), false);
            AsyncChatEvent.getHandlerList().unregister(SyteRel.getInstance());

            String out = h.run("Ann chat hi", "wait 5");
            // Still exactly one prompt, Ann's message stays hidden and Carl's does not reach her.
            assertEquals(1, prompts(out), out);
            assertFalse(out.contains("<Ann> hi"), out);
            String chat = h.run("Carl chat hello");
            assertTrue(chat.contains("[Carl] <Carl> hello"), chat);
            assertFalse(chat.contains("[Ann] <Carl>"), chat);
        }
    }

    private static int prompts(String out) {
        // Splitting "a P b P" on the prompt P gives three pieces, so two prompts; the -1 limit
        // keeps a trailing empty piece, so a prompt at the very end is counted.
        return out.split("\\[Ann\\] \\[SyteRel\\] Please register with", -1).length - 1;
    }

    /** The three digits of a captcha menu title such as "Captcha » 4 - 7 - 2". */
    private static int[] code(String menuLine) {
        // For "Captcha » 4 - 7 - 2" the part after » is " 4 - 7 - 2", its digits "472", giving {4,
        // 7, 2}.
        return menuLine.substring(menuLine.indexOf('»') + 1).replaceAll("\\D", "").chars().map(c -> c - '0').toArray();
    }

    private static void click(TestHost h, String name, int digit) {
        // Finds the inventory line of the form "<slot>: <item> x<count> [ <digit> ]" and clicks
        // that slot; fails if no slot shows the digit.
        Matcher m = Pattern.compile("(\\d+): \\S+ x\\d+ \\[ " + digit + " \\]").matcher(h.run(name + " inv"));
        assertTrue(m.find(), "no digit " + digit);
        h.run(name + " click " + m.group(1));
    }

    private static void keepActive(TestHost h, String name, String until) {
        // Repeats a move followed by "wait 4" until the expected line appears, failing after 15
        // seconds of wall time.
        for (long end = System.currentTimeMillis() + 15_000; !h.output().contains(until); h.run(name + " move", "wait 4")) {
            assertTrue(System.currentTimeMillis() < end, "no " + until + " in:\n" + h.output());
        }
    }

    private void reconfigure(TestHost h, String key, Object value) throws Exception {
        // Writes the change to config.yml on disk and reloads, so it goes through the plugin's
        // reload path.
        File file = dir.resolve("plugins/SyteRel/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(key, value);
        config.save(file);
        h.run("/syterel reload");
    }
}
