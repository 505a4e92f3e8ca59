/*
 * Tests /rtpq, with its timed processor, and /partyrtp, with the shared party trip, using three
 * players who join before each test. config() writes a key and reloads at once, so each new value
 * applies to the commands that follow. Money and cooldowns are set directly on the player data
 * where a case needs it.
 */
package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.privolor.wavertp.party.RtpParty;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 17 to 19: /rtpq and its processor, /partyrtp and the party RTP. */
class QueuePartyTest extends StandInTest {

    @BeforeEach
    void join() {
        s.run("join A", "join B", "join C");
    }

    private void config(String key, Object value) {
        s.set("config.yml", key, value);
        s.run("rtp reload");
    }

    @Test
    void queueJoinStatusLeaveAndTheProcessorTeleportsTheHead() {
        String out = s.run("as A rtpq join", "as B rtpq join", "as C rtpq", "as B rtpq status", "as A rtpq join", "as C rtpq leave");
        // Each place ahead adds about 3s: positions 1 and 3 give 3s and 9s, and position 2 gives
        // 6s.
        assertTrue(out.contains("[A] WaveRTP » You joined the normal queue at position 1 (about 3s, cost: 0)."), out);
        assertTrue(out.contains("[C] WaveRTP » You joined the normal queue at position 3 (about 9s, cost: 0)."), out);
        assertTrue(out.contains("[B] WaveRTP » Queue position: 2 (about 6s)."), out);
        // Joining again reports the current place instead of adding a second entry.
        assertTrue(out.contains("[A] WaveRTP » You are already in a queue, at position 1."), out);
        assertTrue(out.contains("[C] WaveRTP » You left the queue."), out);

        // After 3 seconds the head starts its search. With the third player gone, the second
        // player becomes position 1.
        assertTrue(s.run("wait 3").contains("[A] WaveRTP » Looking for a safe spot in world"));
        assertEquals(1, s.plugin().getQueueManager().getPlayerQueuePosition(s.player("B").getUniqueId()));
        assertTrue(s.run("wait 5").contains("[A] WaveRTP » Teleported to"));
        // Clearing reports how many players were removed, here the one who rejoined.
        assertTrue(s.run("as C rtpq join", "rtpq admin clear").contains("[Console] Cleared 1 players from RTP queue."));

        config("queue.queues.world_nether.enabled", true);
        String own = s.run("as C rtpq join world_nether", "wait 3");
        assertTrue(own.contains("[C] WaveRTP » Looking for a safe spot in world..."), own);
    }

    @Test
    void priorityGoesFirstAndFullQueuesAndTimeoutsAreEnforced() throws Exception {
        config("queue.max-queue-size", 2);
        // The priority permission puts the second player ahead at position 1, although the first
        // joined earlier.
        assertTrue(s.run("as A rtpq join", "perm B wavertp.priority true", "as B rtpq join")
                .contains("[B] WaveRTP » You joined the normal queue at position 1"));
        // With max-queue-size 2 both places are taken, so the third player is refused.
        assertTrue(s.run("as C rtpq join").contains("[C] WaveRTP » The normal queue is full."));

        config("queue.timeout-seconds", 1);
        s.run("as A rtpq join", "as B rtpq join");
        // Sleeping in real time passes the 1-second timeout, and the next processor run drops both
        // waiting players. The second then reads -1.
        Thread.sleep(1100);
        String out = s.run("wait 3");
        assertTrue(out.contains("[A] WaveRTP » You waited too long and were removed from the queue."), out);
        assertEquals(-1, s.plugin().getQueueManager().getPlayerQueuePosition(s.player("B").getUniqueId()));
    }

    @Test
    void partyMembershipCommandsTellEveryMember() {
        String out = s.run("as A partyrtp create", "as A partyrtp invite B", "as B partyrtp accept A",
                "as A partyrtp invite C", "as C partyrtp decline A", "as A partyrtp info");
        assertTrue(out.contains("[B] WaveRTP » A invited you to a party."), out);
        assertTrue(out.contains("[A] WaveRTP » B joined the party.") && out.contains("[B] WaveRTP » B joined the party."), out);
        assertTrue(out.contains("[A] WaveRTP » C declined your party invite."), out);
        assertTrue(out.contains("[A] Leader: A") && out.contains("[A] Members (2):") && out.contains("[A] - B"), out);
        // The leader cannot kick himself, and gets the same reply as for a non-member.
        assertTrue(s.run("as A partyrtp kick A").contains("[A] WaveRTP » You are not in a party, or that player is not in yours."));

        out = s.run("as A partyrtp invite C", "as C partyrtp accept A", "as A partyrtp kick C");
        // The kick notice goes to the remaining members and to the kicked player, with different
        // wording.
        assertTrue(out.contains("[B] WaveRTP » Kicked from the party: C") && out.contains("[C] WaveRTP » Kicked from the party: You"), out);
        out = s.run("as A partyrtp transfer B", "as A partyrtp leave");
        // After the transfer the old leader may leave, and the new leader is told.
        assertTrue(out.contains("[A] WaveRTP » B is now the party leader.") && out.contains("[B] WaveRTP » Left the party: A"), out);
        out = s.run("as B partyrtp invite C", "as C partyrtp accept B", "as B partyrtp disband");
        assertTrue(out.contains("[C] WaveRTP » The party was disbanded."), out);
        // After disbanding, no party is found for a former member.
        assertNull(s.plugin().getPartyManager().getParty(s.player("C").getUniqueId()));
    }

