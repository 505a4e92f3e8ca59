/*
 * Handles clicks in inventories whose holder is an RtpMenuHolder, and ignores clicks in any other
 * inventory. For each such click it plays the clicked slot's configured sound and then passes that
 * slot's action to the menu manager. The holder carries the per-slot sound and action data that
 * this listener reads.
 */
package gg.privolor.wavertp.listeners;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.menu.RtpMenuHolder;
import gg.privolor.wavertp.util.VersionCompat;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Runs the slot actions of WaveRTP's menus. Every click in a menu is cancelled, so no item can be
 * taken out of it.
 */
public final class MenuListener implements Listener {

    private final WaveRTP plugin;

    public MenuListener(WaveRTP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMenuClick(InventoryClickEvent event) {
        // The holder of the top inventory decides whether the click belongs to a plugin menu. The
        // pattern also binds holder for the slot lookups below.
        if (!(event.getInventory().getHolder() instanceof RtpMenuHolder holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        // Raw slots count the menu from 0, and the player's own inventory below it gets the higher
        // numbers.
        int slot = event.getRawSlot();
        // A null fallback means a sound is played only when parseSound returns one.
        Sound sound = VersionCompat.parseSound(holder.getSound(slot), null);
        if (sound != null) {
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
        plugin.getMenuManager().handleAction(player, holder.getAction(slot));
    }
}
