/*
 * Builds the two selection wand items (an iron axe for portals and a golden axe for zones),
 * recognises them by persistent data tags, and keeps each player's corner selections for each wand
 * kind. Every wand carries a byte marker under wandKey and a "portal" or "zone" string under
 * wandTypeKey; isWand checks the material and the marker, and getWandType reads the string.
 * setPos1 and setPos2 store a corner in one of four concurrent maps keyed by player UUID. They
 * then send chat and action-bar feedback, ask the effect manager to mark the corner, and animate
 * the whole box once both corners of that kind are in the same world. A selection stays until
 * clearSelections removes all four corners for that player.
 */
package gg.privolor.wavertp.portal;

import gg.privolor.wavertp.WaveRTP;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Manages the portal and zone selection wand items and player selections.
 */
public final class WandManager {

    /**
     * Chooses which pair of selection maps, which item and which message keys are used; PORTAL is
     * the fallback wherever the type is unknown.
     */
    public enum WandType {
        PORTAL,
        ZONE
    }

    private final WaveRTP plugin;
    /**
     * Keys are namespaced by the plugin and built from fixed strings, so changing either string
     * stops wands that were already handed out from being recognised.
     */
    private final NamespacedKey wandKey;
    private final NamespacedKey wandTypeKey;

    // Player ID -> Pos1 Location (Portal Selections)
    private final Map<UUID, Location> portalPos1 = new ConcurrentHashMap<>();
    // Player ID -> Pos2 Location (Portal Selections)
    private final Map<UUID, Location> portalPos2 = new ConcurrentHashMap<>();
    // Player ID -> Pos1 Location (Zone Selections)
    private final Map<UUID, Location> zonePos1 = new ConcurrentHashMap<>();
    // Player ID -> Pos2 Location (Zone Selections)
    private final Map<UUID, Location> zonePos2 = new ConcurrentHashMap<>();

    public WandManager(WaveRTP plugin) {
        this.plugin = plugin;
        this.wandKey = new NamespacedKey(plugin, "wavertp_wand");
        this.wandTypeKey = new NamespacedKey(plugin, "wavertp_wand_type");
    }

    public NamespacedKey getWandKey() {
        return wandKey;
    }

    public NamespacedKey getWandTypeKey() {
        return wandTypeKey;
    }

