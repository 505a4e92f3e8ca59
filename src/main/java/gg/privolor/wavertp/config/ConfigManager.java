package gg.privolor.wavertp.config;

import gg.privolor.wavertp.WaveRTP;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages plugin configuration files with auto-updating defaults
 * Merges new default keys into existing configs automatically
 */
public final class ConfigManager {

    private final WaveRTP plugin;
    private FileConfiguration messagesConfig;
    private FileConfiguration zonesConfig;
    private FileConfiguration portalsConfig;
    private FileConfiguration rtpMenuConfig;
    private FileConfiguration queueMenuConfig;
    private FileConfiguration partyMenuConfig;

    private File messagesFile;
    private File zonesFile;
    private File portalsFile;
    private File rtpMenuFile;
    private File queueMenuFile;
    private File partyMenuFile;

    public ConfigManager(WaveRTP plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        // Save default config files on first run
        plugin.saveDefaultConfig();
        // Re-read from disk so getConfig reflects the file saveDefaultConfig may just have
        // written.
        plugin.reloadConfig();

        // Merge defaults into existing config.yml
        mergeDefaultsForConfig();

        messagesFile = ensureResource("messages.yml");

        // zone data: use zone.yml if it exists, otherwise zones.yml
        File zoneNew = new File(plugin.getDataFolder(), "zone.yml");
        // A zone.yml in the data folder wins, and zones.yml is then never created. Either file is
        // still merged against the bundled zones.yml, and saveZones writes back to whichever file
        // was picked here.
        zonesFile = zoneNew.exists() ? zoneNew : ensureResource("zones.yml");

        File portalNew = new File(plugin.getDataFolder(), "portal.yml");
        portalsFile = portalNew.exists() ? portalNew : ensureResource("portals.yml");

        rtpMenuFile = ensureResource("menus/rtp.yml");
        queueMenuFile = ensureResource("menus/queue.yml");
        partyMenuFile = ensureResource("menus/party.yml");

        // Load configs with auto-update
        messagesConfig = loadAndMergeDefaults(messagesFile, "messages.yml");
        zonesConfig = loadAndMergeDefaults(zonesFile, "zones.yml");
        portalsConfig = loadAndMergeDefaults(portalsFile, "portals.yml");
        // Menu files get no key merge. A broken or empty menu is swapped for the bundled copy in
        // memory only, and the file on disk is left as it is.
        rtpMenuConfig = loadMenuConfig(rtpMenuFile, "menus/rtp.yml");
        queueMenuConfig = loadMenuConfig(queueMenuFile, "menus/queue.yml");
        partyMenuConfig = loadMenuConfig(partyMenuFile, "menus/party.yml");
    }

    private FileConfiguration loadMenuConfig(File file, String defaultResourcePath) {
        YamlConfiguration cfg = new YamlConfiguration();

        try {
            cfg.load(file);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Invalid YAML syntax in menu file '" + file.getName() + "' (" + defaultResourcePath + "): " + e.getMessage() + ". Falling back to default.");
            return loadBundledDefault(defaultResourcePath);
        }

        // A file holding only comments or whitespace parses without error but has no top-level
        // keys.
        if (cfg.getKeys(false).isEmpty()) {
            plugin.getLogger().warning("Menu file '" + file.getName() + "' is empty. Falling back to default.");
            return loadBundledDefault(defaultResourcePath);
        }

        // Missing 'title' or 'items' only logs a warning; the partial config is still returned.
        if (!cfg.contains("title")) {
            plugin.getLogger().warning("Menu file '" + file.getName() + "' is missing 'title'. Using fallback title.");
        }

        if (!cfg.isConfigurationSection("items")) {
            plugin.getLogger().warning("Menu file '" + file.getName() + "' is missing 'items' section.");
        }

        return cfg;
    }

