/*
 * Handles /rtpq for joining, leaving and checking the RTP queue, plus queue clearing and the
 * shared setrange handler. From the console only "admin clear" is accepted, and it always clears
 * every queue. Queue work goes to the queue manager; status builds a wait estimate from queue
 * position and the configured processing interval.
 */
package gg.privolor.wavertp.commands;

import gg.privolor.wavertp.WaveRTP;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles queue subcommands (/rtpq).
 */
public final class QueueCommand implements CommandExecutor, TabCompleter {

    private final WaveRTP plugin;

    public QueueCommand(WaveRTP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // From a non-player sender only "admin clear" is accepted; any third argument is ignored
        // and no permission is checked for it.
        if (!(sender instanceof Player player)) {
            if (args.length >= 2 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("clear")) {
                int cleared = plugin.getQueueManager().clearQueue("all");
                sender.sendMessage("§aCleared " + cleared + " players from RTP queue.");
                return true;
            }
            sender.sendMessage("§cOnly players can use /rtpq.");
            return true;
        }

        // Both a bare /rtpq and "join" join a queue; the queue permission is checked here only,
        // not for leave or status.
        if (args.length == 0 || args[0].equalsIgnoreCase("join")) {
            if (!player.hasPermission("wavertp.queue")) {
                plugin.getMessageManager().send(player, "no-permission");
                return true;
            }
            // "/rtpq join nether" passes "nether", and a bare /rtpq uses "normal"; the type string
            // is passed on unchecked.
            String qType = (args.length >= 2) ? args[1] : "normal";
            plugin.getQueueManager().joinQueue(player, qType);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "leave" -> {
                plugin.getQueueManager().leaveQueue(player);
                return true;
            }
            case "status" -> {
                // Only the "normal" and "nether" queues are checked, in that order, and -1 means
                // the player is in neither.
                int pos = plugin.getQueueManager().getQueuePosition(player.getUniqueId(), "normal");
                if (pos == -1) {
                    pos = plugin.getQueueManager().getQueuePosition(player.getUniqueId(), "nether");
                }
                if (pos == -1) {
                    plugin.getMessageManager().send(player, "queue-not-in");
                } else {
                    // Clamping to at least 1 keeps a zero or negative setting from giving a zero
                    // or negative wait; position 4 with the default interval of 3 reports "12s".
                    int interval = Math.max(1, plugin.getConfig().getInt("queue.process-interval-seconds", 3));
                    plugin.getMessageManager().send(player, "queue-status", Map.of(
                            "type", "current",
                            "position", String.valueOf(pos),
                            "total", String.valueOf(plugin.getQueueManager().getPlayerQueueTotal(player.getUniqueId())),
                            "wait", (pos * interval) + "s"
                    ));
                }
                return true;
            }
            case "menu", "gui" -> {
                // Either the queue or the menu permission opens the menu.
                if (!player.hasPermission("wavertp.queue") && !player.hasPermission("wavertp.menu")) {
                    plugin.getMessageManager().send(player, "no-permission");
                    return true;
                }
                if (!plugin.getConfig().getBoolean("menus.queue.enabled", true)) {
                    plugin.getMessageManager().send(player, "menu-disabled");
                    return true;
                }
                plugin.getMenuManager().openQueueMenu(player);
                return true;
            }
            case "admin" -> {
                if (!player.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(player, "no-permission");
                    return true;
                }
                if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
                    // Without a third argument every queue is cleared; "/rtpq admin clear nether"
                    // clears only that one, and the returned count goes into the message.
                    String targetQ = (args.length >= 3) ? args[2] : "all";
                    int cleared = plugin.getQueueManager().clearQueue(targetQ);
                    plugin.getMessageManager().send(player, "queue-cleared", Map.of("count", String.valueOf(cleared)));
                    return true;
                }
                // "admin" with anything other than "clear" only shows usage.
                player.sendMessage("§cUsage: /rtpq admin clear [normal|nether|all]");
                return true;
            }
            case "setrange" -> {
                if (!player.hasPermission("wavertp.admin") && !player.hasPermission("wavertp.setrange")) {
                    plugin.getMessageManager().send(player, "no-permission");
                    return true;
                }
                handleSetRange(player, args);
                return true;
            }
            default -> {
                player.sendMessage("§cUsage: /rtpq [join|leave|status|menu|admin|setrange]");
                return true;
            }
        }
    }

    /**
     * Passes the full argument array, "setrange" included, to the handler shared with the other
     * commands.
     */
    private void handleSetRange(CommandSender sender, String[] args) {
        RtpCommand.executeSetRange(plugin, sender, args);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Candidates are chosen by argument position and the first argument; the branches compare
        // args[0], so the setrange and admin branches never overlap.
        List<String> list = new ArrayList<>();
        if (args.length == 1) {
            list.add("join");
            list.add("leave");
            list.add("status");
            list.add("menu");
            list.add("gui");
            if (sender.hasPermission("wavertp.admin") || sender.hasPermission("wavertp.setrange")) {
                list.add("setrange");
            }
            // admin is suggested only to senders who hold the admin permission.
            if (sender.hasPermission("wavertp.admin")) {
                list.add("admin");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("join")) {
            list.add("normal");
            list.add("nether");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("setrange")) {
            list.add("500");
            list.add("1000");
            list.add("2000");
            list.add("5000");
            for (World w : Bukkit.getWorlds()) {
                list.add(w.getName());
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("setrange")) {
            list.add("500");
            list.add("1000");
            list.add("2000");
            list.add("5000");
        } else if (args.length == 4 && args[0].equalsIgnoreCase("setrange")) {
            for (World w : Bukkit.getWorlds()) {
                list.add(w.getName());
            }
            list.add("x");
        } else if (args.length == 5 && args[0].equalsIgnoreCase("setrange")) {
            list.add("500");
            list.add("1000");
            list.add("2000");
            list.add("5000");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("admin") && sender.hasPermission("wavertp.admin")) {
            list.add("clear");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("clear")) {
            list.add("all");
            list.add("normal");
            list.add("nether");
        }

        // The last argument is at least an empty string while completing, which keeps every
        // candidate; "ne" keeps only "nether".
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return list.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
