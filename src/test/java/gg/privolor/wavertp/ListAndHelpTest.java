/*
 * Checks that /rtp list names each world and zone with its status, and that /rtp help hides admin
 * lines from players without permission.
 */
package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 6: /rtp list and /rtp help. */
class ListAndHelpTest extends StandInTest {

    @Test
    void listShowsWorldsZonesAndHelpFollowsPermissions() {
        String list = s.run("rtp list");
        assertTrue(list.contains("[Console]  - Overworld (world) Status: Enabled"), list);
        assertTrue(list.contains("[Console]  - The End (world_the_end) Status: Enabled"), list);
        assertTrue(list.contains("[Console]  - wilderness_safe (world) Status: Enabled"), list);

        String help = s.run("join Steve", "as Steve rtp help");
        assertTrue(help.contains("[Steve] /rtp stats [player] - View RTP statistics"), help);
        // Without op the reload line is missing. After op it appears with its description.
        assertFalse(help.contains("/rtp reload"), help);
        assertTrue(s.run("op Steve", "as Steve rtp help").contains("[Steve] /rtp reload - Reload all configurations"));
    }
}
