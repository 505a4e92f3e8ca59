// Stand-in for the Paper API (org.bukkit.Server): worlds, players, commands and services of the stand-in server.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, Integer> particleCounts = new LinkedHashMap<>();
    private final List<String> sounds = new ArrayList<>();
    private Thread primaryThread = Thread.currentThread();

    public Server(PrintStream out) {
        this.out = out;
    }

    public String getName() { return "StandIn"; }
    public String getMinecraftVersion() { return "1.20.6"; }
    public int getMaxPlayers() { return 20; }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    /**
     * Only an exact, case-insensitive name matches here, whereas Paper's getPlayer(String) also
     * returns the online player whose name best matches the given prefix.
     */
    public Player getPlayer(String name) {
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Player(this, id, null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayer(name);
        return p != null ? p : new Player(this, Player.offlineUuid(name), name);
    }

    /**
     * Names must match exactly here, whereas Paper looks worlds up ignoring case.
     */
    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return List.copyOf(worlds.values()); }

    // ----- stand-in only: what the stand-in server needs to run the plug-in -----

    public void addWorld(World w) { worlds.put(w.getName(), w); }

    public void addPlayer(Player p) {
        synchronized (players) {
            players.put(p.getUniqueId(), p);
        }
    }

    public void removePlayer(Player p) {
        synchronized (players) {
            players.remove(p.getUniqueId());
        }
    }

    public void registerCommand(PluginCommand cmd) {
        commands.put(cmd.getName().toLowerCase(Locale.ROOT), cmd);
        for (String alias : cmd.getAliases()) commands.put(alias.toLowerCase(Locale.ROOT), cmd);
    }

    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }

    public void setPrimaryThread(Thread t) { primaryThread = t; }

    public synchronized void print(String line) {
        out.println(line.replaceAll("(?i)§[0-9a-fk-orx]", ""));
        out.flush();
    }

    public synchronized void countParticle(Particle p, int count) {
        particleCounts.merge(p.name(), Math.max(1, count), Integer::sum);
    }

    public synchronized void countSound(Sound s) { sounds.add(s.name()); }

    /** Prints and resets the particle counts and the sounds played since the last call. */
    public synchronized void printEffects() {
        print("particles: " + (particleCounts.isEmpty() ? "none" : particleCounts.toString()));
        print("sounds: " + (sounds.isEmpty() ? "none" : String.join(", ", sounds)));
        particleCounts.clear();
        sounds.clear();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand cmd = getCommand(parts[0]);
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            // The executor runs with no permission test and no check that the owning plug-in is
            // enabled, though Paper's PluginCommand does both first; an empty usage is still sent.
            if (!cmd.getExecutor().onCommand(sender, cmd, parts[0], args)) {
                sender.sendMessage(cmd.getUsage().replace("<command>", parts[0]));
            }
        } catch (RuntimeException e) {
            print("[Server] Unhandled exception executing command '" + line + "': " + e);
            e.printStackTrace(out);
        }
        return true;
    }

    /** Tab completion as the client asks for it: the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = getCommand(parts[0]);
        if (cmd == null || cmd.getTabCompleter() == null || parts.length < 2) return Collections.emptyList();
        List<String> result = cmd.getTabCompleter().onTabComplete(sender, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result != null ? result : Collections.emptyList();
    }
}
