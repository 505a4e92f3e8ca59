/*
 * Checks the plugin's hooks into other plugins, with the player given enough money that cost never
 * blocks a trip. Each case edits config.yml on disk, reloads, and starts a trip through rtp().
 * rtp() clears the cooldown and moves the player to a fixed point first, so repeated calls do not
 * depend on the trips before them.
 */
package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 22 to 25: PlaceholderAPI, WorldGuard, Chunky and AnimationCore through their stand-ins. */
class IntegrationTest extends StandInTest {

    @BeforeEach
    void join() {
        s.run("join Steve", "money Steve 100000");
    }

    private void config(String key, Object value) {
        s.set("config.yml", key, value);
    }

    /** An RTP from spawn, with the cooldown of the one before cleared. */
    private String rtp() {
        data("Steve").getCooldowns().clear();
        return s.run("move Steve 0.5 64 0.5", "as Steve rtp world", "wait 6");
    }

    @Test
    void placeholdersResolveThroughPlaceholderApiAndUnknownOnesStay() {
        rtp();
        String out = s.run("papi Steve %wavertp_total_rtps% %wavertp_last_rtp_world% %wavertp_status% %wavertp_cooldown_formatted% "
                + "%wavertp_cost% %wavertp_nether_status% %wavertp_in_party% %wavertp_queue_position% %wavertp_zone% "
                + "%wavertp_plugin_version% %wavertp_nosuch%");
        // The regex expects each placeholder's value in order, and the unknown one must stay as
        // written. "1?\\d" accepts 0 to 19 seconds, so the exact cooldown left does not matter.
        assertTrue(out.matches("(?s).*papi: 1 world Cooldown \\(1?\\ds\\) 1?\\ds \\$100 Locked false \\S+ None 1\\.0\\.0 %wavertp_nosuch%\n.*"), out);
    }

    @Test
    void worldGuardRegionsRefuseDestinationsAsConfigured() throws Exception {
        // The region covers ±6000 around the start and the full build height from -64 to 319, so
        // every candidate spot lies inside it.
        s.run("region spawnland world -6000 -64 -6000 6000 319 6000");
        assertTrue(rtp().contains("No safe location was found."));

        // With protected regions allowed, only names in blocked-regions refuse. "elsewhere" does
        // not match the region, so the trip succeeds.
        config("settings.worldguard.deny-protected-regions", false);
        config("settings.worldguard.blocked-regions", List.of("elsewhere"));
        s.run("rtp reload");
        assertTrue(rtp().contains("Teleported to"));

        config("settings.worldguard.blocked-regions", List.of("spawnland"));
        s.run("rtp reload");
        assertTrue(rtp().contains("No safe location was found."));
    }

    private void assertLandsInAGeneratedChunk() {
        World world = s.player("Steve").getWorld();
        Set<Long> before = new HashSet<>();
        // Packs chunk x into the high 32 bits and z into the low 32. Masking z keeps a negative z
        // from flipping the high bits: x 1, z -1 give 0x1FFFFFFFF.
        for (Chunk c : world.getLoadedChunks()) before.add(((long) c.getX() << 32) ^ (c.getZ() & 0xffffffffL));
        assertTrue(rtp().contains("Teleported to"));
        Location l = s.player("Steve").getLocation();
        // ">> 4" floors to the chunk even for negatives, so block -1 is in chunk -1. The landing
        // chunk must already have been loaded before the trip.
        assertTrue(before.contains(((long) (l.getBlockX() >> 4) << 32) ^ ((l.getBlockZ() >> 4) & 0xffffffffL)), l.toString());
    }

    @Test
    void chunkyOrForceCheckKeepsRtpsToGeneratedChunks() throws Exception {
        // The check runs once with the plugin present, then again with chunky.force-check on.
        s.run("plugin Chunky", "rtp reload");
        assertLandsInAGeneratedChunk();
        config("chunky.force-check", true);
        s.run("plugin Chunky", "rtp reload");
        assertLandsInAGeneratedChunk();
    }

    @Test
    void animationCoreRunsItsConsoleCommandsInPlaceOfTheBuiltInEffects() throws Exception {
        s.run("plugin AnimationCore");
        config("animations.animationcore.departure-command", "rtp stats %player%");
        config("animations.animationcore.arrival-command", "rtp list");
        config("animations.animationcore.wand-select-command", "rtp admin stats %player%");
        s.run("rtp reload", "particles");
        String off = rtp() + s.run("particles");
        assertFalse(off.contains("[Console] === WaveRTP Statistics: Steve ==="), off);
        // Without the animation_core switch the configured commands do not run, and the built-in
        // enderman sound plays.
        assertTrue(off.contains("ENTITY_ENDERMAN_TELEPORT"), off);

        config("animation_core", true);
        s.run("rtp reload", "particles");
        String on = rtp() + s.run("particles");
        int departure = on.indexOf("[Console] === WaveRTP Statistics: Steve ===");
        int landed = on.indexOf("[Steve] WaveRTP » Teleported to");
        int arrival = on.indexOf("[Console] === WaveRTP Configured Environments ===");
        // The departure command's output must come before the landing message and the arrival
        // command's output after it. No built-in particle or sound may appear.
        assertTrue(departure >= 0 && departure < landed && landed < arrival, on);
        assertFalse(on.contains("PORTAL=") || on.contains("ENTITY_ENDERMAN_TELEPORT"), on);

        String wand = s.run("op Steve", "as Steve rtp wand zone", "left Steve 1 63 1", "right Steve 3 63 3");
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the matches. The wand command must run only once across both clicks.
        assertEquals(1, wand.split("\\[Console\\] === WaveRTP Statistics: Steve ===", -1).length - 1, wand);
    }
}
