/*
 * Checks random teleports end to end through the shared server helper. Each test types console
 * lines such as join, money, "as <player> rtp …" and wait. It then asserts on the printed text and
 * on the player's resulting location, balance, potion effects, cooldowns and cached data. Where a
 * cooldown would stall the next step, the test clears Steve's cached PlayerData directly. Some
 * tests reach into the RTP manager to swap a request's search future, or call executeTeleport with
 * a player whose teleport always fails.
 */
package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.privolor.wavertp.rtp.RtpRequest;
import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.storage.PlayerData;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Jobs 2, 3, 4, 7 and 21: /rtp, /rtp <world>, /rtp <zone>, /rtp stats, join and quit. */
class RtpTest extends StandInTest {

    /**
     * Horizontal distance only, ignoring Y, used to check a landing ring around a centre; a point
     * at X 3, Z 4 is 5 from 0,0.
     */
    private static double distance(Location l, double cx, double cz) {
        return Math.hypot(l.getX() - cx, l.getZ() - cz);
    }

    @Test
    void rtpCountsDownThenAirDropsInRangeFreeFirstAndProtectsOneFall() {
        // Joins, funds Steve, requests a world RTP and waits long enough for the countdown that
        // starts at 5 and for the teleport itself.
        String out = s.run("join Steve", "money Steve 1000", "as Steve rtp world", "wait 6");
        assertTrue(out.contains("[Steve title] 5 / Finding safe location in world..."), out);
        assertTrue(out.contains("[Steve actionbar] Teleporting in 3s to world"), out);
        assertTrue(out.contains("[Steve] WaveRTP » Your first random teleport is free!"), out);
        assertTrue(out.contains("[Steve] WaveRTP » Teleported to "), out);

        Location l = s.player("Steve").getLocation();
        assertEquals("world", l.getWorld().getName());
        double d = distance(l, 0, 0);
        // The landing point must lie in a ring around 0,0; each bound is checked with about a
        // block of slack.
        assertTrue(d >= 249 && d <= 5001, "distance " + d);
        assertTrue(l.getY() > 100, "air drop at y " + l.getY());
        // The highest block in the landing column must be solid, so the air drop has ground
        // beneath it.
        assertTrue(l.getWorld().getBlockAt(l.getBlockX(), l.getWorld().getHighestBlockYAt(l.getBlockX(), l.getBlockZ()), l.getBlockZ()).getType().isSolid());
        assertTrue(s.player("Steve").hasPotionEffect(PotionEffectType.SLOW_FALLING));
        // The first RTP was announced as free, so the balance is still the 1000 given above.
        assertTrue(s.run("money Steve").contains("money Steve: 1000.0"));
        String fx = s.run("particles");
        // The particles command reports the effects played: PORTAL and END_ROD particles and the
        // enderman teleport sound.
        assertTrue(fx.contains("PORTAL=") && fx.contains("END_ROD=") && fx.contains("ENTITY_ENDERMAN_TELEPORT"), fx);

        // The first fall after the drop is cancelled and the next one is taken, so the protection
        // covers exactly one fall.
        assertTrue(s.run("damage Steve FALL").contains("cancelled"));
        assertTrue(s.run("damage Steve FALL").contains("taken"));

        // Bounds that leave no acceptable spot, so both following requests must report failure
        // rather than land somewhere.
        s.set("config.yml", "worlds.world.min-y", 70);
        s.set("config.yml", "worlds.world_the_end.max-y", 55);
        // The bypass permissions keep the cooldown and the end lock from refusing the requests
        // before the search runs.
        String outOfBounds = s.run("rtp reload", "perm Steve wavertp.bypass.cooldown true", "perm Steve wavertp.bypass.endlock true",
                "as Steve rtp world", "wait 1", "as Steve rtp world_the_end", "wait 1");
        // Two occurrences of the message split the output into three pieces, one failure for each
        // world.
        assertEquals(3, outOfBounds.split("No safe location was found").length, outOfBounds);
    }

