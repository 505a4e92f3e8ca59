// Stand-in for the Paper API (org.bukkit.inventory.meta.SkullMeta).
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;
    private OfflinePlayer owner;

    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }
    public PlayerProfile getPlayerProfile() { return profile; }

    /**
     * Only the owner is stored here; Paper also sets the skull's profile from it.
     */
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    public OfflinePlayer getOwningPlayer() { return owner; }
}
