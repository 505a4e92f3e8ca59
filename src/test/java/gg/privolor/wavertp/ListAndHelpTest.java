package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: /rtp list and /rtp help. */
class ListAndHelpTest {

    @TempDir
    Path dir;

    @Test
    void listShowsWorldsZonesAndHelpFollowsPermissions() throws Exception {
        try (StandIn s = new StandIn(dir)) {
            String list = s.run("rtp list");
            assertTrue(list.contains("[Console]  - Overworld (world) Status: Enabled"), list);
            assertTrue(list.contains("[Console]  - The End (world_the_end) Status: Enabled"), list);
            assertTrue(list.contains("[Console]  - wilderness_safe (world) Status: Enabled"), list);

            String help = s.run("join Steve", "as Steve rtp help");
            assertTrue(help.contains("[Steve] /rtp stats [player] - View RTP statistics"), help);
            assertFalse(help.contains("/rtp reload"), help);
            assertTrue(s.run("op Steve", "as Steve rtp help").contains("[Steve] /rtp reload - Reload all configurations"));
        }
    }
}