    /** Each RTP starts back at spawn: standing in a zone would price it by that zone. */
    @Test
    void cooldownThenPriceAndTooLittleMoneyAreRefused() {
        s.run("join Steve", "money Steve 150", "as Steve rtp world", "wait 6");
        String cd = s.run("as Steve rtp world");
        // Either 9 or 10 seconds can remain, depending on how far the ticks of the wait have run
        // down the cooldown.
        assertTrue(cd.matches("(?s).*You must wait (9|10)s before teleporting again.*"), cd);

        // Clears the cooldown in the cached data so the next request is judged on price, not on
        // time left.
        data("Steve").getCooldowns().clear();
        String paid = s.run("move Steve 0.5 64 0.5", "as Steve rtp world", "wait 6", "money Steve");
        assertTrue(paid.contains("You paid $100 for this teleport."), paid);
        // The 150 given above, minus 100, leaves 50.
        assertTrue(paid.contains("money Steve: 50.0"), paid);

        data("Steve").getCooldowns().clear();
        String poor = s.run("move Steve 0.5 64 0.5", "as Steve rtp world");
        // 50 is below the 100 price, so the request is refused before any countdown.
        assertTrue(poor.contains("You need $100 but only have $50."), poor);

        String end = s.run("money Steve 350", "portal Steve end", "as Steve rtp world_the_end", "wait 6", "money Steve");
        // The end RTP costs 350, which uses the whole balance.
        assertTrue(end.contains("You paid $350 for this teleport.") && end.contains("money Steve: 0.0"), end);

        data("Steve").getCooldowns().clear();
        Player steve = s.player("Steve");
        // A player sharing Steve's UUID and name, so the same cached data and money apply, whose
        // teleport always reports failure.
        Player stuck = new Player(Bukkit.getServer(), steve.getUniqueId(), "Steve") {
            @Override public boolean teleport(Location target) { return false; }
        };
        stuck.setOnline(true);
        stuck.setLocation(steve.getLocation());
        s.run("money Steve 100");
        // Drives the teleport step directly with a ready request, skipping the command and the
        // countdown.
        s.plugin().getRtpManager().executeTeleport(stuck, new RtpRequest(stuck, steve.getLocation(), RtpType.NORMAL, 100, 10, "world", false, null, 0));
        String failed = s.run("wait 1", "money Steve");
        // The payment is taken, the teleport fails, the $100 is returned and no global cooldown is
        // left behind.
        assertTrue(failed.contains("You paid $100") && failed.contains("No safe location") && failed.contains("money Steve: 100.0"), failed);
        assertEquals(0, data("Steve").getRemainingCooldownSeconds("global"));
    }

    @Test
    void aSearchStillRunningWhenTheCountdownEndsTeleportsOnceItCompletes() {
        s.run("join Steve", "as Steve rtp world", "wait 1");
        RtpRequest req = s.plugin().getRtpManager().getActiveRequest(s.player("Steve").getUniqueId());
        CompletableFuture<Location> search = new CompletableFuture<>();
        // With no found location and an unfinished future, the request looks like a search still
        // running when the countdown ends.
        req.setTargetLocation(null);
        req.setTargetLocationFuture(search);
        String waiting = s.run("wait 5");
        // The countdown's end must wait for the search, not report failure.
        assertTrue(waiting.contains("Still looking for a safe spot in world") && !waiting.contains("No safe location"), waiting);
        search.complete(new Location(s.player("Steve").getWorld(), 700.5, 64, 700.5));
        // Completing the future lets the teleport go ahead on the next tick; 700.5 shows as block
        // X 700.
        assertTrue(s.run("wait 1").contains("Teleported to 700, "));

        data("Steve").getCooldowns().clear();
        // The cost bypass lets the second request start without money.
        s.run("perm Steve wavertp.bypass.cost true", "as Steve rtp world", "wait 1");
        RtpRequest old = s.plugin().getRtpManager().getActiveRequest(s.player("Steve").getUniqueId());
        old.setTargetLocation(null);
        old.setTargetLocationFuture(new CompletableFuture<>());
        s.run("wait 5");
        // Cancels a request whose search never finished; a fresh command afterwards must still be
        // able to start a new active request.
        s.plugin().getRtpManager().cancelRequest(old.getPlayerId(), null);
        s.player("Steve").performCommand("rtp world");
        s.run("wait 1");
        assertTrue(s.plugin().getRtpManager().hasActiveRequest(old.getPlayerId()));
    }

    @Test
    void movingPastTheThresholdOrTakingDamageCancelsTheCountdown() {
        s.run("join Steve");
        // A shift of 0.05 blocks on X and Z stays under the movement threshold, so the countdown
        // keeps running.
        String small = s.run("as Steve rtp world", "move Steve 0.55 64 0.55", "wait 1");
        assertFalse(small.contains("cancelled"), small);
        // Moving two blocks away cancels, and no teleport follows even after the wait.
        String moved = s.run("move Steve 2.5 64 2.5", "wait 6");
        assertTrue(moved.contains("Teleport cancelled because you moved."), moved);
        assertFalse(moved.contains("Teleported to"), moved);

        String hurt = s.run("as Steve rtp world", "wait 1", "damage Steve ENTITY_ATTACK", "wait 6");
        assertTrue(hurt.contains("Teleport cancelled because you took damage."), hurt);
        assertFalse(hurt.contains("Teleported to"), hurt);
        // Steve is still at block X 2, where he was moved, so the hurt countdown never teleported
        // him.
        assertEquals(2, s.player("Steve").getLocation().getBlockX());
    }

