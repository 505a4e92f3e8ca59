/*
 * Handles the party subcommands of /partyrtp for players. Every subcommand requires the party
 * permission; argument counts are checked here, and the work is handed to the party manager, the
 * menu manager or the shared range handler in RtpCommand. Tab completion builds suggestions for
 * the argument being typed and keeps those starting with what has been typed so far.
 */
package gg.privolor.wavertp.commands;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.party.RtpParty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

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
 * Handles party-related sub-commands (/partyrtp).
 */
public final class PartyCommand implements CommandExecutor, TabCompleter {

    private final WaveRTP plugin;

    public PartyCommand(WaveRTP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and command blocks are refused; the pattern binds the sender as a Player for
        // everything below.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use /partyrtp.");
            return true;
        }

        // This check covers every subcommand, including help; setrange additionally requires admin
        // or setrange permission.
        if (!player.hasPermission("wavertp.party")) {
            plugin.getMessageManager().send(player, "no-permission");
            return true;
        }

        // The help text omits the menu, gui and setrange subcommands, which still work.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            player.sendMessage("§b=== WaveRTP Party Commands ===");
            player.sendMessage("§e/partyrtp create §7- Create an RTP party");
            player.sendMessage("§e/partyrtp invite <player> §7- Invite a player");
            player.sendMessage("§e/partyrtp accept <leader> §7- Accept an invite");
            player.sendMessage("§e/partyrtp decline <leader> §7- Decline an invite");
            player.sendMessage("§e/partyrtp tp §7- Start Party RTP (Leader only)");
            player.sendMessage("§e/partyrtp leave §7- Leave your current party");
            player.sendMessage("§e/partyrtp kick <player> §7- Kick a party member");
            player.sendMessage("§e/partyrtp transfer <player> §7- Transfer party leadership");
            player.sendMessage("§e/partyrtp disband §7- Disband your party");
            player.sendMessage("§e/partyrtp info §7- View party details");
            return true;
        }

        // Lowercasing with Locale.ROOT makes matching case-insensitive regardless of the server
        // locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create" -> {
                plugin.getPartyManager().createParty(player);
                return true;
            }
            case "invite" -> {
                if (args.length < 2) {
                    player.sendMessage("§cUsage: /partyrtp invite <player>");
                    return true;
                }
                // Invite is the only subcommand that resolves its target here; getPlayer returns
                // null when no online player matches.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null || !target.isOnline()) {
                    player.sendMessage("§cPlayer not online: " + args[1]);
                    return true;
                }
                plugin.getPartyManager().invitePlayer(player, target);
                return true;
            }
            case "accept" -> {
                if (args.length < 2) {
                    player.sendMessage("§cUsage: /partyrtp accept <leader>");
                    return true;
                }
                // Accept, decline, kick and transfer pass the raw name string to the party
                // manager, which does its own lookup.
                plugin.getPartyManager().acceptInvite(player, args[1]);
                return true;
            }
            case "decline" -> {
                if (args.length < 2) {
                    player.sendMessage("§cUsage: /partyrtp decline <leader>");
                    return true;
                }
                plugin.getPartyManager().declineInvite(player, args[1]);
                return true;
            }
            case "leave" -> {
                plugin.getPartyManager().leaveParty(player);
                return true;
            }
            case "kick" -> {
                if (args.length < 2) {
                    player.sendMessage("§cUsage: /partyrtp kick <player>");
                    return true;
                }
                plugin.getPartyManager().kickMember(player, args[1]);
                return true;
            }
            case "transfer" -> {
                if (args.length < 2) {
                    player.sendMessage("§cUsage: /partyrtp transfer <player>");
                    return true;
                }
                plugin.getPartyManager().transferLeadership(player, args[1]);
                return true;
            }
            case "disband" -> {
                // The leader check is made here rather than in the manager; a player with no party
                // and a non-leader member both get the not-leader message.
                RtpParty party = plugin.getPartyManager().getParty(player.getUniqueId());
                if (party != null && party.getLeader().equals(player.getUniqueId())) {
                    plugin.getPartyManager().disbandParty(party);
                } else {
                    plugin.getMessageManager().send(player, "party-not-leader");
                }
                return true;
            }
            case "tp", "teleport" -> {
                plugin.getPartyManager().startPartyRtp(player);
                return true;
            }
            case "info" -> {
                RtpParty party = plugin.getPartyManager().getParty(player.getUniqueId());
                if (party == null) {
                    plugin.getMessageManager().send(player, "party-not-in");
                    return true;
                }
                // The leader is looked up among online players, so an offline leader shows as
                // "Unknown".
                Player leader = Bukkit.getPlayer(party.getLeader());
                player.sendMessage("§b=== Party Info ===");
                player.sendMessage("§7Leader: §e" + (leader != null ? leader.getName() : "Unknown"));
                // The count comes from getSize, while the list below prints each member from
                // getMembers; offline members are shown by their UUID.
                player.sendMessage("§7Members (" + party.getSize() + "):");
                for (UUID mUuid : party.getMembers()) {
                    Player mp = Bukkit.getPlayer(mUuid);
                    player.sendMessage("§7- §f" + (mp != null ? mp.getName() : mUuid.toString()));
                }
                return true;
            }
            case "menu", "gui" -> {
                // The menu is treated as enabled when the config key is absent.
                if (!plugin.getConfig().getBoolean("menus.party.enabled", true)) {
                    plugin.getMessageManager().send(player, "menu-disabled");
                    return true;
                }
                plugin.getMenuManager().openPartyMenu(player);
                return true;
            }
            case "setrange" -> {
                // Holding either the admin or the setrange permission is enough.
                if (!player.hasPermission("wavertp.admin") && !player.hasPermission("wavertp.setrange")) {
                    plugin.getMessageManager().send(player, "no-permission");
                    return true;
                }
                handleSetRange(player, args);
                return true;
            }
            default -> {
                player.sendMessage("§cUnknown party subcommand. Use: /partyrtp help");
                return true;
            }
        }
    }

    /**
     * The full argument array, with "setrange" still at index 0, is passed to the shared handler,
     * so /partyrtp setrange behaves like the other commands' setrange.
     */
    private void handleSetRange(CommandSender sender, String[] args) {
        RtpCommand.executeSetRange(plugin, sender, args);
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Candidates depend on the argument position (args.length) and the first argument;
        // positions with no branch give an empty list.
        List<String> list = new ArrayList<>();
        if (args.length == 1) {
            list.add("create");
            list.add("invite");
            list.add("accept");
            list.add("decline");
            list.add("leave");
            list.add("kick");
            list.add("transfer");
            list.add("disband");
            list.add("tp");
            list.add("info");
            list.add("menu");
            list.add("gui");
            // setrange is suggested only to senders who could run it.
            if (sender.hasPermission("wavertp.admin") || sender.hasPermission("wavertp.setrange")) {
                list.add("setrange");
            }
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("invite") || args[0].equalsIgnoreCase("kick") || args[0].equalsIgnoreCase("transfer") || args[0].equalsIgnoreCase("accept")) {
                // Every online player name is offered, including the sender's own.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    list.add(p.getName());
                }
            } else if (args[0].equalsIgnoreCase("setrange")) {
                list.add("500");
                list.add("1000");
                list.add("2000");
                list.add("5000");
                for (World w : Bukkit.getWorlds()) {
                    list.add(w.getName());
                }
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
        }

        // While completing, Bukkit passes at least one argument, possibly empty, so the last index
        // is valid; an empty last argument keeps every candidate, and "in" keeps "invite" and
        // "info".
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return list.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }
}
