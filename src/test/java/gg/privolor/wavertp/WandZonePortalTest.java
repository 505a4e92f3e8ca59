/*
 * Checks the admin tools end to end through the shared server helper. Wands set selection corners,
 * and "rtp zone" and "rtp portal" commands build on those corners. Portals then fire on walking
 * in, sneaking, interacting, or by queue and party type. Every test starts with Admin online.
 * Changes are checked in three places: the command output, the YAML files and, for portals, the
 * SQLite table, which is written on another thread and so is polled.
 */
package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 8 to 11: wands, /rtp zone, /rtp portal and portals firing. */
class WandZonePortalTest extends StandInTest {

    @BeforeEach
    void join() {
        s.run("join Admin op");
    }

    private String portal(String name, String type) {
        // Selects corners 10,63,10 and 12,65,12, a 3×3×3 cube of 27 blocks that contains 11.5 64
        // 11.5, then creates the portal targeting world.
        return s.run("as Admin rtp wand portal", "left Admin 10 63 10", "right Admin 12 65 12", "as Admin rtp portal create " + name + " " + type + " world");
    }

    private void editPortals(String key, Object value) {
        s.set("portals.yml", key, value);
        // The reload makes the edited portals.yml take effect.
        s.run("rtp reload");
    }

    /** Writes run on the database thread, so the row is read until it shows the value, for up to 2 s. */
    private void assertDbRow(String expected, String sql) throws Exception {
        String value = null;
        for (int i = 0; i < 100; i++) {
            // Opens a new connection on each try; try-with-resources closes it, so no connection
            // is held between polls. 100 tries at 20 ms cover about 2 s.
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + s.file("data/wavertp.db"));
                 ResultSet rs = c.createStatement().executeQuery(sql)) {
                // An empty result gives null, so passing null as expected checks that a row was
                // deleted.
                value = rs.next() ? rs.getString(1) : null;
            }
            if (java.util.Objects.equals(expected, value)) return;
            Thread.sleep(20);
        }
        // On a timeout, fails showing the last value read.
        assertEquals(expected, value, sql);
    }

    @Test
    void wandsGiveTheirItemAndClicksSetTheirOwnCorners() {
        String out = s.run("as Admin rtp wand zone", "inv Admin", "left Admin 100 63 100", "right Admin 130 70 130");
        // The zone wand is a named golden axe in slot 0.
        assertTrue(out.contains("  0 GOLDEN_AXE \"WaveRTP Zone Wand\""), out);
        // Left clicks answer in chat and right clicks on the action bar, each naming its own
        // corner.
        assertTrue(out.contains("[Admin] WaveRTP » Zone corner 1 set to 100, 63, 100 in world"), out);
        assertTrue(out.contains("[Admin actionbar] Zone corner 2 set to 130, 70, 130 in world"), out);
        assertEquals(130, s.plugin().getWandManager().getZonePos2(s.player("Admin").getUniqueId()).getBlockX());

        // After a bare wand command, holding slot 1 and left-clicking sets a portal corner.
        out = s.run("as Admin rtp wand", "hold Admin 1", "left Admin 5 63 5");
        assertTrue(out.contains("Tip: Use /rtp wand portal"), out);
        assertTrue(out.contains("Portal corner 1 set to 5, 63, 5"), out);
    }

    @Test
    void zonesAreCreatedListedUsedRemovedAndKeptOverARestart() throws Exception {
        s.run("as Admin rtp wand zone", "left Admin 100 63 100", "right Admin 130 70 130");
        assertTrue(s.run("as Admin rtp zone create arena").contains("Zone arena created."));
        // A zone from 100 to 130 is listed with distances 150 to 2500 and cost 50, none of which
        // the create command took.
        assertTrue(s.run("as Admin rtp zone list").contains("- arena (World: world, MinDist: 150, MaxDist: 2500, Cost: 50.0, Status: Enabled)"));
        assertTrue(s.read("zones.yml").contains("arena:"));
        String rtp = s.run("money Admin 50", "as Admin rtp arena", "wait 6");
        assertTrue(rtp.contains("Teleported to"), rtp);
        // The zone's centre is 115 on X and Z, the midpoint of 100 and 130, and the ring is
        // checked with about a block of slack.
        double d = Math.hypot(s.player("Admin").getLocation().getX() - 115, s.player("Admin").getLocation().getZ() - 115);
        assertTrue(d >= 149 && d <= 2501, "distance " + d);

        // Restarts on the same folder, so the zone must be read back from zones.yml; Admin has to
        // rejoin afterwards.
        s.stop();
        s.start();
        assertTrue(s.run("rtp list").contains(" - arena (world) Status: Enabled"));
        assertTrue(s.run("join Admin op", "as Admin rtp zone remove arena").contains("Zone arena removed."));
        assertFalse(s.read("zones.yml").contains("arena:"));
        assertFalse(s.run("as Admin rtp zone list").contains("arena"));
    }

    @Test
    void zoneCreationErrors() {
        assertTrue(s.run("as Admin rtp zone create a").contains("Select two corners with /rtp wand zone first."));
        // The second corner is set in the nether while the first stays in world.
        s.run("as Admin rtp wand zone", "left Admin 100 63 100", "move Admin 0.5 40 0.5 world_nether", "right Admin 3 40 3");
        assertTrue(s.run("as Admin rtp zone create a").contains("Both corners must be in the same world."));
        // The corners now span 100 to 2100, which runs into a zone already configured.
        s.run("move Admin 0.5 64 0.5 world", "right Admin 2100 63 2100");
        assertTrue(s.run("as Admin rtp zone create a").contains("That selection overlaps an existing zone."));
        assertTrue(s.run("as Admin rtp zone remove nope").contains("No zone named nope."));
        // The bare zone command prints the setup guide.
        assertTrue(s.run("as Admin rtp zone").contains("WaveRTP — Zone Setup & Guide"));
    }

    @Test
    void portalsAreCreatedEditedListedAndRemovedInMemoryFileAndTable() throws Exception {
        assertTrue(portal("hub", "normal").contains("Portal hub created (type normal, target world)."));
        assertTrue(s.run("as Admin rtp portal list").contains("- hub | Type: normal | Target World: world | Cost: Default | Particle: PORTAL"));
        // The 3×3×3 selection gives 27 blocks.
        assertTrue(s.run("as Admin rtp portal info hub").contains("[Admin] Volume: 27 blocks"));
        // Particles are reported again after a tick, so the portal keeps showing them.
        assertTrue(s.run("particles", "wait 1", "particles").contains("PORTAL="));

        assertTrue(s.run("as Admin rtp portal particle hub FLAME").contains("Portal hub now shows FLAME."));
        assertTrue(s.run("as Admin rtp portal cost hub 50").contains("Portal hub now costs 50.0."));
        assertTrue(s.run("wait 1", "particles").contains("FLAME="));
        YamlConfiguration file = YamlConfiguration.loadConfiguration(s.file("portals.yml"));
        assertEquals("FLAME", file.getString("portals.hub.particle"));
        assertEquals(50.0, file.getDouble("portals.hub.cost"));
        // The cost and particle changes reach the table as well as the file.
        assertDbRow("50.0", "SELECT cost FROM wavertp_portals WHERE name = 'hub'");
        assertDbRow("FLAME", "SELECT particle_anim FROM wavertp_portals WHERE name = 'hub'");

        s.stop();
        s.start();
        // After a restart the portal comes back with FLAME, so the edit was kept.
        assertTrue(s.run("join Admin op", "rtp list").contains(" - hub (Type: normal, Fill: particle, Particle: FLAME)"));

        assertTrue(s.run("as Admin rtp portal remove hub").contains("Portal hub removed."));
        // After removal, the block at the portal's centre is air.
        assertEquals(Material.AIR, s.player("Admin").getWorld().getBlockAt(11, 63, 11).getType());
        assertFalse(s.read("portals.yml").contains("hub"));
        assertTrue(s.run("as Admin rtp portal list").contains("No portals created yet."));
        assertDbRow(null, "SELECT name FROM wavertp_portals WHERE name = 'hub'");
    }

    @Test
    void portalCommandErrors() {
        assertTrue(s.run("as Admin rtp portal create x normal world").contains("Select two corners with /rtp wand portal first."));
        s.run("as Admin rtp wand portal", "left Admin 0 63 0", "right Admin 100 70 100");
        // Corners 0,63,0 and 100,70,100 give 101 × 8 × 101 = 81608 blocks, over the limit of
        // 10000.
        assertTrue(s.run("as Admin rtp portal create x normal world").contains("That selection is 81608 blocks; the most is 10000."));
        // Moving corner 2 to 2,65,2 shrinks the selection to 27 blocks, so the later errors come
        // from type, world and particle instead.
        s.run("right Admin 2 65 2");
        assertTrue(s.run("as Admin rtp portal create x bogus world").contains("Invalid portal type 'bogus'!"));
        assertTrue(s.run("as Admin rtp portal create x normal nowhere").contains("Target world 'nowhere' does not exist or is not loaded!"));
        // Portal x is created here, so the particle name is the only thing left to reject.
        assertTrue(s.run("as Admin rtp portal create x normal world", "as Admin rtp portal particle x NOPE").contains("Invalid particle: NOPE"));
        assertTrue(s.run("as Admin rtp portal info nope").contains("No portal named nope."));
        assertTrue(s.run("as Admin rtp portal help").contains("WaveRTP — Portal Setup & Guide"));
    }

    @Test
    void walkingInFiresOncePerCooldownAndChargesThePortalCost() {
        portal("hub", "normal");
        // Steve spends his free first RTP, then goes back to 0.5 64 0.5 and has his cooldowns
        // cleared so the portal alone decides.
        s.run("as Admin rtp portal cost hub 50", "join Steve", "money Steve 100", "as Steve rtp world", "wait 6", "move Steve 0.5 64 0.5");
        data("Steve").getCooldowns().clear();

        // Two steps inside the portal fire only one search; the split with limit -1 keeps trailing
        // pieces, so pieces minus one counts the occurrences.
        String first = s.run("move Steve 11.5 64 11.5", "move Steve 11.6 64 11.5");
        assertEquals(1, first.split("Looking for a safe spot", -1).length - 1, first);
        String landed = s.run("wait 6", "money Steve");
        assertTrue(landed.contains("You paid $50 for this teleport."), landed);
        // 100 minus the portal's 50 leaves 50.
        assertTrue(landed.contains("money Steve: 50.0"), landed);
    }

    @Test
    void sneakInteractQueueAndPartyPortals() throws Exception {
        portal("hub", "normal");
        editPortals("portals.hub.activation", "SNEAK");
        // With SNEAK activation, walking in does nothing until the player sneaks.
        assertFalse(s.run("move Admin 11.5 64 11.5").contains("Looking for a safe spot"));
        assertTrue(s.run("sneak Admin").contains("Looking for a safe spot"));

        s.run("move Admin 0.5 64 0.5", "as Admin rtp portal remove hub");
        portal("door", "normal");
        editPortals("portals.door.activation", "INTERACT");
        // With INTERACT activation, a right click inside the portal starts the RTP.
        assertTrue(s.run("hold Admin 5", "right Admin 11 64 11").contains("Looking for a safe spot"));

        s.run("join Steve");
        portal("q", "queue");
        // Walking into a queue portal joins the queue at position 1.
        assertTrue(s.run("as Admin rtp portal remove door", "move Steve 11.5 64 11.5").contains("You joined the world queue at position 1"));

        s.run("join Alex", "as Admin rtp portal remove q");
        portal("p", "party");
        // A zero cooldown lets the second step into the party portal fire again: the first step
        // creates the party and the second teleports it.
        editPortals("portals.p.cooldown", 0);
        assertTrue(s.run("move Alex 11.5 64 11.5").contains("[Alex] WaveRTP » Party created."));
        String tp = s.run("move Alex 11.6 64 11.5", "wait 1");
        assertTrue(tp.contains("[Alex] WaveRTP » The party is teleporting together..."), tp);
        assertTrue(tp.contains("[Alex] WaveRTP » Teleported to"), tp);
    }
}