    /**
     * Anything that is not a wand, and any wand whose type string is missing or unknown, counts as
     * PORTAL; only a case-insensitive "zone" gives ZONE. For example, a golden axe with the marker
     * but no type string reads as PORTAL.
     */
    public WandType getWandType(ItemStack item) {
        if (!isWand(item)) return WandType.PORTAL;
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String typeStr = meta.getPersistentDataContainer().get(wandTypeKey, PersistentDataType.STRING);
            if ("zone".equalsIgnoreCase(typeStr)) {
                return WandType.ZONE;
            }
        }
        return WandType.PORTAL;
    }

    /**
     * Creates a customized wand ItemStack.
     */
    public ItemStack createWandItem() {
        // Defaults to the portal wand, the same default used by giveWand(Player) and the
        // two-argument setPos overloads.
        return createPortalWandItem();
    }

    /**
     * Creates a customized portal selection wand.
     */
    public ItemStack createPortalWandItem() {
        // This material must stay in step with the material check in isWand, or the created wand
        // will not be recognised.
        ItemStack item = new ItemStack(Material.IRON_AXE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Display name
            String name = plugin.getConfig().getString("wand.portal.name", "&#38BDF8&lWaveRTP &7Portal Wand");
            // The configured or fallback name is turned into a Component by the message manager,
            // which handles the colour codes.
            meta.displayName(plugin.getMessageManager().parseComponent(name));

            // Lore
            List<String> rawLore = plugin.getConfig().getStringList("wand.portal.lore");
            // getStringList gives an empty list for a missing path, so an absent list and an
            // explicitly empty list both fall back to the built-in lines.
            if (rawLore.isEmpty()) {
                rawLore = List.of(
                        "&7Left-Click block: &bSelect Position 1",
                        "&7Right-Click block: &bSelect Position 2",
                        "&8",
                        "&7Create Portal: &b/rtp portal create <name> <type> <world>",
                        "&7Portal Particle: &b/rtp portal particle <portal> <particle>"
                );
            }
            List<Component> lore = new ArrayList<>();
            for (String line : rawLore) {
                lore.add(plugin.getMessageManager().parseComponent(line));
            }
            meta.lore(lore);

            // Glow effect (hidden level 1 Unbreaking enchantment)
            if (plugin.getConfig().getBoolean("wand.glow", true)) {
                // The true argument lets the enchantment be added regardless of level limits;
                // besides the glow, the axe really gains Unbreaking I.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            // Persistent data marker
            meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
            // getWandType compares against this exact string.
            meta.getPersistentDataContainer().set(wandTypeKey, PersistentDataType.STRING, "portal");

            // getItemMeta hands back a copy, so none of the changes above reach the item until the
            // meta is written back here.
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Creates a customized zone selection wand.
     */
    public ItemStack createZoneWandItem() {
        // The golden axe is the second material that isWand accepts; the two must stay in step.
        ItemStack item = new ItemStack(Material.GOLDEN_AXE);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Display name
            String name = plugin.getConfig().getString("wand.zone.name", "&#A855F7&lWaveRTP &7Zone Wand");
            meta.displayName(plugin.getMessageManager().parseComponent(name));

            // Lore
            List<String> rawLore = plugin.getConfig().getStringList("wand.zone.lore");
            // Same fallback rule as the portal wand, but read from its own "wand.zone.lore" path.
            if (rawLore.isEmpty()) {
                rawLore = List.of(
                        "&7Left-Click block: &dSelect Position 1",
                        "&7Right-Click block: &dSelect Position 2",
                        "&8",
                        "&7Create Zone: &d/rtp zone create <name>",
                        "&7Teleport to Zone: &d/rtp <name>"
                );
            }
            List<Component> lore = new ArrayList<>();
            for (String line : rawLore) {
                lore.add(plugin.getMessageManager().parseComponent(line));
            }
            meta.lore(lore);

            // Glow effect (hidden level 1 Unbreaking enchantment)
            if (plugin.getConfig().getBoolean("wand.glow", true)) {
                // Both wands read the single "wand.glow" switch, so one setting controls the glow
                // on both.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            // Persistent data marker
            meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
            // Storing "zone" here is the only thing that makes getWandType return ZONE.
            meta.getPersistentDataContainer().set(wandTypeKey, PersistentDataType.STRING, "zone");

            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Check if an ItemStack is a WaveRTP selection wand.
     */
    public boolean isWand(ItemStack item) {
        // The material is checked first, so any other item is rejected even if it carries the
        // marker; the type string is not looked at, so either axe with the marker passes.
        if (item == null || (item.getType() != Material.IRON_AXE && item.getType() != Material.GOLDEN_AXE)) {
            return false;
        }
        // Checking hasItemMeta first avoids building fresh meta for a plain axe only to inspect
        // it.
        if (!item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Only the presence of the byte marker counts; its value is never read.
        return pdc.has(wandKey, PersistentDataType.BYTE);
    }

    /**
     * Give the wand directly to a player's inventory.
     */
    public void giveWand(Player player) {
        giveWand(player, WandType.PORTAL);
    }

    public void giveWand(Player player, WandType type) {
        ItemStack wand = type == WandType.ZONE ? createZoneWandItem() : createPortalWandItem();
        player.getInventory().addItem(wand);
        // The message key follows the same type choice as the item, so a ZONE request gets both
        // the zone wand and the zone message.
        String msgKey = type == WandType.ZONE ? "zone-wand-given" : "portal-wand-given";
        plugin.getMessageManager().send(player, msgKey);
    }

    /**
     * Set Position 1 for a player and show effect feedback.
     */
    public void setPos1(Player player, Location loc) {
        setPos1(player, loc, WandType.PORTAL);
    }

    /**
     * Stores a clone, so later changes to the caller's Location cannot move the saved corner. The
     * new corner is marked as position 1 (true), and if a matching position 2 exists, that corner
     * is re-marked too.
     */
    public void setPos1(Player player, Location loc, WandType type) {
        UUID uuid = player.getUniqueId();
        if (type == WandType.ZONE) {
            zonePos1.put(uuid, loc.clone());
            showSelectionFeedback(player, loc, "zone-pos1-selected");
            plugin.getEffectManager().playSingleBlockSelectionEffect(player, loc, true);
            
            Location p2 = zonePos2.get(uuid);
            // The box is only animated when the other corner exists and is in the same world. With
            // pos2 in the nether and pos1 set in the overworld, only the new corner is shown.
            if (p2 != null && p2.getWorld() != null && p2.getWorld().equals(loc.getWorld())) {
                plugin.getEffectManager().playSingleBlockSelectionEffect(player, p2, false);
                plugin.getEffectManager().playWandSelectionAnimation(player, loc, p2);
            }
        } else {
            // The portal branch mirrors the zone branch, using the portal maps and message keys.
            portalPos1.put(uuid, loc.clone());
            showSelectionFeedback(player, loc, "portal-pos1-selected");
            plugin.getEffectManager().playSingleBlockSelectionEffect(player, loc, true);
            
            Location p2 = portalPos2.get(uuid);
            if (p2 != null && p2.getWorld() != null && p2.getWorld().equals(loc.getWorld())) {
                plugin.getEffectManager().playSingleBlockSelectionEffect(player, p2, false);
                plugin.getEffectManager().playWandSelectionAnimation(player, loc, p2);
            }
        }
    }

    /**
     * Set Position 2 for a player and show effect feedback.
     */
    public void setPos2(Player player, Location loc) {
        setPos2(player, loc, WandType.PORTAL);
    }

    /**
     * Mirrors setPos1. The animation always gets position 1 first and position 2 second, whichever
     * corner was just set.
     */
    public void setPos2(Player player, Location loc, WandType type) {
        UUID uuid = player.getUniqueId();
        if (type == WandType.ZONE) {
            zonePos2.put(uuid, loc.clone());
            showSelectionFeedback(player, loc, "zone-pos2-selected");
            // The boolean matches the corner number: false for position 2 and true for position 1,
            // as in setPos1.
            plugin.getEffectManager().playSingleBlockSelectionEffect(player, loc, false);
            
            Location p1 = zonePos1.get(uuid);
            if (p1 != null && p1.getWorld() != null && p1.getWorld().equals(loc.getWorld())) {
                plugin.getEffectManager().playSingleBlockSelectionEffect(player, p1, true);
                plugin.getEffectManager().playWandSelectionAnimation(player, p1, loc);
            }
        } else {
            portalPos2.put(uuid, loc.clone());
            showSelectionFeedback(player, loc, "portal-pos2-selected");
            plugin.getEffectManager().playSingleBlockSelectionEffect(player, loc, false);
            
            Location p1 = portalPos1.get(uuid);
            if (p1 != null && p1.getWorld() != null && p1.getWorld().equals(loc.getWorld())) {
                plugin.getEffectManager().playSingleBlockSelectionEffect(player, p1, true);
                plugin.getEffectManager().playWandSelectionAnimation(player, p1, loc);
            }
        }
    }

    /**
     * Prefers the portal corner and falls back to the zone corner only when there is none. Each
     * getter falls back on its own, so getPos1 and getPos2 can return corners of different kinds,
     * for example a portal pos1 with a zone pos2.
     */
    public Location getPos1(UUID uuid) {
        Location p1 = portalPos1.get(uuid);
        return p1 != null ? p1 : zonePos1.get(uuid);
    }

    public Location getPos2(UUID uuid) {
        Location p2 = portalPos2.get(uuid);
        return p2 != null ? p2 : zonePos2.get(uuid);
    }

    /**
     * The typed getters return null when that corner has not been set; they never fall back to the
     * other kind.
     */
    public Location getPortalPos1(UUID uuid) {
        return portalPos1.get(uuid);
    }

    public Location getPortalPos2(UUID uuid) {
        return portalPos2.get(uuid);
    }

    public Location getZonePos1(UUID uuid) {
        return zonePos1.get(uuid);
    }

    public Location getZonePos2(UUID uuid) {
        return zonePos2.get(uuid);
    }

    /**
     * Clears both portal and zone selections at once; there is no per-type clear.
     */
    public void clearSelections(UUID uuid) {
        portalPos1.remove(uuid);
        portalPos2.remove(uuid);
        zonePos1.remove(uuid);
        zonePos2.remove(uuid);
    }

    /**
     * Map.of rejects null values, so a location with no world uses an empty world name. The same
     * key and placeholders go to both chat and the action bar.
     */
    private void showSelectionFeedback(Player player, Location loc, String msgKey) {
        Map<String, String> placeholders = Map.of(
                "x", String.valueOf(loc.getBlockX()),
                "y", String.valueOf(loc.getBlockY()),
                "z", String.valueOf(loc.getBlockZ()),
                "world", loc.getWorld() != null ? loc.getWorld().getName() : ""
        );
        plugin.getMessageManager().send(player, msgKey, placeholders);
        plugin.getMessageManager().sendActionBar(player, msgKey, placeholders);
    }
}
