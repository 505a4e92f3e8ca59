// Stand-in for the Paper API (org.bukkit.event.player.PlayerEvent).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/**
 * Here even join and quit events are cancellable, unlike the server's.
 */
public abstract class PlayerEvent extends CancellableEvent {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
