/*
 * Reads the plugin's settings from two YAML sources: the main config, fetched from the plugin on
 * every call, and a messages.yml file in the plugin's data folder that is loaded into a field.
 * Each getter looks up one dotted key and falls back to a built-in default when the key is absent.
 * Player-facing text goes through colorize, which turns & color codes into section signs. reload
 * refreshes both sources, and setWhitelistPlayers is the one method that writes anything back to
 * disk.
 */
package com.syterel.config;

import com.syterel.SyteRel;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final SyteRel plugin;
    /**
     * Parsed copy of messages.yml, replaced on each loadMessages call and read through messages().
     */
    private FileConfiguration messages;
    private File messagesFile;

    /**
     * Loads messages.yml right away; the main config is not cached here because each getter
     * fetches it from the plugin.
     */
    public ConfigManager(SyteRel plugin) {
        this.plugin = plugin;
        loadMessages();
    }

    /**
     * reloadConfig only refreshes the main config, so messages.yml is a separate file that has to
     * be re-read here as well.
     */
    public void reload() {
        plugin.reloadConfig();
        loadMessages();
    }
    /**
     * Fetched on every call instead of being stored, so getters see new values as soon as
     * reloadConfig has run.
     */
    private FileConfiguration config() {
        return this.plugin.getConfig();
    }

    /**
     * The bundled messages.yml is copied out only when no file exists (replace flag false), so an
     * edited copy on disk is kept; the file on disk is then parsed.
     */
    private void loadMessages() {
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);
    }

    /**
     * Loads on demand if the field is still null, so callers always go through this accessor
     * rather than the field.
     */
    private FileConfiguration messages() {
        if (messages == null) loadMessages();
        return messages;
    }
    /**
     * The prefix comes back already colorized, and getMessage builds on that result.
     */
    public String getPrefix() {
        return colorize(messages().getString("prefix", "&8[&aDG&fLogin&8] &7"));
    }

    public int getLoginTimeout() {
        return config().getInt("general.login-timeout", 60);
    }

    public int getMaxLoginAttempts() {
        return config().getInt("general.max-login-attempts", 5);
    }

    public boolean isRestrictCommands() {
        return config().getBoolean("general.restrict-commands", true);
    }

    /**
     * Bukkit returns an empty list, not null, when the key is absent; the same holds for the other
     * string-list getters.
     */
    public List<String> getAllowedCommands() {
        return config().getStringList("general.allowed-commands");
    }


    public boolean isPremiumAutoLoginEnabled() {
        return config().getBoolean("premium.enabled", true);
    }

    public String getPremiumSessionServer() {
        return config().getString("premium.session-server",
                "https://sessionserver.mojang.com/session/minecraft/hasJoined");
    }

    public boolean isTwoFactorEnabled() {
        return config().getBoolean("two-factor.enabled", true);
    }

    public String getTwoFactorIssuer() {
        return config().getString("two-factor.issuer", "SyteRel");
    }

    public boolean isWhitelistEnabled() {
        return config().getBoolean("whitelist.enabled", false);
    }

    public List<String> getWhitelistPlayers() {
        return config().getStringList("whitelist.players");
    }

    /**
     * Replaces the whole list and saves config.yml at once, so the change survives a restart; any
     * other in-memory config edits are written in the same save.
     */
    public void setWhitelistPlayers(List<String> players) {
        config().set("whitelist.players", players);
        plugin.saveConfig();
    }


    public boolean isWelcomeEnabled() {
        return config().getBoolean("welcome.enabled", true);
    }

    public List<String> getWelcomeMessages() {
        return config().getStringList("welcome.messages");
    }

    public boolean isAfkEnabled() {
        return config().getBoolean("afk.enabled", false);
    }

    public int getAfkTimeout() {
        return config().getInt("afk.timeout", 30);
    }

    public boolean isUpdateCheckerEnabled() {
        return config().getBoolean("update-checker.enabled", true);
    }

    public int getUpdateCheckerResourceId() {
        return config().getInt("update-checker.resource-id", 0);
    }

    /**
     * The default URL keeps a literal {id} placeholder in its query, and this getter returns it
     * unreplaced.
     */
    public String getUpdateCheckerUrl() {
        return config().getString("update-checker.url",
                "https://api.spigotmc.org/legacy/update.php?resource={id}");
    }

    public boolean isSessionEnabled() {
        return config().getBoolean("session.enabled", true);
    }

    public int getSessionDuration() {
        return config().getInt("session.duration", 30);
    }

    public boolean isSessionRequireSameIp() {
        return config().getBoolean("session.require-same-ip", true);
    }


    public boolean isCaptchaEnabled() {
        return config().getBoolean("captcha.enabled", true);
    }

    public int getCaptchaTimeout() {
        return config().getInt("captcha.captcha-timeout", 45);
    }


    public int getMinPasswordLength() {
        return config().getInt("password.min-length", 6);
    }

    public int getMaxPasswordLength() {
        return config().getInt("password.max-length", 64);
    }

    public boolean isRequireMixedCase() {
        return config().getBoolean("password.require-mixed-case", false);
    }

    public boolean isRequireNumber() {
        return config().getBoolean("password.require-number", false);
    }

    public boolean isRequireSpecialChar() {
        return config().getBoolean("password.require-special-char", false);
    }

    public boolean isBlockCommonPasswords() {
        return config().getBoolean("password.block-common-passwords", true);
    }

    public List<String> getBlockedPasswords() {
        return config().getStringList("password.blocked-passwords");
    }

    // Database
    public String getDatabaseType() {
        return config().getString("database.type", "sqlite");
    }

    public String getSqliteFile() {
        return config().getString("database.sqlite-file", "playerdata.db");
    }

    public String getMysqlHost() {
        return config().getString("database.mysql.host", "localhost");
    }

    public int getMysqlPort() {
        return config().getInt("database.mysql.port", 3306);
    }

    public String getMysqlDatabase() {
        return config().getString("database.mysql.database", "syterel");
    }

    public String getMysqlUsername() {
        return config().getString("database.mysql.username", "root");
    }

    /**
     * Defaults to an empty string rather than null when no password is configured.
     */
    public String getMysqlPassword() {
        return config().getString("database.mysql.password", "");
    }

    public int getMysqlPoolSize() {
        return config().getInt("database.mysql.pool-size", 10);
    }

    public boolean isMysqlUseSsl() {
        return config().getBoolean("database.mysql.use-ssl", false);
    }


    public String getHashAlgorithm() {
        return config().getString("security.hash-algorithm", "BCRYPT");
    }

    public int getBcryptRounds() {
        return config().getInt("security.bcrypt-rounds", 12);
    }

    public int getMaxAccountsPerIp() {
        return config().getInt("security.max-accounts-per-ip", 3);
    }

    public boolean isRateLimitEnabled() {
        return config().getBoolean("security.rate-limit-enabled", true);
    }

    public int getRateLimitWindow() {
        return config().getInt("security.rate-limit-window", 2);
    }

    public boolean isIpChangeAlert() {
        return config().getBoolean("security.ip-change-alert", true);
    }

    public boolean isLogEvents() {
        return config().getBoolean("security.log-events", true);
    }


    public boolean isDiscordEnabled() {
        return config().getBoolean("discord.enabled", false);
    }

    public String getDiscordWebhookUrl() {
        return config().getString("discord.webhook-url", "");
    }

    public String getDiscordBotName() {
        return config().getString("discord.bot-name", "SyteRel Alerts");
    }

    /**
     * Builds the key from the event name, so "login" reads discord.events.login; events not listed
     * default to off.
     */
    public boolean isDiscordEventEnabled(String event) {
        return config().getBoolean("discord.events." + event, false);
    }


    public boolean isMetricsEnabled() {
        return config().getBoolean("metrics.enabled", true);
    }

    public boolean isBlindnessEnabled() {
        return config().getBoolean("effects.blindness", true);
    }

    public boolean isTitlesEnabled() {
        return config().getBoolean("effects.titles.enabled", true);
    }

    public String getLoginTitle() {
        return colorize(messages().getString("titles.login-title", "&a&lWelcome Back!"));
    }

    public String getLoginSubtitle() {
        return colorize(messages().getString("titles.login-subtitle", "&7Use &f/login <password> &7to continue"));
    }

    public String getRegisterTitle() {
        return colorize(messages().getString("titles.register-title", "&e&lNew Player!"));
    }

    public String getRegisterSubtitle() {
        return colorize(messages().getString("titles.register-subtitle", "&7Use &f/register <password> <password> &7to join"));
    }

    public String getCaptchaTitle() {
        return colorize(messages().getString("titles.captcha-title", "&6&lVerification"));
    }

    public String getCaptchaSubtitle() {
        return colorize(messages().getString("titles.captcha-subtitle", "&7Complete the code shown in the GUI"));
    }

    public String getSuccessTitle() {
        return colorize(messages().getString("titles.success-title", "&a&lAuthenticated!"));
    }

    public String getSuccessSubtitle() {
        return colorize(messages().getString("titles.success-subtitle", "&7Welcome to the server"));
    }

    public boolean isActionBarEnabled() {
        return config().getBoolean("effects.action-bar.enabled", true);
    }

    public String getActionBarMessage() {
        return colorize(messages().getString("action-bar", "&c⚠ &7You must authenticate to play &c⚠"));
    }

    public boolean isBossBarEnabled() {
        return config().getBoolean("effects.boss-bar.enabled", true);
    }

    public String getBossBarColor() {
        return config().getString("effects.boss-bar.color", "RED");
    }

    public String getBossBarStyle() {
        return config().getString("effects.boss-bar.style", "SOLID");
    }

    /**
     * Unlike the other text getters, this returns the template without colorize, so the & codes
     * and the {time} placeholder are still present.
     */
    public String getBossBarTitle() {
        return messages().getString("boss-bar", "&c⏳ Time remaining: &f{time}s");
    }

  
    public boolean isGuiEnabled() {
        return config().getBoolean("gui.enabled", true);
    }

    public int getGuiSize() {
        return config().getInt("gui.size", 27);
    }

  
    /**
     * Joins the colorized prefix with the message and colorizes the whole text. An unknown key
     * yields a red fallback line instead of null, so key "x" gives the prefix followed by
     * "§cMissing message: x".
     */
    public String getMessage(String key) {
        return colorize(getPrefix() + messages().getString(key, "&cMissing message: " + key));
    }

    /**
     * Same lookup and fallback as getMessage, without the prefix.
     */
    public String getRawMessage(String key) {
        return colorize(messages().getString(key, "&cMissing message: " + key));
    }

    /**
     * Null becomes an empty string. Every & is replaced by the section sign, so "&aHi" becomes
     * "§aHi", and no other processing is done.
     */
    public static String colorize(String text) {
        if (text == null) return "";
        text = text.replace('&', '§');
        return text;
    }

}
