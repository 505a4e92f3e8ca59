// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration): real YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    /**
     * Comments in the text are lost here, and saveToString never writes any, where the server
     * keeps them by default and writes them back.
     */
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            data = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        if (data == null) return;
        if (!(data instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        for (Map.Entry<?, ?> e : m.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
        loadFromString(sb.toString());
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    /** Like the server: a missing or broken file gives an empty configuration, and a broken one is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            if (file.exists()) cfg.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getServer().print("[Server] Cannot load " + file + ": " + e.getMessage());
        }
        return cfg;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            cfg.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getServer().print("[Server] Cannot load configuration from stream: " + e.getMessage());
        }
        return cfg;
    }
}
