/*
 * Runs the /syterel admin command. A permission check comes before everything else, then the first
 * argument picks a handler, and each handler answers the sender with prefixed, colour-coded text.
 * The forceregister, resetpassword, lookup and unregister handlers resolve the player, hash
 * passwords and read or write the account store inside an asynchronous scheduler task. They then
 * return to the main thread with runTask to send messages, change auth state, kick or write the
 * audit log. Whitelist edits work on a copy of the configured name list and hand the changed copy
 * back to the config manager. Tab completion follows the same subcommand tree.
 */
package com.syterel.commands;

import com.syterel.SyteRel;
import com.syterel.config.ConfigManager;
import com.syterel.managers.AuthManager;
import com.syterel.utils.PasswordHasher;
import com.syterel.utils.PlayerData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Admin commands: reload, info, forcelogin, forceregister, resetpassword, lookup, unregister and whitelist.
 */
public class AdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin instance: every handler reaches the config manager, database manager, auth
     * manager, GUI config and premium-name cache through it rather than holding them itself.
     */
    private final SyteRel plugin;
    /**
     * Used only inside the main-thread callback of the lookup handler. SimpleDateFormat keeps
     * mutable parsing state and is not thread-safe, so formatting with this shared static instance
     * must stay on one thread. The pattern gives a 24-hour clock with seconds.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Besides storing the plugin, construction registers this same instance as the completer, so
     * command handling and completion share one object.
     */
    public AdminCommand(SyteRel plugin) {
        this.plugin = plugin;
        // The completer is set on "syterel", so plugin.yml must declare that command, otherwise
        // getCommand returns null.
        plugin.getCommand("syterel").setTabCompleter(this);
    }

    /**
     * Returns true on every path, including errors and unknown subcommands, so Bukkit never falls
     * back to printing the usage text from plugin.yml. Each handler sends its own usage hint
     * instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        ConfigManager config = plugin.getConfigManager();

        // Checked before the argument count, so a sender without syterel.admin gets the
        // no-permission message even for a bare /syterel and never sees the help list.
        if (!sender.hasPermission("syterel.admin")) {
            sender.sendMessage(config.getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand word is lower-cased. The remaining arguments reach the handlers
        // exactly as typed, so player names and passwords keep their case.
        switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "info" -> handleInfo(sender);
            case "forcelogin" -> handleForceLogin(sender, args);
            case "forceregister" -> handleForceRegister(sender, args);
            // Both spellings reach the same handler, so resetpw is an accepted shorthand for
            // resetpassword.
            case "resetpassword", "resetpw" -> handleResetPassword(sender, args);
            case "lookup" -> handleLookup(sender, args);
            case "unregister" -> handleAdminUnregister(sender, args);
            case "whitelist" -> handleWhitelist(sender, args);
            default -> sendHelp(sender);
        }
        return true;
    }

    /**
     * Sends fixed help text. Unlike the handler replies, these lines are colourised without the
     * configured prefix.
     */
    private void sendHelp(CommandSender sender) {
        plugin.getConfigManager().getPrefix();
        sender.sendMessage(ConfigManager.colorize("&8&m----------------------------------------"));
        sender.sendMessage(ConfigManager.colorize("  &a&lSyteRel &8- &7Admin Commands"));
        sender.sendMessage(ConfigManager.colorize("&8&m----------------------------------------"));
        sender.sendMessage(ConfigManager.colorize("  &a/syterel reload &8- &7Reload configuration"));
        sender.sendMessage(ConfigManager.colorize("  &a/syterel info &8- &7Show plugin information"));
        sender.sendMessage(ConfigManager.colorize("  &a/syterel forcelogin <player> &8- &7Force login a player"));
        sender.sendMessage(ConfigManager.colorize("  &a/syterel forceregister <player> <password> &8- &7Force register"));
        sender.sendMessage(ConfigManager.colorize("  &a/syterel resetpassword <player> <new_password> &8- &7Reset password"));
        sender.sendMessage(ConfigManager.colorize("  &a/syterel lookup <player> &8- &7View player auth info"));
        sender.sendMessage(ConfigManager.colorize("  &a/syterel unregister <player> &8- &7Delete a player's account"));
        sender.sendMessage(ConfigManager.colorize("  &a/syterel whitelist <add|remove|list> &8- &7Manage whitelist"));
        sender.sendMessage(ConfigManager.colorize("&8&m----------------------------------------"));
    }

    /**
     * Reloads the main config first and the GUI config second. The reply is fetched only after the
     * reload, so it uses the freshly loaded text of the reload-success message.
     */
    private void handleReload(CommandSender sender) {
        plugin.getConfigManager().reload();
        plugin.getGuiConfig().load();
        sender.sendMessage(plugin.getConfigManager().getMessage("reload-success"));
    }

    /**
     * Reads every value from the config manager at call time, so the output reflects the last
     * reload. Durations carry their units in the labels: session duration in minutes, login
     * timeout in seconds.
     */
    private void handleInfo(CommandSender sender) {
        ConfigManager config = plugin.getConfigManager();
        sender.sendMessage(ConfigManager.colorize("&8&m----------------------------------------"));
        sender.sendMessage(ConfigManager.colorize("  &a&lSyteRel &fv" + plugin.getDescription().getVersion()));
        sender.sendMessage(ConfigManager.colorize("&8&m----------------------------------------"));
        sender.sendMessage(ConfigManager.colorize("  &7Database: &f" + config.getDatabaseType().toUpperCase()));
        sender.sendMessage(ConfigManager.colorize("  &7Hash Algorithm: &f" + config.getHashAlgorithm()));
        sender.sendMessage(ConfigManager.colorize("  &7Captcha: &f" + (config.isCaptchaEnabled() ? "&aEnabled" : "&cDisabled")));
        sender.sendMessage(ConfigManager.colorize("  &7Sessions: &f" + (config.isSessionEnabled() ? "&aEnabled" : "&cDisabled")));
        sender.sendMessage(ConfigManager.colorize("  &7Session Duration: &f" + config.getSessionDuration() + " min"));
        sender.sendMessage(ConfigManager.colorize("  &7Login Timeout: &f" + config.getLoginTimeout() + "s"));
        sender.sendMessage(ConfigManager.colorize("  &7Max Login Attempts: &f" + config.getMaxLoginAttempts()));
        sender.sendMessage(ConfigManager.colorize("  &7Max Accounts/IP: &f" + config.getMaxAccountsPerIp()));
        sender.sendMessage(ConfigManager.colorize("  &7BCrypt Rounds: &f" + config.getBcryptRounds()));
        sender.sendMessage(ConfigManager.colorize("&8&m----------------------------------------"));
    }

    // =====================================================================
    // Force Login
    // =====================================================================

    private void handleForceLogin(CommandSender sender, String[] args) {
        // Force login needs exactly a player name. Extra arguments are ignored.
        if (args.length < 2) {
            sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                    "&eUsage: /syterel forcelogin <player>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        // Only online players can be force-logged in, because authentication state lives on the
        // Player object handed to the auth manager.
        if (target == null || !target.isOnline()) {
            sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                    "&cPlayer not found or offline."));
            return;
        }

        // Refusing an already-authenticated player stops the handler from authenticating twice and
        // writing a second FORCE_LOGIN audit entry.
        if (plugin.getAuthManager().isAuthenticated(target)) {
            sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                    "&cThat player is already logged in."));
            return;
        }

        // Authentication happens before any message, so the target is already logged in when told
        // about it. The whole handler runs synchronously on the command thread.
        plugin.getAuthManager().authenticatePlayer(target);
        String msg = plugin.getConfigManager().getMessage("admin-force-login")
                .replace("{player}", target.getName());
        sender.sendMessage(msg);
        target.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                "&aYou have been logged in by an administrator."));

        // The audit entry records the target's IP, not the admin's, and names the sender in the
        // detail text, for example "Forced login by Console" when run from the server console.
        plugin.getDatabaseManager().logAction(target.getUniqueId(), "FORCE_LOGIN",
                AuthManager.getPlayerIp(target), "Forced login by " + sender.getName());
    }

    // =====================================================================
    // Force Register
    // =====================================================================

    private void handleForceRegister(CommandSender sender, String[] args) {
        // The password is the single argument args[2]. Anything after it is dropped, so a password
        // containing spaces is stored as its first word only.
        if (args.length < 3) {
            sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                    "&eUsage: /syterel forceregister <player> <password>"));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !target.isOnline()) {
            sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                    "&cPlayer not found or offline."));
            return;
        }

        // The password and config reference are captured before going async so that both lambdas
        // below use exactly these values.
        String password = args[2];

        ConfigManager config = plugin.getConfigManager();

        // The registration check, the hashing (which can be costly with BCrypt at the configured
        // rounds) and the insert all run off the main thread. Every reply to the sender is
        // scheduled back with runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // An existing account aborts before any hashing, so force register never overwrites a
            // password. Use resetpassword for that.
            if (plugin.getDatabaseManager().isRegistered(target.getUniqueId())) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                                "&cThat player is already registered.")));
                return;
            }

            // Hashed with whatever algorithm and BCrypt cost the config holds at this moment, so a
            // reload between two registrations can give accounts different hash formats.
            String hash = PasswordHasher.hash(password, config.getHashAlgorithm(), config.getBcryptRounds());
            // The IP is read once here and reused both for the stored record and for the audit log
            // entry scheduled below.
            String ip = AuthManager.getPlayerIp(target);

            PlayerData data = new PlayerData(target.getUniqueId(), target.getName(), hash, ip);
            // Registration is written to the database before the main-thread callback is queued,
            // so the player counts as registered by the time they are authenticated.
            plugin.getDatabaseManager().registerPlayer(data);

            // Authentication and messaging go back onto the main thread. The log entry is written
            // last, after both parties have been told.
            Bukkit.getScheduler().runTask(plugin, () -> {
                plugin.getAuthManager().authenticatePlayer(target);

                String msg = config.getMessage("admin-force-register")
                        .replace("{player}", target.getName());
                sender.sendMessage(msg);
                target.sendMessage(ConfigManager.colorize(config.getPrefix() +
                        "&aYour account has been registered by an administrator."));

                plugin.getDatabaseManager().logAction(target.getUniqueId(), "FORCE_REGISTER",
                        ip, "Forced registration by " + sender.getName());
            });
        });
    }

    // =====================================================================
    // Reset Password
    // =====================================================================

    private void handleResetPassword(CommandSender sender, String[] args) {
        // Like force register, the new password is the single argument args[2]. Later arguments
        // are ignored.
        if (args.length < 3) {
            sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                    "&eUsage: /syterel resetpassword <player> <new_password>"));
            return;
        }

        String targetName = args[1];
        String newPassword = args[2];
        ConfigManager config = plugin.getConfigManager();

        // The whole reset runs asynchronously because it may consult the offline-player cache,
        // check registration and hash the password before touching the database.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Try to find player by name
            Player online = Bukkit.getPlayer(targetName);
            UUID uuid = null;

            // An online match gives the UUID directly. Otherwise the name goes through the
            // offline-player cache, and hasPlayedBefore rejects names that have never joined,
            // leaving uuid null. For example, a typo'd name that no one has used ends at "Player
            // not found".
            if (online != null) {
                uuid = online.getUniqueId();
            } else {
                // Try offline player cache
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                if (offlinePlayer.hasPlayedBefore()) {
                    uuid = offlinePlayer.getUniqueId();
                }
            }

            if (uuid == null) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                                "&cPlayer not found.")));
                return;
            }

            // Only existing accounts are updated. An unregistered UUID gets a reply and no write.
            if (!plugin.getDatabaseManager().isRegistered(uuid)) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                                "&cPlayer is not registered.")));
                return;
            }

            String hash = PasswordHasher.hash(newPassword, config.getHashAlgorithm(), config.getBcryptRounds());
            // The password is updated before the session is deleted, so once both steps finish the
            // player has no live session and only the new hash can be used.
            plugin.getDatabaseManager().updatePassword(uuid, hash);

            // Invalidate their current session
            plugin.getDatabaseManager().deleteSession(uuid);

            // uuid is assigned in more than one branch, so it is not effectively final. This copy
            // exists only so the main-thread lambda can capture it.
            UUID finalUuid = uuid;
            Bukkit.getScheduler().runTask(plugin, () -> {
                String msg = config.getMessage("admin-reset-password")
                        .replace("{player}", targetName);
                sender.sendMessage(msg);

                // The player is looked up again by UUID on the main thread because they may have
                // joined or left while the async work ran. The notice is sent only if they are
                // online now.
                Player target = Bukkit.getPlayer(finalUuid);
                if (target != null && target.isOnline()) {
                    target.sendMessage(ConfigManager.colorize(config.getPrefix() +
                            "&eYour password has been reset by an administrator. Use the new password to login."));
                }

                // The logged IP is the acting admin's when the sender is a player, or the literal
                // "console" for any other sender, such as the console or a command block.
                plugin.getDatabaseManager().logAction(finalUuid, "ADMIN_RESET_PW",
                        sender instanceof Player p ? AuthManager.getPlayerIp(p) : "console",
                        "Password reset by " + sender.getName());
            });
        });
    }

    // =====================================================================
    // Lookup
    // =====================================================================

    private void handleLookup(CommandSender sender, String[] args) {
        // Lookup needs only a player name. It reads data and changes nothing.
        if (args.length < 2) {
            sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                    "&eUsage: /syterel lookup <player>"));
            return;
        }

        String targetName = args[1];
        ConfigManager config = plugin.getConfigManager();

        // Name resolution and the database read run asynchronously. Formatting and all output
        // happen in the main-thread callback, which keeps DATE_FORMAT on a single thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Try online first
            Player online = Bukkit.getPlayer(targetName);
            UUID uuid = null;

            if (online != null) {
                uuid = online.getUniqueId();
            } else {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                if (offlinePlayer.hasPlayedBefore()) {
                    uuid = offlinePlayer.getUniqueId();
                }
            }

            if (uuid == null) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                                "&cPlayer not found.")));
                return;
            }

            // A null result means the UUID has no account. That case is reported from the
            // main-thread callback rather than here.
            PlayerData data = plugin.getDatabaseManager().getPlayerData(uuid);

            // Effectively-final copy of uuid for capture by the lambda below.
            UUID finalUuid = uuid;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (data == null) {
                    sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                            "&cPlayer is not registered."));
                    return;
                }

                // Build lookup output
                String header = config.getMessage("admin-lookup-header")
                        .replace("{player}", targetName);
                sender.sendMessage(header);

                sender.sendMessage(config.getMessage("admin-lookup-registered")
                        .replace("{value}", ConfigManager.colorize("&aYes")));
                sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                        "&7UUID: &f" + finalUuid));
                // A last-login value of zero or less is shown as Never. Any positive value is
                // treated as epoch milliseconds and formatted with DATE_FORMAT.
                sender.sendMessage(config.getMessage("admin-lookup-last-login")
                        .replace("{value}", data.getLastLogin() > 0
                                ? DATE_FORMAT.format(new Date(data.getLastLogin())) : "Never"));
                // A missing last IP or registration IP prints as Unknown instead of the text null.
                sender.sendMessage(config.getMessage("admin-lookup-ip")
                        .replace("{value}", data.getLastIp() != null ? data.getLastIp() : "Unknown"));
                sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                        "&7Registration IP: &f" + (data.getRegistrationIp() != null ? data.getRegistrationIp() : "Unknown")));
                sender.sendMessage(config.getMessage("admin-lookup-logins")
                        .replace("{value}", String.valueOf(data.getTotalLogins())));
                sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                        "&7Registered: &f" + DATE_FORMAT.format(new Date(data.getRegisteredAt()))));

                // Online status
                Player target = Bukkit.getPlayer(finalUuid);
                if (target != null && target.isOnline()) {
                    boolean authed = plugin.getAuthManager().isAuthenticated(target);
                    sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                            "&7Online: &aYes &8| &7Authenticated: " + (authed ? "&aYes" : "&cNo")));
                } else {
                    sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                            "&7Online: &cNo"));
                }
            });
        });
    }

    // =====================================================================
    // Whitelist Management
    // =====================================================================

    private void handleWhitelist(CommandSender sender, String[] args) {
        ConfigManager config = plugin.getConfigManager();

        // Every whitelist action needs at least the action word. Only add and remove also need a
        // player name.
        if (args.length < 2) {
            sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                    "&eUsage: /syterel whitelist <add|remove|list|on|off> [player]"));
            return;
        }

        // The action is matched case-insensitively. The player name in args[2] is stored exactly
        // as typed.
        String action = args[1].toLowerCase();

        // Edits are made on this copy and reach the config only through setWhitelistPlayers. A
        // rejected add or remove returns early and leaves the configured list untouched.
        List<String> whitelist = new ArrayList<>(config.getWhitelistPlayers());

        switch (action) {
            case "add" -> {
                if (args.length < 3) {
                    sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                            "&eUsage: /syterel whitelist add <player>"));
                    return;
                }
                String name = args[2];
                // The duplicate check ignores case. With "Steve" on the list, adding "steve" is
                // refused, while a new name is appended with its typed casing.
                if (whitelist.stream().anyMatch(n -> n.equalsIgnoreCase(name))) {
                    sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                            "&c" + name + " is already on the whitelist."));
                    return;
                }
                whitelist.add(name);
                config.setWhitelistPlayers(whitelist);
                sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                        "&aAdded &f" + name + " &ato the whitelist."));
            }
            case "remove" -> {
                if (args.length < 3) {
                    sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                            "&eUsage: /syterel whitelist remove <player>"));
                    return;
                }
                String name = args[2];
                // removeIf deletes every case-insensitive match in one pass. If the list held both
                // "Alex" and "ALEX", removing "alex" would drop both and report success.
                boolean removed = whitelist.removeIf(n -> n.equalsIgnoreCase(name));
                if (!removed) {
                    sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                            "&c" + name + " is not on the whitelist."));
                    return;
                }
                config.setWhitelistPlayers(whitelist);
                sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                        "&aRemoved &f" + name + " &afrom the whitelist."));
            }
            case "list" -> {
                // The count and names come from the copy made above, which matches the configured
                // list because list makes no changes.
                sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                        "&7Whitelist (&f" + whitelist.size() + " &7players):"));
                if (whitelist.isEmpty()) {
                    sender.sendMessage(ConfigManager.colorize("  &8(empty)"));
                } else {
                    for (String name : whitelist) {
                        sender.sendMessage(ConfigManager.colorize("  &8\u2022 &f" + name));
                    }
                }
                sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                        "&7Status: " + (config.isWhitelistEnabled() ? "&aEnabled" : "&cDisabled")));
            }
            // The enabled flag is written straight into the plugin's Bukkit config under
            // whitelist.enabled and saved to disk at once, rather than going through the config
            // manager's setter.
            case "on", "enable" -> {
                plugin.getConfig().set("whitelist.enabled", true);
                plugin.saveConfig();
                sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                        "&aWhitelist mode &lENABLED&a. Only listed players can register."));
            }
            // Turning the mode off changes only the flag. The stored name list stays as it is.
            case "off", "disable" -> {
                plugin.getConfig().set("whitelist.enabled", false);
                plugin.saveConfig();
                sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                        "&cWhitelist mode &lDISABLED&c."));
            }
            default -> sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                    "&eUsage: /syterel whitelist <add|remove|list|on|off> [player]"));
        }
    }

    /**
     * Removes an account entirely. It follows the same name-to-UUID resolution as resetpassword,
     * but reports a not-found name and an unregistered account with one combined message.
     */
    private void handleAdminUnregister(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ConfigManager.colorize(plugin.getConfigManager().getPrefix() +
                    "&eUsage: /syterel unregister <player>"));
            return;
        }

        String targetName = args[1];
        ConfigManager config = plugin.getConfigManager();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Player online = Bukkit.getPlayer(targetName);
            UUID uuid = null;

            if (online != null) {
                uuid = online.getUniqueId();
            } else {
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                if (offlinePlayer.hasPlayedBefore()) {
                    uuid = offlinePlayer.getUniqueId();
                }
            }

            // A null UUID short-circuits the check, so the database is only asked about names that
            // resolved to a UUID.
            if (uuid == null || !plugin.getDatabaseManager().isRegistered(uuid)) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                                "&cPlayer not found or not registered.")));
                return;
            }

            plugin.getDatabaseManager().deletePlayer(uuid);
            // The premium-name cache entry is removed by the name as the admin typed it, so the
            // cache is keyed by whatever string the command received.
            plugin.getPremiumNameCache().remove(targetName);

            UUID finalUuid = uuid;
            Bukkit.getScheduler().runTask(plugin, () -> {
                sender.sendMessage(ConfigManager.colorize(config.getPrefix() +
                        "&aAccount for &f" + targetName + " &ahas been deleted."));

                // After deletion, an online target is kicked with a fixed message. Kicking has to
                // happen on the main thread, which is why it sits in this callback.
                Player target = Bukkit.getPlayer(finalUuid);
                if (target != null && target.isOnline()) {
                    target.kickPlayer(ConfigManager.colorize("&cYour account has been deleted by an administrator."));
                }

                // Logged after the kick, using the same admin-IP-or-"console" rule as the password
                // reset.
                plugin.getDatabaseManager().logAction(finalUuid, "ADMIN_UNREGISTER",
                        sender instanceof Player p ? AuthManager.getPlayerIp(p) : "console",
                        "Account deleted by " + sender.getName());
            });
        });
    }

    // =====================================================================
    // Tab Completion
    // =====================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the admin permission get an empty list, which also suppresses Bukkit's
        // default player-name suggestions.
        if (!sender.hasPermission("syterel.admin")) return List.of();

        // For the first argument, subcommands are filtered by prefix after lower-casing the typed
        // text. For example, "F" offers forcelogin and forceregister.
        if (args.length == 1) {
            List<String> subs = Arrays.asList("reload", "info", "forcelogin", "forceregister",
                    "resetpassword", "lookup", "unregister", "whitelist");
            return subs.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Subcommands that take a player suggest online names only, matched by a
            // case-insensitive prefix, even though resetpassword, lookup and unregister also
            // accept offline names.
            if (List.of("forcelogin", "forceregister", "resetpassword", "lookup", "unregister").contains(sub)) {
                return Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }

            // For the whitelist action, lower-cased prefix matching is used. For example, "o"
            // offers on and off.
            if (sub.equals("whitelist")) {
                return List.of("add", "remove", "list", "on", "off").stream()
                        .filter(s -> s.startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        // Only whitelist add and remove take a third argument, and both are offered online player
        // names.
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist") &&
                (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("remove"))) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // An empty list, rather than null, is returned for every other position. Returning null
        // would make Bukkit fall back to suggesting online player names.
        return List.of();
    }
}
