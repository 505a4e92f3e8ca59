/*
 * Gives each test a new StandIn on its own JUnit temporary folder and closes it afterwards, so no
 * files, database or cached data carry between tests.
 */
package gg.privolor.wavertp;

import gg.privolor.wavertp.storage.PlayerData;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Test helper: each test gets its own stand-in server on a fresh folder, stopped afterwards. */
abstract class StandInTest {

    @TempDir
    Path dir;
    StandIn s;

    @BeforeEach
    void startServer() throws Exception {
        s = new StandIn(dir);
    }

    @AfterEach
    void stopServer() {
        s.close();
    }

    /** The online player's cached data. */
    PlayerData data(String name) {
        // Gives null while nothing is cached for the player, for example after a quit.
        return s.plugin().getRtpManager().getCachedPlayerData(s.player(name).getUniqueId());
    }
}
