// Stand-in for the Paper API (org.bukkit.Sound): the sounds the plug-in and its shipped files name.
package org.bukkit;

import java.util.Locale;

/**
 * Only these sounds exist here, so Registry.SOUNDS gives null for any other key that Paper would
 * resolve.
 */
public enum Sound implements Keyed {
    UI_BUTTON_CLICK("ui.button.click"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_CHIME("block.note_block.chime"),
    BLOCK_PORTAL_TRIGGER("block.portal.trigger"),
    BLOCK_PORTAL_TRAVEL("block.portal.travel"),
    BLOCK_FIRE_AMBIENT("block.fire.ambient"),
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_AMETHYST_BLOCK_CHIME("block.amethyst_block.chime"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_PHANTOM_FLAP("entity.phantom.flap"),
    ENTITY_ILLUSIONER_MIRROR_MOVE("entity.illusioner.mirror_move"),
    ENTITY_VILLAGER_NO("entity.villager.no");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key.toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() { return key; }
}
