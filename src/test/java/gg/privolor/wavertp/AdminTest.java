/*
 * Drives admin commands through the inherited harness s. Its run feeds scripted lines and returns
 * the collected output text. Lines beginning "as <name>" run as that player and plain lines run
 * from the console. Most tests check the reply text and also what was written afterwards, either
 * to config.yml on disk or to the player's data object. Each test begins with one operator and one
 * player who has no admin rights.
 */
package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 12 to 16 and 20: setrange, reload, lock and unlock, admin actions, vanilla portals, tab completion. */
class AdminTest extends StandInTest {

    @BeforeEach
    void join() {
        // The first player joins with op so the admin commands pass. The second has no permission,
        // which the refusal asserts rely on.
        s.run("join Admin op", "join Steve");
    }

    private YamlConfiguration config() {
        // The file is loaded fresh on each call, so asserts see what the command saved to disk,
        // not the plugin's in-memory copy.
        return YamlConfiguration.loadConfiguration(s.file("config.yml"));
    }

    @Test
    void setrangeTakesBothWordOrdersFromEachCommandAndTheNextRtpKeepsToIt() {
        // One command writes four keys: the range text, range-x 1000, and range-z and max-distance
        // both 2000.
        assertTrue(s.run("rtp setrange 1000 x 2000 world").contains("Range of world set to 1000 x 2000."));
        YamlConfiguration cfg = config();
        assertEquals("1000 x 2000", cfg.getString("worlds.world.range"));
        assertEquals(1000, cfg.getInt("worlds.world.range-x"));
        assertEquals(2000, cfg.getInt("worlds.world.range-z"));
        assertEquals(2000, cfg.getInt("worlds.world.max-distance"));
        s.run("as Steve rtp world", "wait 6");
        Location l = s.player("Steve").getLocation();
        // The landing must fall inside the range just set, allowing one block past each side on
        // the x and z axes.
        assertTrue(Math.abs(l.getX()) <= 1001 && Math.abs(l.getZ()) <= 2001, l.toString());

        // The world name may come before the sizes, and the same subcommand works through rtpq and
        // partyrtp as well.
        s.run("as Admin rtp setrange world 1500 1500");
        assertEquals("1500 x 1500", config().getString("worlds.world.range"));
        s.run("as Admin rtpq setrange 800 world_nether");
        // A single number with no "x" still sets max-distance, here to 800.
        assertEquals(800, config().getInt("worlds.world_nether.max-distance"));
        s.run("as Admin partyrtp setrange world_the_end 900 x 700");
        assertEquals("900 x 700", config().getString("worlds.world_the_end.range"));

        // A range that is not a number is refused, and players without permission are refused from
        // both commands.
        assertTrue(s.run("rtp setrange abc").contains("Invalid range."));
        assertTrue(s.run("as Steve rtp setrange world 10").contains("You do not have permission"));
        assertTrue(s.run("as Steve rtpq setrange world 10").contains("You do not have permission"));
    }

    @Test
    void reloadPicksUpEditedFiles() throws Exception {
        // The edits go straight to disk, and the next assert checks that nothing picks them up
        // before the reload command.
        s.write("messages.yml", s.read("messages.yml").replace("&cYou do not have permission to do that.", "&cNot for you."));
        s.write("portals.yml", s.read("portals.yml").replace("countdown-seconds: 5", "countdown-seconds: 2"));
        s.set("config.yml", "worlds.world_the_end.enabled", false);
        assertTrue(s.run("as Steve rtp reload").contains("You do not have permission"));
        assertTrue(s.run("rtp reload").contains("[Console] WaveRTP » All WaveRTP files reloaded."));
        // After the reload the edited text answers, still carrying the prefix.
        assertTrue(s.run("as Steve rtp reload").contains("[Steve] WaveRTP » Not for you."));
        assertTrue(s.run("rtp list").contains("The End (world_the_end) Status: Disabled"));
        assertEquals(2, s.plugin().getConfigManager().getPortals().getInt("settings.countdown-seconds"));

        // A trailing unclosed flow list makes zones.yml invalid YAML.
        String broken = s.read("zones.yml") + "\n  broken: [unclosed\n";
        s.write("zones.yml", broken);
        s.run("rtp reload");
        // The reload must leave an unparsable file exactly as it was, with no defaults written
        // over it.
        assertEquals(broken, s.read("zones.yml"));
    }

