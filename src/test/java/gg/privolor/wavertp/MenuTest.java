/*
 * Drives the three menus through inventory dumps and slot clicks. "inv" prints the open
 * inventory's title and each filled slot as its number, material and display text, and the asserts
 * match those lines. Clicks reach the plugin's menu listener, which runs each slot's configured
 * action.
 */
package gg.privolor.wavertp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 5: the three menus, their placeholders and click actions. */
class MenuTest extends StandInTest {

    @Test
    void mainMenuShowsPlaceholdersAndItsWorldItemStartsAnRtpWithTheSlotSound() {
        String inv = s.run("join Steve", "as Steve rtp menu", "inv Steve");
        assertTrue(inv.contains("inv Steve: WaveRTP | Steve"), inv);
        // A new player sees the Nether and End locked and the Overworld available and ready.
        assertTrue(inv.contains("  11 GRASS_BLOCK \"Overworld\" | Cost: FREE | Status: Available | Cooldown: Ready"), inv);
        assertTrue(inv.contains("  13 NETHERRACK \"Nether\" | Cost: FREE | Status: Locked"), inv);
        assertTrue(inv.contains("  15 END_STONE \"The End\" | Cost: FREE | Status: Locked"), inv);

        s.run("particles");
        // The click closes the menu, plays the slot's enderman sound, and starts the trip that
        // lands after the wait.
        String click = s.run("click Steve 11", "inv Steve", "particles", "wait 6");
        assertTrue(click.contains("inv Steve: Inventory"), click);
        assertTrue(click.contains("sounds: ENTITY_ENDERMAN_TELEPORT"), click);
        assertTrue(click.contains("Teleported to"), click);
    }

    @Test
    void eachActionKindRuns() {
        s.run("join Steve", "money Steve 100", "as Steve rtp menu");
        // In the main menu slot 20 opens the queue menu, and in the queue menu slot 18 goes back.
        assertTrue(s.run("click Steve 20", "inv Steve").contains("inv Steve: RTP Queue"));
        assertTrue(s.run("click Steve 18", "inv Steve").contains("inv Steve: WaveRTP | Steve"));
        s.run("click Steve 20");
        // Slot 11 of the queue menu joins the queue.
        assertTrue(s.run("click Steve 11", "as Steve rtpq status").contains("Queue position: 1"));
        assertTrue(s.run("as Steve rtpq menu", "inv Steve").contains("  4 CLOCK \"Your Position\" | In queue: Yes | Position: 1 | Players waiting: 1"));
        s.run("click Steve 22");

        // In the party menu slot 10 creates a party, 22 runs the stats command and 26 closes the
        // menu.
        s.run("as Steve rtp menu", "click Steve 21");
        assertTrue(s.run("click Steve 10").contains("[Steve] WaveRTP » Party created."));
        assertTrue(s.run("as Steve partyrtp menu", "inv Steve").contains("In a party: Yes | Leader: Steve | Members: 1"));
        assertTrue(s.run("click Steve 22").contains("[Console] === WaveRTP Statistics: Steve ==="));
        s.run("as Steve partyrtp menu");
        assertTrue(s.run("click Steve 26", "inv Steve").contains("inv Steve: Inventory"));

        // Slot 22 of the main menu is a zone that charges $50 and lands beyond x 1900.
        String zone = s.run("as Steve rtp menu", "click Steve 22", "wait 6");
        assertTrue(zone.contains("You paid $50 for this teleport."), zone);
        assertTrue(s.player("Steve").getLocation().getX() > 1900, zone);
    }

    @Test
    void clicksNeverTakeItemsOutOfAMenu() {
        String before = s.run("join Steve", "as Steve rtp menu", "inv Steve");
        // Clicking an item and an empty slot must leave the dump unchanged.
        assertEquals(before, s.run("click Steve 0", "click Steve 12", "inv Steve"));
    }

    @Test
    void aDisabledMenuAnswersAndABadEntryIsLoggedButTheMenuOpens() throws Exception {
        s.set("config.yml", "menus.rtp.enabled", false);
        // Slot 99 lies outside the menu and NOT_A_BLOCK is no material. Each gets a warning, and
        // the back item falls back to STONE at slot 18.
        s.set("menus/queue.yml", "items.leave.slot", 99);
        s.set("menus/queue.yml", "items.back.material", "NOT_A_BLOCK");

        assertTrue(s.run("join Steve", "rtp reload", "as Steve rtp menu").contains("This menu is disabled."));
        String out = s.run("as Steve rtpq menu", "inv Steve");
        assertTrue(out.contains("[WaveRTP] WARNING: [menus/queue.yml] Item 'leave' has invalid slot '99'"), out);
        assertTrue(out.contains("[WaveRTP] WARNING: [menus/queue.yml] Item 'back' has invalid material 'NOT_A_BLOCK'"), out);
        assertTrue(out.contains("  18 STONE \"Back\""), out);
    }
}
