package com.syterel.config;

import com.syterel.SyteRel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Menu titles, item names and lore from gui.yml in the data folder, kept apart from messages.yml
 * so menus can be restyled on their own. Loaded once here and again by /syterel reload.
 */
public class GuiConfig {

    /**
     * The configuration is replaced as a whole on reload, so a reader sees either the old file or
     * the new one, never a mix.
     */
    private final SyteRel plugin;
    private FileConfiguration gui;

    public GuiConfig(SyteRel plugin) {
        this.plugin = plugin;
        load();
    }

    /**
     * Copies the bundled gui.yml out only when no file exists, so a server owner's edited copy is
     * never overwritten.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), "gui.yml");
        if (!file.exists()) {
            plugin.saveResource("gui.yml", false);
        }
        // A malformed gui.yml loads as an empty configuration, so every menu text then shows as
        // "Missing:" instead of the plugin failing.
        gui = YamlConfiguration.loadConfiguration(file);
    }

    public String get(String key) {
        return get(key, Collections.emptyMap());
    }

    /**
     * Placeholders are filled before colorizing, so values that carry '&' codes (such as
     * "&aEnabled") come out coloured. An absent key shows as visible "Missing:" text, which
     * SettingsGUI also tests for.
     */
    public String get(String key, Map<String, String> placeholders) {
        String text = gui.getString(key);
        if (text == null) {
            return ConfigManager.colorize("&cMissing: " + key);
        }
        return ConfigManager.colorize(fill(text, placeholders));
    }

    public List<String> getLore(String key) {
        return getLore(key, Collections.emptyMap());
    }

    /**
     * An absent key gives an empty list, so the item simply has no lore.
     */
    public List<String> getLore(String key, Map<String, String> placeholders) {
        List<String> lore = new ArrayList<>();
        for (String line : gui.getStringList(key)) {
            lore.add(ConfigManager.colorize(fill(line, placeholders)));
        }
        return lore;
    }

    /**
     * A "{key}" with no entry in the map is left as written. With {"state" -> "&aEnabled"},
     * "Session: {state}" becomes "Session: &aEnabled", and colorize then turns that green.
     */
    private static String fill(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }
}
