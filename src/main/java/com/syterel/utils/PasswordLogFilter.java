/*
 * Log4j filter that drops "issued server command:" log lines when the command is one of the login,
 * register, change-password or unregister aliases, so the arguments typed with them are not
 * logged. Each overload answers DENY to drop the line or NEUTRAL to leave the decision to the rest
 * of the logging setup. The LogEvent path parses the command with a regex, and the other overloads
 * use a substring test. After disable() every overload returns NEUTRAL.
 */
package com.syterel.utils;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public class PasswordLogFilter extends AbstractFilter {

    /**
     * Aliases are lowercase because every comparison runs on lowercased text.
     */
    private static final Set<String> CENSORED_COMMANDS = Set.of(
            "login", "l",
            "register", "reg",
            "changepassword", "changepw", "cpw",
            "unregister", "unreg"
    );

    /**
     * Volatile so a disable() call on one thread is seen by logging threads.
     */
    private volatile boolean enabled = true;

    public void disable() {
        this.enabled = false;
    }

    // Group 2 is the command name (after an optional namespace prefix); group 3 holds its arguments
    private static final Pattern COMMAND_PATTERN = Pattern.compile(
            "(issued server command: /(?:[a-zA-Z0-9_]+:)?)(\\S+)(\\s+.+)"
    );

    /**
     * Example: "player issued server command: /LOGIN secret" gives group 2 "LOGIN", which becomes
     * "login" and returns DENY; "/login" alone has no arguments, so group 3 fails and the line
     * stays NEUTRAL.
     */
    @Override
    public Result filter(LogEvent event) {
        if (!enabled) return Result.NEUTRAL;
        if (event == null) return Result.NEUTRAL;

        Message message = event.getMessage();
        if (message == null) return Result.NEUTRAL;

        String msg = message.getFormattedMessage();
        if (msg == null || !msg.contains("issued server command:")) return Result.NEUTRAL;

        Matcher matcher = COMMAND_PATTERN.matcher(msg);
        if (matcher.find()) {
            // Lowercased so "/Login" and "/LOGIN" match the lowercase set.
            String command = matcher.group(2).toLowerCase();
            
            // Strip a remaining namespace prefix (e.g. syterel:login)
            if (command.contains(":")) {
                // Only the text after the first colon is kept, so "syterel:login" is compared as
                // "login".
                command = command.substring(command.indexOf(':') + 1);
            }

            if (CENSORED_COMMANDS.contains(command)) {
                return Result.DENY;
            }
        }

        return Result.NEUTRAL;
    }

    /**
     * Sends the Message to the private filter(Message) below.
     */
    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        if (!enabled) return Result.NEUTRAL;
        return filter(msg);
    }

    /**
     * Tests the raw message pattern with params not substituted; the trailing space means "/login
     * x" and "/bukkit:l x" are denied while "/loginx" is not.
     */
    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        if (!enabled) return Result.NEUTRAL;
        if (msg == null || !msg.contains("issued server command:")) return Result.NEUTRAL;
        
        String lower = msg.toLowerCase();
        for (String cmd : CENSORED_COMMANDS) {
            if (lower.contains("/" + cmd + " ") || lower.contains(":" + cmd + " ")) return Result.DENY;
        }
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        if (!enabled) return Result.NEUTRAL;
        // Sends the object's text to the String overload with no logger, level, marker or params.
        if (msg != null) return filter(null, null, null, msg.toString());
        return Result.NEUTRAL;
    }

    /**
     * Same substring test as the String overload, but on the formatted message text.
     */
    private Result filter(Message msg) {
        if (!enabled || msg == null) return Result.NEUTRAL;
        String formatted = msg.getFormattedMessage();
        if (formatted == null || !formatted.contains("issued server command:")) return Result.NEUTRAL;

        String lower = formatted.toLowerCase();
        for (String cmd : CENSORED_COMMANDS) {
            if (lower.contains("/" + cmd + " ") || lower.contains(":" + cmd + " ")) return Result.DENY;
        }
        return Result.NEUTRAL;
    }
}