    private FileConfiguration loadBundledDefault(String defaultResourcePath) {
        try (InputStream in = plugin.getResource(defaultResourcePath)) {
            if (in != null) {
                return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // A missing bundled resource (null stream) and a read failure both end in an empty
            // config rather than null.
            plugin.getLogger().log(Level.WARNING, "Failed to load bundled default for " + defaultResourcePath, e);
        }
        // Hard fallback
        return new YamlConfiguration();
    }

    /**
     * Merge default config.yml values into existing config
     * Ensures new keys are added when plugin updates
     */
    private void mergeDefaultsForConfig() {
        try {
            try (var in = plugin.getResource("config.yml")) {
                if (in != null) {
                    YamlConfiguration def = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
                    // Getters fall back to the bundled values for any key the user file lacks.
                    plugin.getConfig().setDefaults(def);

                    boolean changed = false;
                    for (String key : def.getKeys(true)) {
                        // contains(key) would count the defaults set above, so only the file's own
                        // keys are checked.
                        if (!plugin.getConfig().contains(key, true)) {
                            plugin.getConfig().set(key, def.get(key));
                            changed = true;
                        }
                    }

                    if (changed) {
                        // Saves only when a key was added, so an unchanged config.yml is not
                        // rewritten.
                        plugin.saveConfig();
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to merge defaults for config.yml", e);
        }
    }

    /**
     * Load config file and merge any missing keys from default
     * This ensures user configs are updated with new default keys
     */
    private FileConfiguration loadAndMergeDefaults(File file, String resourcePath) {
        // First pass: load what the user currently has on disk (no defaults)
        // so we can detect which keys are missing. A file that does not parse is never written
        // back, so a syntax error from a hand edit does not cost the user their entries.
        YamlConfiguration diskCfg = new YamlConfiguration();
        boolean readable = true;
        try {
            diskCfg.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            readable = false;
        }

        // Second pass: load user config and merge any missing default keys in.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in != null) {
                YamlConfiguration def = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));

                // Merge missing keys
                boolean changed = false;
                for (String key : def.getKeys(true)) {
                    if (!diskCfg.isSet(key)) {
                        cfg.set(key, def.get(key));
                        changed = true;
                    }
                }

                if (changed && readable) {
                    // Writes back only when at least one key was added.
                    cfg.save(file);
                }

                // Keep defaults available for getters even if user omitted some keys.
                cfg.setDefaults(def);
            }
        } catch (Exception e) {
            // On failure the user's values are still returned, without defaults attached.
            plugin.getLogger().log(Level.WARNING, "Failed to merge defaults for " + resourcePath, e);
        }

        return cfg;
    }

    private File ensureResource(String resource) {
        File file = new File(plugin.getDataFolder(), resource);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // Creates subfolders such as menus/ before copying the bundled file.
                parent.mkdirs();
            }
            // Runs only when the file is absent, so edits users have made are never replaced.
            plugin.saveResource(resource, false);
        }
        return file;
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    public FileConfiguration getMessages() {
        return messagesConfig;
    }

    public FileConfiguration getZones() {
        return zonesConfig;
    }

    public FileConfiguration getPortals() {
        return portalsConfig;
    }

    public FileConfiguration getRtpMenu() {
        return rtpMenuConfig;
    }

    public FileConfiguration getQueueMenu() {
        return queueMenuConfig;
    }

    public FileConfiguration getPartyMenu() {
        return partyMenuConfig;
    }

    public void saveZones() {
        save(zonesConfig, zonesFile, "zones.yml");
    }

    public void savePortals() {
        save(portalsConfig, portalsFile, "portals.yml");
    }

    private void save(FileConfiguration config, File file, String name) {
        // Does nothing if loadAll has not run yet.
        if (config == null || file == null) return;
        try {
            config.save(file);
        } catch (IOException e) {
            // A failed save is logged, not thrown, so callers carry on with the in-memory data.
            plugin.getLogger().log(Level.SEVERE, "Failed to save " + name, e);
        }
    }
}
