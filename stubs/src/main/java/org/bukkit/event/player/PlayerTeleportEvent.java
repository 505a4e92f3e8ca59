// Stand-in for the Paper API (org.bukkit.event.player.PlayerTeleportEvent).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Fewer causes than Paper's enum, which also has CHORUS_FRUIT and SPECTATE.
     */
    public enum TeleportCause { ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, END_GATEWAY, UNKNOWN }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }
}
