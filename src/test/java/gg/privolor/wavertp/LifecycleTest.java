/*
 * Starts the plugin on a temporary folder and checks four things. First-run file creation, merging
 * older files with the shipped defaults, the SQLite schema version, and reloading stored player
 * data on a second enable. Every StandIn in a test reuses the same folder, so later runs see what
 * earlier ones wrote.
 */
package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: enable and disable. */
class LifecycleTest {

    @TempDir
    Path dir;

    @Test
    void enableCopiesAndMergesFilesOpensSqliteAndShutsDownCleanly() throws Exception {
        // The first start and stop only lays down the default files.
        try (StandIn s = new StandIn(dir)) {
            s.stop();
        }
        // An older config.yml and messages.yml, each missing keys, with a value the admin changed.
        try (StandIn s = new StandIn(dir)) {
            // The plugin is stopped before the files are overwritten, so the next start must merge
            // the old files with the defaults.
            s.stop();
            s.write("config.yml", "settings:\n  default-action: COMMAND\n");
            s.write("messages.yml", "no-permission: '&cNope'\n");
            s.start();
            String out = s.run("join Steve", "as Steve rtp reload", "as Steve rtp", "stop");
            // The player lacks permission for reload, so the custom "no-permission" text shows it
            // survived the merge.
            assertTrue(out.contains("[Steve] WaveRTP » Nope"), out);
            assertTrue(out.contains("Looking for a safe spot in world"), out);
            assertTrue(out.contains("[WaveRTP] WaveRTP has been disabled safely."), out);

            YamlConfiguration config = YamlConfiguration.loadConfiguration(s.file("config.yml"));
            // The admin's value is kept while missing keys are filled from defaults, such as
            // countdown-seconds 5.
            assertEquals("COMMAND", config.getString("settings.default-action"));
            assertEquals(5, config.getInt("settings.countdown-seconds"));
            assertTrue(config.isSet("worlds.world_nether.max-distance"));
            YamlConfiguration messages = YamlConfiguration.loadConfiguration(s.file("messages.yml"));
            assertEquals("&cNope", messages.getString("no-permission"));
            assertTrue(messages.isSet("titles.countdown.title"));
            for (String f : new String[]{"zones.yml", "portals.yml", "menus/rtp.yml", "menus/queue.yml", "menus/party.yml"}) {
                assertTrue(s.file(f).isFile(), f);
            }
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + s.file("data/wavertp.db"));
                 ResultSet rs = c.createStatement().executeQuery("SELECT MAX(version) FROM wavertp_schema_version")) {
                // The highest version recorded in the schema table must be 4.
                assertEquals(4, rs.getInt(1));
            }
        }
    }

    @Test
    void playersOnlineAtEnableGetTheirStoredData() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            s.run("join Steve", "rtp unlock nether Steve");
            // Disabling and enabling without a rejoin must still load the data of players already
            // online.
            s.plugin().onDisable();
            s.plugin().onEnable();
            // The test waits until that player's data is present before reading it from the cache.
            s.awaitData("Steve");
            assertTrue(s.plugin().getRtpManager().getCachedPlayerData(s.player("Steve").getUniqueId()).isNetherUnlocked());
        }
    }
}