    @Test
    void netherIsLockedAndAnUnknownWorldMeansTheOwnWorld() {
        assertTrue(s.run("join Steve", "as Steve rtp world_nether").contains("The Nether is locked."));
        // An unknown world name falls back to the player's own world instead of giving an error.
        assertTrue(s.run("as Steve rtp nosuchworld").contains("Looking for a safe spot in world"));
    }

    @Test
    void bareRtpOpensTheMenuOrTeleportsByDefaultAction() throws Exception {
        // A bare rtp opens an inventory titled for the player.
        assertTrue(s.run("join Steve", "as Steve rtp", "inv Steve").contains("inv Steve: WaveRTP | Steve"));
        s.set("config.yml", "settings.default-action", "RTP");
        // After the default action is switched to RTP and the config is reloaded, the same bare
        // command teleports instead.
        String out = s.run("rtp reload", "as Steve rtp", "wait 6");
        assertTrue(out.contains("Teleported to"), out);
        assertEquals("world", s.player("Steve").getWorld().getName());
    }

    @Test
    void zoneRtpUsesTheZoneRangeCostAndCooldownAndAnswersDisabledAndPermission() throws Exception {
        s.run("join Steve", "money Steve 100");
        String out = s.run("as Steve rtp wilderness_safe", "wait 6", "money Steve");
        // The zone's $50 price applies, not the world price.
        assertTrue(out.contains("You paid $50 for this teleport."), out);
        double d = distance(s.player("Steve").getLocation(), 3000, 3000);
        // The ring for this zone is centred on 3000,3000 and checked with about a block of slack.
        assertTrue(d >= 199 && d <= 1001, "distance from the zone centre " + d);
        // Zone RTPs keep their own cooldown key, named after the zone.
        assertTrue(data("Steve").getRemainingCooldownSeconds("zone_wilderness_safe") >= 29);

        assertTrue(s.run("perm Steve wavertp.zone false", "as Steve rtp wilderness_safe").contains("You do not have permission"));

        s.set("zones.yml", "zones.wilderness_safe.enabled", false);
        // The permission is restored before the reload, so the refusal can only come from the zone
        // being disabled.
        assertTrue(s.run("perm Steve wavertp.zone true", "rtp reload", "as Steve rtp wilderness_safe")
                .contains("The zone wilderness_safe is disabled."));
    }

    @Test
    void statsAreReadBackFromSqliteAfterRejoinAndShownToTheConsole() {
        s.run("join Steve", "as Steve rtp world", "wait 6");
        String before = s.run("as Steve rtp stats");
        assertTrue(before.contains("[Steve] Total RTPs Used: 1"), before);
        assertTrue(before.contains("[Steve] First Free RTP Used: Yes"), before);
        assertTrue(before.contains("[Steve] Last RTP Destination: world (X: "), before);

        s.run("quit Steve");
        // Quitting drops the player's cached data, so the stats that follow must come back from
        // storage.
        assertNull(s.plugin().getRtpManager().getCachedPlayerData(org.bukkit.entity.Player.offlineUuid("Steve")));
        String after = s.run("join Steve", "as Steve rtp stats");
        // Stats after a rejoin match those before, except for the remaining cooldown seconds,
        // which keep counting down.
        assertEquals(before.replaceAll("Cooldown Remaining: \\d+s", ""), after.replaceAll("Cooldown Remaining: \\d+s", ""));
        // The console can read a player's stats by name.
        assertTrue(s.run("rtp stats Steve").contains("[Console] Total RTPs Used: 1"));

        data("Steve").getCooldowns().clear();
        s.run("quit Steve", "join Steve");
        // The cleared cooldown was what got saved on quit, so none is restored on rejoin.
        assertEquals(0, data("Steve").getRemainingCooldownSeconds("global"));
    }

    @Test
    void quittingCancelsThePendingRtpAndLeavesQueueAndParty() {
        // Steve has a pending RTP, Alex is in a queue, and both are in Alex's party.
        s.run("join Steve", "join Alex", "as Steve rtp world", "as Alex rtpq join",
                "as Alex partyrtp create", "as Alex partyrtp invite Steve", "as Steve partyrtp accept Alex");
        String out = s.run("quit Steve", "quit Alex", "wait 6");
        assertFalse(out.contains("Teleported"), out);
        assertFalse(s.plugin().getRtpManager().hasActiveRequest(org.bukkit.entity.Player.offlineUuid("Steve")));
        // -1 means Alex holds no queue position after quitting.
        assertEquals(-1, s.plugin().getQueueManager().getPlayerQueuePosition(org.bukkit.entity.Player.offlineUuid("Alex")));
        assertNull(s.plugin().getPartyManager().getParty(org.bukkit.entity.Player.offlineUuid("Steve")));
        // Neither player belongs to a party after both quit.
        assertNull(s.plugin().getPartyManager().getParty(org.bukkit.entity.Player.offlineUuid("Alex")));
    }
}
