// Stand-in for the Paper server: loads plugin.yml's main class, runs three computed worlds, a 20-tick scheduler,
// events and commands, and reads console lines (DESIGN.md) from standard input or from a test.
package standin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {
    /** The five optional plug-ins the stand-in can add or remove; they only need a name. */
    private record NamedPlugin(String getName) implements Plugin {
    }

    private static final List<String> OPTIONAL = List.of("Vault", "PlaceholderAPI", "WorldGuard", "Chunky", "AnimationCore");

    private final Server server;
    private final File dir;
    private final boolean realTime;
    private final StandInEconomy economy = new StandInEconomy();
    private JavaPlugin plugin;

    public StandInServer(File dir, PrintStream out, boolean realTime) {
        this.dir = dir;
        this.realTime = realTime;
        this.server = new Server(out);
    }

    public Server getServer() { return server; }
    public JavaPlugin getPlugin() { return plugin; }
    public File getPluginFolder() { return new File(dir, "plugins/" + plugin.getName()); }

    /** Makes the worlds, adds Vault, PlaceholderAPI and WorldGuard, loads the plug-in and enables it. */
    public void start() throws Exception {
        Bukkit.setServer(server);
        server.setPrimaryThread(Thread.currentThread());
        PlaceholderAPI.clearExpansions();
        WorldGuard.reset();
        server.addWorld(new World("world", World.Environment.NORMAL));
        server.addWorld(new World("world_nether", World.Environment.NETHER));
        server.addWorld(new World("world_the_end", World.Environment.THE_END));
        for (World w : server.getWorlds()) {
            for (int cx = -2; cx <= 2; cx++) {
                for (int cz = -2; cz <= 2; cz++) w.getChunkAt(cx, cz);
            }
        }
        for (String name : OPTIONAL.subList(0, 3)) server.getPluginManager().addPlugin(new NamedPlugin(name));
        server.getServicesManager().register(Economy.class, economy, server.getPluginManager().getPlugin("Vault"));

        // Read as plain YAML, as the server does: permission nodes hold dots.
        Map<String, Object> yml;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the class path");
            yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        PluginDescriptionFile desc = new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")));
        for (Map.Entry<String, Map<String, Object>> e : section(yml, "commands").entrySet()) {
            Object aliases = e.getValue().getOrDefault("aliases", List.of());
            // Only usage and aliases are read for each command; Paper also reads its description
            // and permission, and that permission gates the command.
            server.registerCommand(new PluginCommand(e.getKey(), String.valueOf(e.getValue().getOrDefault("usage", "/" + e.getKey())),
                    aliases instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of(String.valueOf(aliases))));
        }
        for (Map.Entry<String, Map<String, Object>> e : section(yml, "permissions").entrySet()) {
            // Only each node's default is kept; its children are not read, while Paper grants them
            // along with the node.
            server.getPluginManager().setPermissionDefault(e.getKey(), String.valueOf(e.getValue().getOrDefault("default", "op")).toLowerCase());
        }
        // Unlike Paper, depend and softdepend in plugin.yml are not checked, and the main class is
        // loaded by this class loader rather than by a separate loader for the plug-in.
        plugin = (JavaPlugin) Class.forName(desc.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, desc, new File(dir, "plugins/" + desc.getName()));
        server.getPluginManager().addPlugin(plugin);
        // An exception from onEnable propagates out of start here; Paper logs it and disables the
        // plug-in.
        plugin.onEnable();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> section(Map<String, Object> yml, String key) {
        Object v = yml.get(key);
        return v instanceof Map<?, ?> m ? (Map<String, Map<String, Object>>) m : Map.of();
    }

    /** Disables the plug-in as the server does at shutdown. */
    public void stop() {
        if (plugin == null) return;
        // Paper also unregisters the plug-in's services and removes only its own listeners; here
        // services stay registered and every handler is cleared, and an exception from onDisable
        // propagates out of stop, so cancelTasks never runs.
        plugin.onDisable();
        server.getScheduler().cancelTasks(plugin);
        server.getPluginManager().clearHandlers();
        plugin = null;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
            if (realTime) {
                try {
                    // Each tick sleeps a flat 50 ms after its tasks, so slow tasks stretch the
                    // tick; Paper subtracts the time spent so that it keeps 20 ticks a second.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player online named " + name);
        return p;
    }

    private static String plain(Component c) {
        return c == null ? "" : LegacyComponentSerializer.legacySection().serialize(c);
    }

    private static String rest(String line, int words) {
        String[] parts = line.split(" ", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    /** Runs one console line; false once it was "stop". */
    public boolean handle(String line) {
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return true;
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "stop" -> {
                    stop();
                    return false;
                }
                case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                case "quit" -> {
                    Player p = player(a[1]);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                    p.closeInventory();
                    p.setOnline(false);
                    server.removePlayer(p);
                }
                case "op", "deop" -> player(a[1]).setOp(a[0].equals("op"));
                case "perm" -> player(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3]));
                case "as" -> player(a[1]).performCommand(rest(line, 2));
                case "tab" -> server.print("tab: " + String.join(", ", server.tabComplete(player(a[1]), rest(line, 2))));
                case "wait" -> tick((int) Math.round(Double.parseDouble(a[1]) * 20));
                case "where" -> where(player(a[1]));
                case "move" -> move(player(a[1]), a);
                case "sneak" -> server.getPluginManager().callEvent(new PlayerToggleSneakEvent(player(a[1]), true));
                case "damage" -> {
                    // The damage is always 4.0 whatever the cause, while Paper takes the amount
                    // from the actual hit.
                    EntityDamageEvent e = new EntityDamageEvent(player(a[1]), EntityDamageEvent.DamageCause.valueOf(a[2].toUpperCase()), 4.0);
                    server.getPluginManager().callEvent(e);
                    server.print("damage " + a[2].toUpperCase() + " to " + a[1] + ": " + (e.isCancelled() ? "cancelled" : "taken"));
                }
                case "portal" -> portal(player(a[1]), a[2]);
                case "hold" -> player(a[1]).getInventory().setHeldItemSlot(Integer.parseInt(a[2]));
                case "left", "right" -> {
                    Player p = player(a[1]);
                    PlayerInteractEvent e = new PlayerInteractEvent(p, a[0].equals("left") ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                            p.getInventory().getItemInMainHand(), p.getWorld().getBlockAt(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])));
                    server.getPluginManager().callEvent(e);
                }
                case "inv" -> inv(player(a[1]));
                case "click" -> click(player(a[1]), Integer.parseInt(a[2]));
                case "money" -> {
                    Player p = player(a[1]);
                    if (a.length > 2) economy.setBalance(p, Double.parseDouble(a[2]));
                    server.print("money " + p.getName() + ": " + economy.getBalance(p));
                }
                case "papi" -> server.print("papi: " + PlaceholderAPI.setPlaceholders(player(a[1]), rest(line, 2)));
                case "region" -> {
                    int[] c = Arrays.stream(a, 3, 9).mapToInt(Integer::parseInt).toArray();
                    WorldGuard.getInstance().getPlatform().getRegionContainer().addRegion(new ProtectedRegion(a[1], a[2], c[0], c[1], c[2], c[3], c[4], c[5]));
                    server.print("region " + a[1] + " defined");
                }
                case "plugin" -> togglePlugin(a[1]);
                case "particles" -> server.printEffects();
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException e) {
            server.print("[Server] Cannot run '" + line + "': " + e);
        }
        return true;
    }

    private void join(String name, boolean op) {
        // No login events come before PlayerJoinEvent, and the player starts at a fixed spot
        // instead of the world spawn; Paper fires its login events first.
        Player p = new Player(server, Player.offlineUuid(name), name);
        p.setOp(op);
        p.setOnline(true);
        p.setLocation(new Location(server.getWorld("world"), 0.5, 64, 0.5));
        server.addPlayer(p);
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
    }

    private void where(Player p) {
        Location l = p.getLocation();
        server.print("where " + p.getName() + ": " + l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ()
                + " under=" + l.clone().add(0, -1, 0).getBlock().getType() + " feet=" + l.getBlock().getType()
                + " head=" + l.clone().add(0, 1, 0).getBlock().getType());
    }

    /** As on the server, the player is already at the destination while the event runs, and goes back if it is cancelled. */
    private void move(Player p, String[] a) {
        Location from = p.getLocation();
        World w = a.length > 5 ? server.getWorld(a[5]) : from.getWorld();
        Location to = new Location(w, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]), from.getYaw(), from.getPitch());
        p.setLocation(to);
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
        server.getPluginManager().callEvent(e);
        p.setLocation(e.isCancelled() ? from : e.getTo());
    }

    private void portal(Player p, String where) {
        boolean nether = where.equalsIgnoreCase("nether");
        World w = server.getWorld(nether ? "world_nether" : "world_the_end");
        // Destinations are fixed points here; Paper computes them from the player's position and
        // the portals nearby.
        Location to = nether ? new Location(w, 0.5, 40, 0.5) : new Location(w, 0.5, 61, 0.5);
        PlayerPortalEvent e = new PlayerPortalEvent(p, p.getLocation(), to,
                nether ? PlayerTeleportEvent.TeleportCause.NETHER_PORTAL : PlayerTeleportEvent.TeleportCause.END_PORTAL);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) p.teleport(e.getTo());
    }

    private void inv(Player p) {
        Inventory inv = p.getOpenTopInventory() != null ? p.getOpenTopInventory() : p.getInventory();
        server.print("inv " + p.getName() + ": " + plain(inv.title()));
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            List<String> lore = new ArrayList<>();
            if (meta.lore() != null) meta.lore().forEach(c -> lore.add(plain(c)));
            server.print("  " + slot + " " + item.getType() + " \"" + plain(meta.displayName()) + "\"" + (lore.isEmpty() ? "" : " | " + String.join(" | ", lore)));
        }
    }

    /** A click that no handler cancels takes the item out of the slot. */
    private void click(Player p, int slot) {
        Inventory inv = p.getOpenTopInventory();
        if (inv == null) {
            server.print("[Server] " + p.getName() + " has no inventory open");
            return;
        }
        InventoryClickEvent e = new InventoryClickEvent(p, inv, slot);
        server.getPluginManager().callEvent(e);
        // The item is only removed here; Paper moves it to the cursor or another slot depending on
        // the click type, and a slot past the top inventory, left untouched here, belongs to the
        // player's inventory there.
        if (!e.isCancelled() && slot < inv.getSize()) inv.setItem(slot, null);
    }

    private void togglePlugin(String name) {
        String match = OPTIONAL.stream().filter(n -> n.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("not a stand-in plug-in: " + name));
        boolean removed = server.getPluginManager().removePlugin(match) != null;
        if (!removed) server.getPluginManager().addPlugin(new NamedPlugin(match));
        server.print("[Server] plugin " + match + (removed ? " removed" : " added"));
    }

    /** Reads console lines from standard input; the server folder is the first argument (default "server"). */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out, true);
        s.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!s.handle(line)) break;
            s.tick(1);
        }
        s.stop();
        System.exit(0);
    }
}
