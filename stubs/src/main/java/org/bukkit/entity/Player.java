// Stand-in for the Paper API (org.bukkit.entity.Player): an online (or looked-up offline) player of the stand-in
// server; what the server shows the player is printed as [<player>] lines.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

public class Player implements HumanEntity, CommandSender, OfflinePlayer, InventoryHolder {
    private final Server server;
    private final UUID id;
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<PotionEffectType, Long> effectsUntilTick = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private Inventory openInventory;
    private Location location;
    private boolean op;
    private boolean online;

    public Player(Server server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    /** Offline-mode servers derive the UUID from the name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String plain(Component c) { return LegacyComponentSerializer.legacySection().serialize(c); }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : server.getPlayer(id); }
    @Override public boolean isOp() { return op; }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.getPluginManager().defaultPermission(node, op);
    }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    @Override
    public void sendMessage(@NotNull Component message) { sendMessage(plain(message)); }

    @Override
    public void sendActionBar(@NotNull Component message) { server.print("[" + name + " actionbar] " + plain(message)); }

    @Override
    public void showTitle(@NotNull Title title) {
        server.print("[" + name + " title] " + plain(title.title()) + " / " + plain(title.subtitle()));
    }

    @Override
    public Location getLocation() { return location.clone(); }

    public org.bukkit.World getWorld() { return location != null ? location.getWorld() : null; }

    /**
     * Always true and fires no PlayerTeleportEvent, where on the server a listener can cancel the
     * teleport and make this return false.
     */
    public boolean teleport(Location target) {
        setLocation(target);
        return true;
    }

    public CompletableFuture<Boolean> teleportAsync(Location target) {
        return CompletableFuture.completedFuture(teleport(target));
    }

    /** Standing with the feet on top of a solid block. */
    public boolean isOnGround() {
        // Worked out from the position, where the server uses the flag the client reports. At y
        // 64.005 the fraction is 0.005, which is under 0.01, so the block at y 63 decides.
        double frac = location.getY() - Math.floor(location.getY());
        return frac < 0.01 && location.clone().add(0, -1, 0).getBlock().getType().isSolid();
    }

    /**
     * Always overwrites an effect of the same type and ignores the amplifier, where the server
     * keeps the stronger or longer effect. Started at tick 100, a 40-tick effect holds through
     * tick 139.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        effectsUntilTick.put(effect.getType(), server.getScheduler().getCurrentTick() + effect.getDuration());
        return true;
    }

    /** Effects run out with the server's ticks. */
    public boolean hasPotionEffect(PotionEffectType type) {
        Long until = effectsUntilTick.get(type);
        return until != null && until > server.getScheduler().getCurrentTick();
    }

    @Override
    public @NotNull PlayerInventory getInventory() { return inventory; }

    public void openInventory(Inventory inv) { this.openInventory = inv; }

    public void closeInventory() { this.openInventory = null; }

    public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    public void playSound(Location loc, Sound sound, float volume, float pitch) { server.countSound(sound); }

    // ----- stand-in only -----

    public void setOp(boolean op) { this.op = op; }
    public void setOnline(boolean online) { this.online = online; }
    public void setPermission(String node, boolean value) { permissions.put(node, value); }
    public Inventory getOpenTopInventory() { return openInventory; }

    public void setLocation(Location target) {
        this.location = target.clone();
        target.getWorld().getChunkAt(target.getBlockX() >> 4, target.getBlockZ() >> 4);
    }
}
