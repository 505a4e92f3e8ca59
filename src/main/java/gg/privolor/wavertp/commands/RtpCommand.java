/*
 * Handles the /rtp command and its tab completion. onCommand lower-cases the first argument and
 * sends it through a switch to private handlers for menu, list, stats, wand, zone, portal,
 * setrange, reload, lock, unlock, admin and help. Any other first argument is tried first as a
 * zone name and then as a world name for a player teleport. Handlers check their own permissions,
 * argument counts and sender type, then call managers that they fetch from the plugin instance on
 * each call. onTabComplete builds suggestions for each argument position and filters them by the
 * text already typed.
 */
package gg.privolor.wavertp.commands;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.portal.Portal;
import gg.privolor.wavertp.portal.WandManager;
import gg.privolor.wavertp.rtp.RtpManager;
import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.storage.PlayerData;
import gg.privolor.wavertp.zone.RtpZone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One object serves both as executor and tab completer, and it keeps no state besides the plugin
 * reference, so both callbacks always read live manager contents.
 */
public final class RtpCommand implements CommandExecutor, TabCompleter {

    /**
     * The only source of config.yml, managers and storage; nothing is cached here, so every
     * command goes back through the plugin to reach them.
     */
    private final WaveRTP plugin;

    public RtpCommand(WaveRTP plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text; each failure is
     * reported by sending a message instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments, settings.default-action decides between the menu and an immediate
        // teleport. Console gets a hint, because both outcomes need a player.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                // Upper-cased with Locale.ROOT, so 'menu' or 'Menu' in config still matches. Any
                // other value, whether 'RTP' or a typo, falls through to a teleport.
                String defAction = plugin.getConfig().getString("settings.default-action", "MENU").toUpperCase(Locale.ROOT);
                if (defAction.equals("MENU")) {
                    if (!player.hasPermission("wavertp.menu")) {
                        plugin.getMessageManager().send(player, "no-permission");
                        return true;
                    }
                    plugin.getMenuManager().openMainMenu(player);
                } else {
                    if (!player.hasPermission("wavertp.use")) {
                        plugin.getMessageManager().send(player, "no-permission");
                        return true;
                    }
                    // Falls back to 'world' when the setting is absent; the name goes to
                    // initiateRtp as written.
                    String defWorld = plugin.getConfig().getString("settings.default-world", "world");
                    plugin.getRtpManager().initiateRtp(player, defWorld, RtpType.NORMAL);
                }
                return true;
            } else {
                sender.sendMessage("§cConsole must specify a subcommand (e.g. /rtp reload or /rtp list).");
                return true;
            }
        }

        // Lowered once with Locale.ROOT so matching does not depend on the server locale. The same
        // lowered value is later used as a zone or world name in the fallback.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // Each recognised case returns, so only an unmatched first argument reaches the zone/world
        // fallback below. A zone or world named like a subcommand, such as 'list', can't be
        // reached this way.
        switch (sub) {
            case "menu" -> {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("wavertp.menu")) {
                        plugin.getMessageManager().send(player, "no-permission");
                        return true;
                    }
                    plugin.getMenuManager().openMainMenu(player);
                } else {
                    sender.sendMessage("§cOnly players can open the RTP menu.");
                }
                return true;
            }
            case "list" -> {
                handleListSubcommand(sender);
                return true;
            }
            case "stats" -> {
                handleStatsSubcommand(sender, args);
                return true;
            }
            case "wand" -> {
                if (sender instanceof Player player) {
                    // Either wavertp.wand or admin is enough; the other branches of this method
                    // use admin as the same kind of override.
                    if (!player.hasPermission("wavertp.wand") && !player.hasPermission("wavertp.admin")) {
                        plugin.getMessageManager().send(player, "no-permission");
                        return true;
                    }
                    // The second argument picks the wand case-insensitively. A missing or unknown
                    // second argument hands out the portal wand, followed by the tip line.
                    if (args.length >= 2 && args[1].equalsIgnoreCase("zone")) {
                        plugin.getWandManager().giveWand(player, WandManager.WandType.ZONE);
                    } else if (args.length >= 2 && args[1].equalsIgnoreCase("portal")) {
                        plugin.getWandManager().giveWand(player, WandManager.WandType.PORTAL);
                    } else {
                        // Defaults to the portal wand and sends a usage tip
                        plugin.getWandManager().giveWand(player, WandManager.WandType.PORTAL);
                        player.sendMessage("§b[WaveRTP] §7Tip: Use §b/rtp wand portal §7for portals, or §d/rtp wand zone §7for zones.");
                    }
                } else {
                    sender.sendMessage("§cOnly players can receive selection wands.");
                }
                return true;
            }
            case "zone" -> {
                handleZoneSubcommand(sender, args);
                return true;
            }
            case "portal" -> {
                handlePortalSubcommand(sender, args);
                return true;
            }
            case "setrange" -> {
                // The permission is checked here because executeSetRange checks none of its own.
                if (!sender.hasPermission("wavertp.admin") && !sender.hasPermission("wavertp.setrange")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return true;
                }
                handleSetRange(sender, args);
                return true;
            }
            case "reload" -> {
                if (!sender.hasPermission("wavertp.reload") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return true;
                }
                plugin.reloadAll();
                plugin.getMessageManager().send(sender, "reload-success");
                return true;
            }
            case "lock" -> {
                // lock and unlock share one handler; the boolean is the new unlocked state, so
                // lock passes false.
                handleLockUnlock(sender, args, false);
                return true;
            }
            case "unlock" -> {
                handleLockUnlock(sender, args, true);
                return true;
            }
            case "admin" -> {
                // This single check also gates lock and unlock when they arrive through /rtp
                // admin; handleAdminSubcommand checks nothing further.
                if (!sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return true;
                }
                handleAdminSubcommand(sender, args);
                return true;
            }
            case "help" -> {
                sendGeneralHelp(sender);
                return true;
            }
        }

        // Try zone name, then treat the argument as a world name
        if (sender instanceof Player player) {
            // Zones are looked up before worlds, so a zone sharing a world's name wins. The lookup
            // uses the lower-cased argument.
            RtpZone targetZone = plugin.getZoneManager().getZone(sub);
            if (targetZone != null) {
                // Any one of four nodes admits the player: blanket wavertp.zone, the literal
                // wavertp.zone.* node, a per-zone node built from the zone's name (zone 'desert'
                // needs wavertp.zone.desert), or admin.
                if (!player.hasPermission("wavertp.zone") && !player.hasPermission("wavertp.zone.*") && !player.hasPermission("wavertp.zone." + targetZone.getName()) && !player.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(player, "no-permission");
                    return true;
                }
                // The enabled check comes after the permission check, so a player without access
                // gets no-permission rather than learning that the zone exists but is off.
                if (!targetZone.isEnabled()) {
                    plugin.getMessageManager().send(player, "zone-disabled", Map.of("zone", targetZone.getName()));
                    return true;
                }
                plugin.getRtpManager().initiateZoneRtp(player, targetZone);
                return true;
            }

            // Not a zone, so the argument is treated as a world name and passed on lower-cased
            // with the NORMAL type.
            if (!player.hasPermission("wavertp.use")) {
                plugin.getMessageManager().send(player, "no-permission");
                return true;
            }
            plugin.getRtpManager().initiateRtp(player, sub, RtpType.NORMAL);
        } else {
            sender.sendMessage("§cConsole cannot random teleport.");
        }
        return true;
    }

    /**
     * Prints one player's cached RTP statistics. A player with no argument sees their own, while
     * the console must name someone.
     */
    private void handleStatsSubcommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("wavertp.stats") && !sender.hasPermission("wavertp.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }

        // Bukkit.getPlayer only finds online players. An offline name, or the console giving no
        // name, ends with the usage line.
        Player target = (args.length >= 2) ? Bukkit.getPlayer(args[1]) : (sender instanceof Player p ? p : null);
        if (target == null) {
            sender.sendMessage("§cUsage: /rtp stats [player]");
            return;
        }

        // A null cache entry is not an error: each line below falls back to 0 or No, so an
        // uncached player shows empty statistics.
        PlayerData data = plugin.getRtpManager().getCachedPlayerData(target.getUniqueId());
        sender.sendMessage("§b=== WaveRTP Statistics: " + target.getName() + " ===");
        sender.sendMessage("§7Total RTPs Used: §e" + (data != null ? data.getTotalRtpCount() : 0));
        sender.sendMessage("§7First Free RTP Used: §e" + (data != null && data.isFirstRtpUsed() ? "Yes" : "No"));
        sender.sendMessage("§7Nether RTP Unlocked: §e" + (data != null && data.isNetherUnlocked() ? "§aYes" : "§cNo"));
        sender.sendMessage("§7The End RTP Unlocked: §e" + (data != null && data.isEndUnlocked() ? "§aYes" : "§cNo"));
        // Only the cooldown stored under the key 'global' is shown here.
        sender.sendMessage("§7Cooldown Remaining: §e" + (data != null ? data.getRemainingCooldownSeconds("global") : 0L) + "s");
        // The destination line is skipped when no last world is recorded. Coordinates are cast to
        // int, which truncates toward zero, so -12.7 prints as -12.
        if (data != null && !data.getLastRtpWorld().isEmpty()) {
            sender.sendMessage("§7Last RTP Destination: §f" + data.getLastRtpWorld() + " §8(§7X: §e" + (int) data.getLastRtpX() + "§7, Y: §e" + (int) data.getLastRtpY() + "§7, Z: §e" + (int) data.getLastRtpZ() + "§8)");
        }
    }

    /**
     * Needs no permission. Prints configured worlds, then zones, then portals, and leaves out a
     * heading whose collection is empty.
     */
    private void handleListSubcommand(CommandSender sender) {
        sender.sendMessage("§b=== WaveRTP Configured Environments ===");

        // 1. List configured worlds from config.yml
        ConfigurationSection worlds = plugin.getConfig().getConfigurationSection("worlds");
        // Keys under 'worlds' are config entries, not checked against loaded worlds. A key holding
        // a plain value instead of a section is skipped, display-name defaults to the key, and
        // enabled defaults to true.
        if (worlds != null) {
            sender.sendMessage("§eWorlds:");
            for (String wName : worlds.getKeys(false)) {
                ConfigurationSection wSec = worlds.getConfigurationSection(wName);
                if (wSec == null) continue;
                String dName = wSec.getString("display-name", wName);
                boolean enabled = wSec.getBoolean("enabled", true);
                String status = enabled ? "§aEnabled" : "§cDisabled";
                sender.sendMessage(" §7- " + dName + " §8(§7" + wName + "§8) §7Status: " + status);
            }
        }

        // 2. List created regional zones
        Collection<RtpZone> zones = plugin.getZoneManager().getAllZones();
        if (!zones.isEmpty()) {
            sender.sendMessage("§eRTP Zones:");
            for (RtpZone z : zones) {
                String zStatus = z.isEnabled() ? "§aEnabled" : "§cDisabled";
                sender.sendMessage(" §7- §f" + z.getName() + " §8(§7" + z.getBounds().getWorldName() + "§8) §7Status: " + zStatus);
            }
        }

        // 3. List created physical portals
        Collection<Portal> portals = plugin.getPortalManager().getAllPortals();
        if (!portals.isEmpty()) {
            sender.sendMessage("§eRTP Portals:");
            for (Portal portal : portals) {
                sender.sendMessage(" §7- §b" + portal.getName() + " §7(Type: §f" +
                        portal.getPortalType() + "§7, Fill: §d" + portal.getAnimationName() +
                        "§7, Particle: §e" + portal.getParticleAnimation() + "§7)");
            }
        }

        sender.sendMessage("§b=========================================");
    }

    /**
     * Writes the nether or end unlock flag; unlock is the value written. args[1] is the dimension
     * and the optional args[2] is the target. /rtp admin lock reaches this with a rebuilt array of
     * the same shape.
     */
    private void handleLockUnlock(CommandSender sender, String[] args, boolean unlock) {
        if (!sender.hasPermission("wavertp.admin")) {
            plugin.getMessageManager().send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /rtp " + (unlock ? "unlock" : "lock") + " <nether|end> [player|all]");
            return;
        }

        String dim = args[1].toLowerCase(Locale.ROOT);
        // Accepts nether, end and the_end. Later steps test contains("end"), so end and the_end
        // set the same flag.
        if (!dim.equals("nether") && !dim.equals("end") && !dim.equals("the_end")) {
            sender.sendMessage("§cInvalid dimension! Choose 'nether' or 'end'.");
            return;
        }

        String dimName = dim.contains("end") ? "The End" : "The Nether";
        // Without a target, a player targets themselves and the console targets everyone, so '/rtp
        // unlock end' from the console unlocks The End for all.
        String targetName = (args.length >= 3) ? args[2] : (sender instanceof Player p ? p.getName() : "all");

        // 'all' and '*' are equivalent. The cached objects of online players are updated first,
        // then the storage provider applies the change to stored profiles. Storage receives the
        // raw dimension string, which may be 'the_end'.
        if (targetName.equalsIgnoreCase("all") || targetName.equalsIgnoreCase("*")) {
            // Apply to cached online players and to all stored profiles
            for (Player online : Bukkit.getOnlinePlayers()) {
                PlayerData data = plugin.getRtpManager().getCachedPlayerData(online.getUniqueId());
                // Online players without a cached entry are skipped in this loop and are covered
                // only by the storage-wide call.
                if (data != null) {
                    if (dim.contains("end")) {
                        data.setEndUnlocked(unlock);
                    } else {
                        data.setNetherUnlocked(unlock);
                    }
                }
            }
            plugin.getStorageProvider().setDimensionLockAll(dim, unlock);
            sender.sendMessage("§aSuccessfully " + (unlock ? "unlocked" : "locked") + " " + dimName + " RTP for §eALL players§a!");
        } else {
            // A single named target must be online; offline players can only be changed through
            // the 'all' branch.
            Player target = Bukkit.getPlayer(targetName);
            if (target == null) {
                sender.sendMessage("§cPlayer not online: " + targetName);
                return;
            }
            PlayerData data = plugin.getRtpManager().getCachedPlayerData(target.getUniqueId());
            // When nothing is cached, a fresh PlayerData is created and cached before the flag is
            // set. Later cache reads then see the change, and the same object is saved to storage.
            if (data == null) {
                data = new PlayerData(target.getUniqueId());
                plugin.getRtpManager().cachePlayerData(data);
            }
            if (dim.contains("end")) {
                data.setEndUnlocked(unlock);
            } else {
                data.setNetherUnlocked(unlock);
            }
            plugin.getStorageProvider().savePlayerData(data);
            sender.sendMessage("§aSuccessfully " + (unlock ? "unlocked" : "locked") + " " + dimName + " RTP for §e" + target.getName() + "§a!");
            target.sendMessage("§b[WaveRTP] §7Your " + dimName + " RTP access has been " + (unlock ? "§aunlocked" : "§clocked") + "§7 by an admin.");
        }
    }

    private void handlePortalSubcommand(CommandSender sender, String[] args) {
        // Any missing action or 'help' prints the portal guide, as the default branch does for
        // unknown actions.
        if (args.length < 2 || args[1].equalsIgnoreCase("help")) {
            sendPortalHelp(sender);
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "create" -> {
                if (!sender.hasPermission("wavertp.portal.create") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return;
                }
                if (sender instanceof Player player) {
                    // Five arguments are needed, counting 'portal' and 'create', to supply name,
                    // type and world. The type is passed on exactly as typed.
                    if (args.length < 5) {
                        sender.sendMessage("§cUsage: §f/rtp portal create <name> <type> <world>");
                        sender.sendMessage("§7Supported types: §enormal§7, §bparty§7, §dqueue");
                        sender.sendMessage("§7Example: §e/rtp portal create spawn normal world");
                        return;
                    }
                    String name = args[2];
                    String type = args[3];
                    String targetWorld = args[4];
                    // Portal-wand corners are preferred. If either is missing, both are replaced
                    // by the generic pair, so a portal corner is never mixed with a generic one.
                    // Either may still be null when handed to createPortal.
                    Location p1 = plugin.getWandManager().getPortalPos1(player.getUniqueId());
                    Location p2 = plugin.getWandManager().getPortalPos2(player.getUniqueId());
                    // Fallback to generic pos1/pos2
                    if (p1 == null || p2 == null) {
                        p1 = plugin.getWandManager().getPos1(player.getUniqueId());
                        p2 = plugin.getWandManager().getPos2(player.getUniqueId());
                    }
                    plugin.getPortalManager().createPortal(name, type, targetWorld, p1, p2, player);
                } else {
                    sender.sendMessage("§cOnly players can create portals.");
                }
            }
            case "particle" -> {
                if (!sender.hasPermission("wavertp.portal.edit") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return;
                }
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: §f/rtp portal particle <portal> <particle>");
                    sender.sendMessage("§7Examples:");
                    // The example lines reuse the portal name already typed, or 'spawn' when none
                    // was given.
                    sender.sendMessage("  §e/rtp portal particle " + (args.length >= 3 ? args[2] : "spawn") + " PORTAL");
                    sender.sendMessage("  §e/rtp portal particle " + (args.length >= 3 ? args[2] : "spawn") + " FLAME");
                    sender.sendMessage("  §e/rtp portal particle " + (args.length >= 3 ? args[2] : "spawn") + " END_ROD");
                    return;
                }
                String portalName = args[2];
                String particleName = args[3];
                // The particle name is passed through raw; turning it into a particle is left to
                // setPortalParticle.
                plugin.getPortalManager().setPortalParticle(portalName, particleName, sender);
            }
            case "cost" -> {
                if (!sender.hasPermission("wavertp.portal.edit") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return;
                }
                if (args.length < 4) {
                    sender.sendMessage("§cUsage: §f/rtp portal cost <portal> <amount>");
                    sender.sendMessage("§7Example: §e/rtp portal cost spawn 50");
                    return;
                }
                String portalName = args[2];
                try {
                    // Double.parseDouble accepts forms like '50', '2.5' or '-1'; text it rejects
                    // gets the invalid-amount message. The list and info output show any negative
                    // cost as 'Default'.
                    double cost = Double.parseDouble(args[3]);
                    plugin.getPortalManager().setPortalCost(portalName, cost, sender);
                } catch (NumberFormatException e) {
                    sender.sendMessage("§cInvalid amount: " + args[3]);
                }
            }
            // remove and delete are aliases and share one permission node.
            case "remove", "delete" -> {
                if (!sender.hasPermission("wavertp.portal.delete") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: §f/rtp portal remove <name>");
                    return;
                }
                // The console passes null as the acting player, and only in that case does this
                // method print the confirmation itself.
                Player p = sender instanceof Player player ? player : null;
                plugin.getPortalManager().removePortal(args[2], p);
                if (p == null) {
                    sender.sendMessage("§aPortal '" + args[2] + "' removed.");
                }
            }
            case "list" -> {
                if (!sender.hasPermission("wavertp.portal") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return;
                }
                sender.sendMessage("§b=== WaveRTP Active Portals ===");
                Collection<Portal> all = plugin.getPortalManager().getAllPortals();
                if (all.isEmpty()) {
                    sender.sendMessage("§7No portals created yet. Use §b/rtp wand portal §7to begin.");
                    return;
                }
                for (Portal portal : all) {
                    // Cost is a double, so 50 prints as 50.0; negative values print as 'Default'.
                    sender.sendMessage("§7- §b" + portal.getName() + " §7| Type: §e" + portal.getPortalType() + " §7| Target World: §a" + portal.getTargetWorld() + " §7| Cost: §6" + (portal.getCost() >= 0 ? portal.getCost() : "Default") + " §7| Particle: §e" + portal.getParticle());
                }
            }
            case "info" -> {
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: §f/rtp portal info <name>");
                    return;
                }
                // The portal name is used as typed, without the lower-casing applied to the
                // action.
                Portal portal = plugin.getPortalManager().getPortal(args[2]);
                if (portal == null) {
                    plugin.getMessageManager().send(sender, "portal-not-found", Map.of("portal", args[2]));
                    return;
                }
                sender.sendMessage("§b=== WaveRTP Portal Info: " + portal.getName() + " ===");
                sender.sendMessage("§7Type: §f" + portal.getPortalType());
                sender.sendMessage("§7Frame World: §f" + portal.getRegion().getWorldName());
                sender.sendMessage("§7Target World: §f" + portal.getTargetWorld());
                sender.sendMessage("§7Volume: §f" + portal.getRegion().volume() + " blocks");
                sender.sendMessage("§7Activation: §f" + portal.getActivation());
                sender.sendMessage("§7Cost: §6" + (portal.getCost() >= 0 ? portal.getCost() : "Default"));
                sender.sendMessage("§7Cooldown: §f" + portal.getCooldownSeconds() + "s");
                sender.sendMessage("§7Particle: §e" + portal.getParticle());
            }
            default -> sendPortalHelp(sender);
        }
    }

    private void sendPortalHelp(CommandSender sender) {
        sender.sendMessage("§b==================================================");
        sender.sendMessage("§b        WaveRTP — Portal Setup & Guide");
        sender.sendMessage("§b==================================================");
        sender.sendMessage("§eStep 1: §7Get the portal selection wand: §b/rtp wand portal");
        sender.sendMessage("§eStep 2: §7Left-Click Pos 1 and Right-Click Pos 2 to define the portal opening.");
        sender.sendMessage("§eStep 3: §7Create the portal:");
        sender.sendMessage("  §f/rtp portal create <name> <type> <world>");
        sender.sendMessage("  §7Types: §enormal§7, §bparty§7, §dqueue");
        sender.sendMessage("  §8(e.g., §f/rtp portal create hub normal world§8)");
        sender.sendMessage("§eStep 4: §7Set portal particle:");
        sender.sendMessage("  §f/rtp portal particle <portal> <particle>");
        sender.sendMessage("  §8(e.g., §f/rtp portal particle hub PORTAL§8)");
        sender.sendMessage("§eStep 5: §7Set custom portal cost:");
        sender.sendMessage("  §f/rtp portal cost <portal> <amount>");
        sender.sendMessage("§eOther Commands:");
        sender.sendMessage("  §f/rtp portal list §7- List all active portals");
        sender.sendMessage("  §f/rtp portal info <portal> §7- View portal details");
        sender.sendMessage("  §f/rtp portal remove <portal> §7- Delete a portal");
        sender.sendMessage("§b==================================================");
    }

    /**
     * Zone counterpart of the portal handler, offering create, remove/delete and list. A missing
     * action, 'help' or an unknown action prints the zone guide.
     */
    private void handleZoneSubcommand(CommandSender sender, String[] args) {
        if (args.length < 2 || args[1].equalsIgnoreCase("help")) {
            sendZoneHelp(sender);
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "create" -> {
                if (!sender.hasPermission("wavertp.zone.create") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return;
                }
                if (sender instanceof Player player) {
                    if (args.length < 3) {
                        sender.sendMessage("§cUsage: §f/rtp zone create <name>");
                        return;
                    }
                    String name = args[2];
                    // Same fallback as for portals: both zone-wand corners are used if set,
                    // otherwise both generic corners.
                    Location p1 = plugin.getWandManager().getZonePos1(player.getUniqueId());
                    Location p2 = plugin.getWandManager().getZonePos2(player.getUniqueId());
                    if (p1 == null || p2 == null) {
                        p1 = plugin.getWandManager().getPos1(player.getUniqueId());
                        p2 = plugin.getWandManager().getPos2(player.getUniqueId());
                    }
                    plugin.getZoneManager().createZone(name, p1, p2, player);
                } else {
                    sender.sendMessage("§cOnly players can create zones.");
                }
            }
            case "remove", "delete" -> {
                if (!sender.hasPermission("wavertp.zone.delete") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage("§cUsage: §f/rtp zone remove <name>");
                    return;
                }
                // The sender is passed along, so any result message comes from removeZone; nothing
                // is printed here.
                plugin.getZoneManager().removeZone(args[2], sender);
            }
            case "list" -> {
                if (!sender.hasPermission("wavertp.zone") && !sender.hasPermission("wavertp.admin")) {
                    plugin.getMessageManager().send(sender, "no-permission");
                    return;
                }
                sender.sendMessage("§d=== WaveRTP Active Zones ===");
                Collection<RtpZone> zones = plugin.getZoneManager().getAllZones();
                if (zones.isEmpty()) {
                    sender.sendMessage("§7No zones created yet. Use §d/rtp wand zone §7to begin.");
                    return;
                }
                for (RtpZone z : zones) {
                    String status = z.isEnabled() ? "§aEnabled" : "§cDisabled";
                    sender.sendMessage("§7- §d" + z.getName() + " §7(World: §f" + z.getBounds().getWorldName() +
                            "§7, MinDist: §e" + z.getMinDistance() + "§7, MaxDist: §e" + z.getMaxDistance() +
                            "§7, Cost: §6" + z.getCost() + "§7, Status: " + status + "§7)");
                }
            }
            default -> sendZoneHelp(sender);
        }
    }

    private void sendZoneHelp(CommandSender sender) {
        sender.sendMessage("§d==================================================");
        sender.sendMessage("§d         WaveRTP — Zone Setup & Guide");
        sender.sendMessage("§d==================================================");
        sender.sendMessage("§eStep 1: §7Get the zone selection wand: §d/rtp wand zone");
        sender.sendMessage("§eStep 2: §7Left-Click Pos 1 and Right-Click Pos 2 to define the zone region.");
        sender.sendMessage("§eStep 3: §7Create the zone: §f/rtp zone create <name>");
        sender.sendMessage("§eCommands:");
        sender.sendMessage("  §f/rtp zone list §7- List all registered zones");
        sender.sendMessage("  §f/rtp zone remove <name> §7- Delete a zone");
        sender.sendMessage("§d==================================================");
    }

    /**
     * Writes a world's RTP range into config.yml, saves it and invalidates that world's range in
     * RtpManager. It is static and takes the plugin as an argument, and it performs no permission
     * check, so callers must. The world may come last, come first, or be left out.
     */
    public static void executeSetRange(WaveRTP plugin, CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.getMessageManager().send(sender, "range-invalid");
            sender.sendMessage("§7Usage: §e/rtp setrange <x> <z> <world> §7or §e/rtp setrange <world> <x> <z>");
            return;
        }

        String worldName = null;
        List<String> rangeTokens = new ArrayList<>();

        // Parse arguments
        String firstArg = args[1];
        String lastArg = args[args.length - 1];

        // Tried first: at least two arguments after 'setrange', with the last token a loaded world
        // that isn't a number. ['setrange','1000','2000','world_nether'] gives world world_nether
        // and tokens 1000, 2000. The isNumeric test stops a world named like a number from being
        // taken as the world.
        if (args.length >= 3 && Bukkit.getWorld(lastArg) != null && !isNumeric(lastArg)) {
            // Format: <x> <z> <world>
            worldName = lastArg;
            for (int i = 1; i < args.length - 1; i++) {
                rangeTokens.add(args[i]);
            }
        } else if (Bukkit.getWorld(firstArg) != null && !isNumeric(firstArg)) {
            // Format: <world> <x> <z>
            worldName = firstArg;
            for (int i = 2; i < args.length; i++) {
                rangeTokens.add(args[i]);
            }
        } else {
            // Fallback: use sender's world if player, or default-world if console
            if (sender instanceof Player p) {
                // Neither end names a loaded world, so every token is range text. The world is the
                // player's current one, or settings.default-world for the console.
                worldName = p.getWorld().getName();
            } else {
                worldName = plugin.getConfig().getString("settings.default-world", "world");
            }
            for (int i = 1; i < args.length; i++) {
                rangeTokens.add(args[i]);
            }
        }

        // Checked again because the fallback names, and especially the config default, may not be
        // loaded.
        World bWorld = Bukkit.getWorld(worldName);
        if (bWorld == null) {
            sender.sendMessage("§cWorld not found: §e" + worldName);
            return;
        }

        // Tokens are rejoined with single spaces, so '1000 x 2000' and '1000 2000' reach
        // parseRangeString as typed. A null result means it rejected the text.
        String rangeStr = String.join(" ", rangeTokens).trim();
        int[] parsed = RtpManager.parseRangeString(rangeStr);
        if (parsed == null) {
            plugin.getMessageManager().send(sender, "range-invalid");
            sender.sendMessage("§7Usage: §e/rtp setrange <x> <z> <world> §7or §e/rtp setrange <world> <x> <z>");
            return;
        }

        // Index 0 is taken as the X extent and index 1 as the Z extent.
        int rangeX = parsed[0];
        int rangeZ = parsed[1];

        String path = "worlds." + worldName;
        // Write to nodes: `range` composite string, `range-x`, `range-z`, and `max-distance`
        plugin.getConfig().set(path + ".range", rangeX + " x " + rangeZ);
        plugin.getConfig().set(path + ".range-x", rangeX);
        plugin.getConfig().set(path + ".range-z", rangeZ);
        plugin.getConfig().set(path + ".max-distance", Math.max(rangeX, rangeZ));

        // The config is changed and saved before the cached range is dropped, so anything that
        // re-reads the range afterwards finds the new values.
        plugin.saveConfig();
        plugin.getRtpManager().invalidateWorldRange(worldName);

        plugin.getMessageManager().send(sender, "range-set", Map.of("world", worldName, "range", rangeX + " x " + rangeZ));
    }

    /**
     * True for anything Double.parseDouble accepts, including '-5', '1e3', 'NaN' and 'Infinity';
     * false for null or empty input.
     */
    private static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) return false;
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Instance wrapper that passes this executor's plugin to the static implementation.
     */
    private void handleSetRange(CommandSender sender, String[] args) {
        executeSetRange(plugin, sender, args);
    }

    /**
     * Base lines are shown to everyone, and management lines only with the matching permissions.
     * The wand line checks wavertp.wand alone, without the admin alternative.
     */
    private void sendGeneralHelp(CommandSender sender) {
        sender.sendMessage("§b=== WaveRTP Commands ===");
        sender.sendMessage("§e/rtp §7- Random teleport in default world or open menu");
        sender.sendMessage("§e/rtp menu §7- Open the RTP GUI menu");
        sender.sendMessage("§e/rtp stats [player] §7- View RTP statistics");
        sender.sendMessage("§e/rtp list §7- View configured worlds, zones, and portals");
        if (sender.hasPermission("wavertp.wand")) {
            sender.sendMessage("§e/rtp wand [portal|zone] §7- Get a selection wand");
        }
        if (sender.hasPermission("wavertp.portal.create") || sender.hasPermission("wavertp.admin")) {
            sender.sendMessage("§e/rtp portal <create|particle|cost|remove|list|info> §7- Manage portals");
        }
        if (sender.hasPermission("wavertp.zone.create") || sender.hasPermission("wavertp.admin")) {
            sender.sendMessage("§e/rtp zone <create|remove|list> §7- Manage RTP zones");
        }
        if (sender.hasPermission("wavertp.reload") || sender.hasPermission("wavertp.admin")) {
            sender.sendMessage("§e/rtp reload §7- Reload all configurations");
        }
    }

    /**
     * The caller has already required wavertp.admin. lock and unlock are rebuilt and forwarded;
     * every other action needs an online player named in args[2].
     */
    private void handleAdminSubcommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /rtp admin <stats|lock|unlock|resetfirstrtp> [args]");
            return;
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        if (sub.equals("lock") || sub.equals("unlock")) {
            // Drops the leading 'admin' so the array has the shape handleLockUnlock reads:
            // ['admin','lock','nether',name] becomes ['lock','nether',name]. With only
            // ['admin','lock'] the result is ['lock'], which leads to its usage line.
            String[] forwarded = new String[args.length - 1];
            forwarded[0] = sub;
            System.arraycopy(args, 2, forwarded, 1, args.length - 2);
            handleLockUnlock(sender, forwarded, sub.equals("unlock"));
            return;
        }

        if (args.length < 3) {
            sender.sendMessage("§cUsage: /rtp admin " + sub + " <player>");
            return;
        }

        Player target = Bukkit.getPlayer(args[2]);
        if (target == null) {
            sender.sendMessage("§cPlayer not found or not online: " + args[2]);
            return;
        }

        // A profile is created and cached before the action is inspected, so this also happens for
        // stats and for an unknown action when the player had no cached entry.
        PlayerData data = plugin.getRtpManager().getCachedPlayerData(target.getUniqueId());
        if (data == null) {
            data = new PlayerData(target.getUniqueId());
            plugin.getRtpManager().cachePlayerData(data);
        }

        switch (sub) {
            case "stats" -> {
                // Rebuilt as ['stats', name] so the stats handler's args[1] lookup finds the same
                // player; it repeats its own permission check, which admin already passes.
                handleStatsSubcommand(sender, new String[]{"stats", target.getName()});
            }
            case "unlocknether" -> {
                data.setNetherUnlocked(true);
                plugin.getStorageProvider().savePlayerData(data);
                plugin.getMessageManager().send(sender, "nether-admin-unlocked", Map.of("player", target.getName()));
            }
            // locknether and resetnether are aliases that both clear the nether flag and save.
            case "locknether", "resetnether" -> {
                data.setNetherUnlocked(false);
                plugin.getStorageProvider().savePlayerData(data);
                plugin.getMessageManager().send(sender, "nether-admin-reset", Map.of("player", target.getName()));
            }
            case "resetfirstrtp" -> {
                data.setFirstRtpUsed(false);
                plugin.getStorageProvider().savePlayerData(data);
                sender.sendMessage("§aFirst free RTP status reset for " + target.getName() + ".");
            }
            default -> {
                sender.sendMessage("§cUnknown admin action.");
            }
        }
    }

    /**
     * Suggestions depend on how many arguments have been typed and on args[0]; the collected list
     * is filtered by the partial last argument at the end.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> list = new ArrayList<>();
        // First position: fixed subcommands, permission-gated ones, then every loaded world and
        // zone name, which mirrors the zone/world fallback in onCommand.
        if (args.length == 1) {
            list.add("menu");
            list.add("list");
            list.add("help");
            if (sender.hasPermission("wavertp.stats") || sender.hasPermission("wavertp.admin")) {
                list.add("stats");
            }
            if (sender.hasPermission("wavertp.wand") || sender.hasPermission("wavertp.admin")) {
                list.add("wand");
            }
            if (sender.hasPermission("wavertp.portal") || sender.hasPermission("wavertp.portal.create") || sender.hasPermission("wavertp.admin")) {
                list.add("portal");
            }
            if (sender.hasPermission("wavertp.zone") || sender.hasPermission("wavertp.zone.create") || sender.hasPermission("wavertp.admin")) {
                list.add("zone");
            }
            if (sender.hasPermission("wavertp.reload") || sender.hasPermission("wavertp.admin")) {
                list.add("reload");
            }
            if (sender.hasPermission("wavertp.admin") || sender.hasPermission("wavertp.setrange")) {
                list.add("setrange");
            }
            if (sender.hasPermission("wavertp.admin")) {
                list.add("admin");
                list.add("lock");
                list.add("unlock");
            }
            for (World w : Bukkit.getWorlds()) {
                list.add(w.getName());
            }
            for (RtpZone z : plugin.getZoneManager().getAllZones()) {
                list.add(z.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                list.add(p.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("setrange")) {
            // Suggest common ranges or worlds
            list.add("500");
            // Second setrange position: the command accepts both '<world> <x> <z>' and '<x> <z>
            // <world>', so range numbers and world names are both offered.
            list.add("1000");
            list.add("2000");
            list.add("5000");
            list.add("10000");
            for (World w : Bukkit.getWorlds()) {
                list.add(w.getName());
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("setrange")) {
            list.add("500");
            list.add("1000");
            list.add("2000");
            list.add("5000");
            list.add("10000");
        } else if (args.length == 4 && args[0].equalsIgnoreCase("setrange")) {
            // A numeric args[1] means the '<x> <z> <world>' form, so worlds come next. Otherwise
            // args[1] was a world, so the 'x' separator and numbers are offered, as in 'world 500
            // x 500'.
            if (isNumeric(args[1])) {
                for (World w : Bukkit.getWorlds()) {
                    list.add(w.getName());
                }
            } else {
                list.add("x");
                list.add("500");
                list.add("1000");
                list.add("2000");
                list.add("5000");
            }
        } else if (args.length == 5 && args[0].equalsIgnoreCase("setrange")) {
            // A typed 'x' in either earlier slot marks the 'N x N' style, which takes one more
            // token: a world or the remaining number.
            if (args[3].equalsIgnoreCase("x") || args[2].equalsIgnoreCase("x")) {
                for (World w : Bukkit.getWorlds()) {
                    list.add(w.getName());
                }
                list.add("500");
                list.add("1000");
                list.add("2000");
                list.add("5000");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("wand")) {
            list.add("portal");
            list.add("zone");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("zone")) {
            if (sender.hasPermission("wavertp.zone.create") || sender.hasPermission("wavertp.admin")) {
                list.add("create");
            }
            if (sender.hasPermission("wavertp.zone.delete") || sender.hasPermission("wavertp.admin")) {
                list.add("remove");
            }
            list.add("list");
            list.add("help");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("zone") && (args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("delete"))) {
            for (RtpZone z : plugin.getZoneManager().getAllZones()) {
                list.add(z.getName());
            }
        } else if (args.length == 2 && (args[0].equalsIgnoreCase("lock") || args[0].equalsIgnoreCase("unlock"))) {
            list.add("nether");
            list.add("end");
        } else if (args.length == 3 && (args[0].equalsIgnoreCase("lock") || args[0].equalsIgnoreCase("unlock"))) {
            list.add("all");
            for (Player p : Bukkit.getOnlinePlayers()) {
                list.add(p.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("portal")) {
            if (sender.hasPermission("wavertp.portal.create") || sender.hasPermission("wavertp.admin")) {
                list.add("create");
            }
            if (sender.hasPermission("wavertp.portal.edit") || sender.hasPermission("wavertp.admin")) {
                list.add("particle");
                list.add("cost");
            }
            if (sender.hasPermission("wavertp.portal.delete") || sender.hasPermission("wavertp.admin")) {
                list.add("remove");
            }
            list.add("list");
            list.add("info");
            list.add("help");
        } else if (args.length == 3 && args[0].equalsIgnoreCase("portal") && (args[1].equalsIgnoreCase("particle") || args[1].equalsIgnoreCase("cost") || args[1].equalsIgnoreCase("remove") || args[1].equalsIgnoreCase("delete") || args[1].equalsIgnoreCase("info"))) {
            // Portal names are offered for each action whose third argument is a portal name.
            for (Portal p : plugin.getPortalManager().getAllPortals()) {
                list.add(p.getName());
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("portal") && args[1].equalsIgnoreCase("particle")) {
            // Every Particle constant of the running server's API is offered by its enum name.
            for (Particle pt : Particle.values()) {
                list.add(pt.name());
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("portal") && args[1].equalsIgnoreCase("cost")) {
            list.add("0");
            list.add("50");
            list.add("100");
            list.add("250");
        } else if (args.length == 4 && args[0].equalsIgnoreCase("portal") && args[1].equalsIgnoreCase("create")) {
            list.add("normal");
            list.add("party");
            list.add("queue");
        } else if (args.length == 5 && args[0].equalsIgnoreCase("portal") && args[1].equalsIgnoreCase("create")) {
            for (World w : Bukkit.getWorlds()) {
                list.add(w.getName());
            }
        }

        // Case-insensitive prefix filter on the last argument, so an empty last argument keeps the
        // whole list. Stream.toList returns an unmodifiable list.
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        return list.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(last))
                .toList();
    }
}
