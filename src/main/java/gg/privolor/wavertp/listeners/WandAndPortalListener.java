/*
 * Sends each block click either to wand selection or to portal triggering. A held wand always
 * takes the click and returns early, so a player holding one never fires a portal by clicking it.
 * Any other click looks up a portal containing the block and passes it to the portal manager with
 * the INTERACT activation. Wand positions are stored by the wand manager per player and per wand
 * type.
 */
package gg.privolor.wavertp.listeners;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.portal.Portal;
import gg.privolor.wavertp.portal.WandManager;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Block clicks: with a selection wand, left click sets position 1 and right click position 2 of
 * the wand's own selection; otherwise a click on a block of an INTERACT portal fires it.
 */
public final class WandAndPortalListener implements Listener {

    private final WaveRTP plugin;

    public WandAndPortalListener(WaveRTP plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority runs after the LOW and NORMAL listeners, so the cancel set here comes later
     * than theirs.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockClick(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Clicks on air carry no block and are dropped here, including wand clicks in the air.
        if (block == null) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        WandManager wands = plugin.getWandManager();

        if (wands.isWand(item)) {
            WandManager.WandType type = wands.getWandType(item);
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                wands.setPos1(player, block.getLocation(), type);
                // Cancelling keeps the left click from acting on the block as it normally would
                // while a corner is being set.
                event.setCancelled(true);
            } else if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                wands.setPos2(player, block.getLocation(), type);
                event.setCancelled(true);
            }
            // A wand click with any other action, such as a physical one, still returns here and
            // never reaches the portal lookup.
            return;
        }

        // Every non-wand click on a block, left or right, is checked. A null result means the
        // block lies in no portal.
        Portal portal = plugin.getPortalManager().findPortalAt(block.getLocation());
        if (portal != null) {
            plugin.getPortalManager().handleTrigger(player, portal, Portal.Activation.INTERACT);
        }
    }
}