    @Test
    void lockAndUnlockForOnePlayerOrAllStoredProfiles() {
        // The dimension word "nether" unlocks world_nether for that player at once.
        s.run("rtp unlock nether Steve");
        String out = s.run("as Steve rtp world_nether", "wait 6");
        assertTrue(out.contains("Teleported to"), out);
        Location l = s.player("Steve").getLocation();
        assertEquals("world_nether", l.getWorld().getName());
        // A Nether landing is expected between y 40 and 59, standing on netherrack.
        assertTrue(l.getY() >= 40 && l.getY() < 60, l.toString());
        assertEquals(org.bukkit.Material.NETHERRACK, l.clone().add(0, -1, 0).getBlock().getType());
        // Clearing cooldowns isolates the lock check. Otherwise the second rtp could be refused by
        // cooldown before the lock is ever tested.
        data("Steve").getCooldowns().clear();
        assertTrue(s.run("rtp lock nether Steve", "as Steve rtp world_nether").contains("The Nether is locked."));

        // A second player joins and quits so that a stored profile exists for someone offline.
        // "all" must reach that profile as well as the online one.
        s.run("join Alex", "quit Alex", "rtp unlock end all");
        assertTrue(data("Steve").isEndUnlocked());
        s.run("rtp lock end all", "rtp lock nether all");
        // "the_end" works as another name for end. The rejoining player's flags must show the End
        // unlocked and the Nether still locked, as for the online player.
        s.run("rtp unlock the_end all", "join Alex");
        assertTrue(data("Alex").isEndUnlocked());
        assertFalse(data("Alex").isNetherUnlocked());
        assertTrue(data("Steve").isEndUnlocked());
        assertFalse(data("Steve").isNetherUnlocked());

        assertTrue(s.run("rtp lock moon Steve").contains("Invalid dimension!"));
        assertTrue(s.run("rtp unlock nether Nobody").contains("Player not online: Nobody"));
        assertTrue(s.run("as Steve rtp unlock nether").contains("You do not have permission"));
    }

    @Test
    void adminActions() {
        assertTrue(s.run("rtp admin unlocknether Steve").contains("Nether RTP unlocked for Steve."));
        assertTrue(data("Steve").isNetherUnlocked());
        // Stats report the unlock as "Yes" in the console output.
        assertTrue(s.run("rtp admin stats Steve").contains("[Console] Nether RTP Unlocked: Yes"));
        assertTrue(s.run("rtp admin locknether Steve").contains("Nether RTP locked again for Steve."));
        assertFalse(data("Steve").isNetherUnlocked());
        assertTrue(s.run("rtp admin lock end Steve").contains("Successfully locked The End RTP for Steve!"));

        // This trip uses up the first free teleport. Cooldowns are cleared so the next trip is not
        // refused by cooldown.
        s.run("as Steve rtp world", "wait 6");
        data("Steve").getCooldowns().clear();
        assertTrue(s.run("rtp admin resetfirstrtp Steve").contains("First free RTP status reset for Steve."));
        // With zero money and a fixed start point, only the reset free-first flag can let this
        // trip go through.
        assertTrue(s.run("money Steve 0", "move Steve 0.5 64 0.5", "as Steve rtp world", "wait 6").contains("Your first random teleport is free!"));

        assertTrue(s.run("rtp admin dance Steve").contains("Unknown admin action."));
        assertTrue(s.run("rtp admin stats Nobody").contains("Player not found or not online: Nobody"));
        assertTrue(s.run("as Steve rtp admin stats Steve").contains("You do not have permission"));
    }

    @Test
    void aFirstVanillaPortalTripUnlocksItsDimensionOnce() {
        // The first trip through a vanilla portal sends the unlock message. A second trip to the
        // same dimension must not repeat it.
        assertTrue(s.run("portal Steve nether").contains("[Steve] WaveRTP » You unlocked random teleports to the Nether!"));
        assertFalse(s.run("portal Steve nether").contains("unlocked"));
        assertTrue(s.run("portal Steve end").contains("[Steve] WaveRTP » You unlocked random teleports to The End!"));
        assertFalse(s.run("portal Steve end").contains("unlocked"));
        assertTrue(data("Steve").isNetherUnlocked() && data("Steve").isEndUnlocked());
    }

    @Test
    void tabCompletionFollowsPermissionsAndPosition() {
        String steve = s.run("tab Steve rtp ");
        // The player without op gets no admin subcommands. The list also ends with the world names
        // and a zone name.
        assertTrue(steve.contains("tab: menu, list, help, stats, portal, zone, world, world_nether, world_the_end, wilderness_safe"), steve);
        assertTrue(s.run("tab Admin rtp re").contains("tab: reload"));
        assertTrue(s.run("tab Admin rtp portal ").contains("tab: create, particle, cost, remove, list, info, help"));
        assertTrue(s.run("tab Admin rtp setrange ").contains("tab: 500, 1000, 2000, 5000, 10000, world, world_nether, world_the_end"));
        // After "500 x" only world names remain. The trailing "\n" makes sure nothing else follows
        // them.
        assertTrue(s.run("tab Admin rtp setrange 500 x ").contains("tab: world, world_nether, world_the_end\n"));
        assertTrue(s.run("tab Steve rtpq ").contains("tab: join, leave, status, menu, gui"));
        // Invite completion lists online player names, the caller included.
        assertTrue(s.run("tab Steve partyrtp invite ").contains("tab: Admin, Steve"));
    }
}
