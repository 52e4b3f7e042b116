package com.syterel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts SyteRel in the stand-in host with the bundled config.yml plus the given overrides, and
 * reads what the console prints. Lines run as typed on the console.
 */
final class TestHost implements AutoCloseable {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Console console;
    /**
     * Offset just past the line the last await matched. Each await searches only after it, so text
     * printed twice needs two awaits.
     */
    private int mark;

    /** Settings are "key=value"; true/false and whole numbers are stored as such. */
    TestHost(Path dir, String... settings) throws Exception {
        File dataFolder = dir.resolve("plugins/SyteRel").toFile();
        dataFolder.mkdirs();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
        // Four bcrypt rounds keep registrations quick.
        config.set("security.bcrypt-rounds", 4);
        config.set("update-checker.enabled", false);
        for (String setting : settings) {
            // Split at the first '=', so a value may contain '='. A setting without one throws.
            String key = setting.substring(0, setting.indexOf('='));
            String value = setting.substring(setting.indexOf('=') + 1);
            // Numeric-looking values become Integer, so a setting cannot be passed as a digit
            // string.
            config.set(key, value.matches("true|false") ? (Object) Boolean.valueOf(value)
                    : value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
        }
        config.save(new File(dataFolder, "config.yml"));
        console = new Console(dir.toFile(), new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    /** Runs each line and returns what was printed from the first of them on. */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) {
            console.execute(line);
        }
        return output().substring(from);
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Waits up to ten seconds for a line containing the text printed after the last await. */
    String await(String text) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            String out = output();
            int at = out.indexOf(text, mark);
            if (at >= 0) {
                int lineEnd = out.indexOf('\n', at);
                mark = lineEnd < 0 ? out.length() : lineEnd;
                return out.substring(out.lastIndexOf('\n', at) + 1, mark);
            }
            // The host waits between polls, so later output can appear.
            console.execute("wait 2");
        }
        return fail("no \"" + text + "\" after mark in:\n" + output().substring(mark));
    }

    /** Registers and logs the player in through the commands, captcha off. */
    void registered(String name, String password) {
        run("join " + name);
        // The first title shows the join was handled before registering.
        await("[" + name + "] title:");
        run(name + " /register " + password + " " + password);
        await("[" + name + "] title: Authenticated!");
    }

    @Override
    public void close() {
        console.execute("stop");
    }
}