    @Test
    void expiredInvitesFullPartiesAndTheTeleportLockAreRefused() throws Exception {
        config("parties.max-party-size", 2);
        s.run("as A partyrtp create", "as A partyrtp invite B", "as B partyrtp accept A");
        // With max-party-size 2, a leader plus one member already fills the party.
        assertTrue(s.run("as A partyrtp invite C").contains("[A] WaveRTP » The party is full (at most 2)."));

        RtpParty party = s.plugin().getPartyManager().getParty(s.player("A").getUniqueId());
        // The flag is set directly, so leave, kick and a new party tp are all refused. Splitting
        // counts the lock message exactly twice, once for leave and once for kick.
        party.setTeleportInProgress(true);
        String locked = s.run("as B partyrtp leave", "as A partyrtp kick B", "as A partyrtp tp");
        assertEquals(2, locked.split("The party cannot change while it is teleporting.", -1).length - 1, locked);
        assertTrue(locked.contains("[A] WaveRTP » You already have a teleport in progress."), locked);
        party.setTeleportInProgress(false);

        // An expiry of 0 seconds plus a 5 ms sleep makes the invite expire before it is accepted.
        config("parties.invite-expire-seconds", 0);
        s.run("as B partyrtp leave", "as C partyrtp create", "as C partyrtp invite B");
        Thread.sleep(5);
        assertTrue(s.run("as B partyrtp accept C").contains("[B] WaveRTP » That invite has expired."));
    }

    @Test
    void partyLandsTogetherEachPaysTheirOwnThenTheLeaderPaysForAllAndEveryoneGetsTheCooldown() {
        s.run("as A partyrtp create", "as A partyrtp invite B", "as B partyrtp accept A", "money A 1000", "money B 1000");
        // Marking the first trip as used makes this party trip charge its price.
        data("A").setFirstRtpUsed(true);
        data("B").setFirstRtpUsed(true);
        String out = s.run("as A partyrtp tp", "wait 1", "money A", "money B");
        assertTrue(out.contains("[B] WaveRTP » The party is teleporting together..."), out);
        // In the default mode each member pays 150 out of 1000 and is left with 850.
        assertTrue(out.contains("money A: 850.0") && out.contains("money B: 850.0"), out);
        Location a = s.player("A").getLocation(), b = s.player("B").getLocation();
        assertEquals(a.getWorld(), b.getWorld());
        // Both land in the same world, no more than 7 blocks apart horizontally.
        assertTrue(Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ()) <= 7, a + " " + b);
        // Every member gets the party cooldown, at least 9 seconds here, so the next party tp is
        // refused.
        assertTrue(data("B").getRemainingCooldownSeconds("party") >= 9);
        assertTrue(s.run("as A partyrtp tp").contains("You must wait"));

        data("A").getCooldowns().clear();
        data("B").getCooldowns().clear();
        config("parties.payment-mode", "SHARED");
        out = s.run("as A partyrtp tp", "wait 1", "money A", "money B");
        // In SHARED mode the leader pays 2 × 150 = 300, taking 850 down to 550, and the member
        // keeps 850.
        assertTrue(out.contains("money A: 550.0") && out.contains("money B: 850.0"), out);

        data("A").getCooldowns().clear();
        data("B").getCooldowns().clear();
        config("parties.payment-mode", "INDIVIDUAL");
        out = s.run("money B 10", "as A partyrtp tp", "wait 1");
        // In INDIVIDUAL mode one member who cannot pay cancels the trip for the whole party.
        assertTrue(out.contains("[A] WaveRTP » B cannot pay $150; the party teleport is cancelled."), out);
        assertFalse(out.contains("Teleported"), out);

        s.run("money B 1000");
        // The trip is started directly, then the member's money drops before the delayed payment.
        // That member is refused at payment time and never teleported.
        s.plugin().getPartyManager().startPartyRtp(s.player("A"));
        out = s.run("money B 10", "wait 1");
        assertTrue(out.contains("[B] WaveRTP » You need $150 but only have $10.") && !out.contains("[B] WaveRTP » Teleported"), out);

        data("A").getCooldowns().clear();
        config("parties.payment-mode", "SHARED");
        s.plugin().getPartyManager().startPartyRtp(s.player("A"));
        // The leader quits before the delayed teleport runs, and then nobody is teleported.
        out = s.run("quit A", "wait 1");
        assertFalse(out.contains("Teleported"), out);
    }
}
