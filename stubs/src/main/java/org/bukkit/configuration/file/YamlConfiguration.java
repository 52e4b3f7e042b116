// Stand-in for the Paper server API, for running SyteRel without a server.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Read and written with SnakeYAML (comments are not kept). */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }

    /** A missing file gives an empty configuration, a broken one is logged, as in Bukkit. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.read(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
        } catch (Exception e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.read(in.lines().collect(Collectors.joining("\n")));
        } catch (Exception e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    private void read(String text) {
        Object root = new Yaml().load(text);
        // A top level that is not a map throws IllegalArgumentException here, where Bukkit throws
        // InvalidConfigurationException; either way loadConfiguration logs it and returns an empty
        // configuration.
        if (root instanceof Map<?, ?> m) fill(m);
        else if (root != null) throw new IllegalArgumentException("Top level is not a Map.");
    }
}
