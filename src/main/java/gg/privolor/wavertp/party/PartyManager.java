/*
 * Keeps track of RTP parties and pending invites, and runs a party random teleport that sends
 * every online member to one found location. Each member's UUID maps to the one shared RtpParty
 * object in partiesByMember, and invites wait per target until they are accepted, declined or the
 * target is removed. startPartyRtp checks permissions, dimension unlocks, cooldowns and balances
 * for all online members, then locks the party and asks the location finder for a centre
 * asynchronously. Back on the main thread it charges, spreads members around that centre and
 * teleports them. Invites, joins, leaves and kicks are refused while the party's teleport flag is
 * set.
 */
package gg.privolor.wavertp.party;

import gg.privolor.wavertp.WaveRTP;
import gg.privolor.wavertp.rtp.RtpManager;
import gg.privolor.wavertp.rtp.RtpType;
import gg.privolor.wavertp.storage.PlayerData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class PartyManager {

    private final WaveRTP plugin;
    /**
     * Holds one entry per party member, the leader included, and every entry for a party points to
     * the same RtpParty instance. Whether a key is present is how every method tests "already in a
     * party". The teleport callback compares entries by reference to detect members who left or
     * parties that were disbanded.
     */
    private final Map<UUID, RtpParty> partiesByMember = new ConcurrentHashMap<>();
    
    // Map of invited target UUID -> map of pending invites (leader UUID -> expiry timestamp)
    private final Map<UUID, Map<UUID, Long>> pendingInvites = new ConcurrentHashMap<>();

    public PartyManager(WaveRTP plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null when the member has no party.
     */
    public RtpParty getParty(UUID memberUuid) {
        return partiesByMember.get(memberUuid);
    }

    /**
     * Only a player with no party may create one. The creator becomes the leader and is the new
     * party's first map entry. Returns true only on success.
     */
    public boolean createParty(Player leader) {
        UUID uuid = leader.getUniqueId();
        if (partiesByMember.containsKey(uuid)) {
            plugin.getMessageManager().send(leader, "party-already-in");
            return false;
        }
        RtpParty party = new RtpParty(uuid);
        partiesByMember.put(uuid, party);
        plugin.getMessageManager().send(leader, "party-created");
        return true;
    }

    /**
     * The inviter must lead a party that is not mid-teleport and is below the size limit, and the
     * target must not be in any party.
     */
    public void invitePlayer(Player leader, Player target) {
        UUID lUuid = leader.getUniqueId();
        RtpParty party = partiesByMember.get(lUuid);
        
        if (party == null) {
            plugin.getMessageManager().send(leader, "party-not-in");
            return;
        }
        
        // Members who are not the leader share the party but cannot invite.
        if (!party.getLeader().equals(lUuid)) {
            plugin.getMessageManager().send(leader, "party-not-leader");
            return;
        }

        if (party.isTeleportInProgress()) {
            plugin.getMessageManager().send(leader, "party-locked-during-tp");
            return;
        }

        // Size is checked here and again on accept, because other invites may be accepted in
        // between. With the default of 5, a party of 5 refuses further invites.
        int maxSize = plugin.getConfig().getInt("parties.max-party-size", 5);
        if (party.getSize() >= maxSize) {
            plugin.getMessageManager().send(leader, "party-full", Map.of("max", String.valueOf(maxSize)));
            return;
        }

        UUID tUuid = target.getUniqueId();
        // A target already in any party cannot be invited. A partyless target can still hold
        // invites from several leaders, since the inner map is keyed by leader.
        if (partiesByMember.containsKey(tUuid)) {
            plugin.getMessageManager().send(leader, "party-already-in");
            return;
        }

        int expireSec = plugin.getConfig().getInt("parties.invite-expire-seconds", 60);
        // For example, 60 seconds gives an expiry 60000 ms after now. The multiplication is done
        // in long so that large values do not overflow int.
        long expireAt = System.currentTimeMillis() + (expireSec * 1000L);

        // Re-inviting the same target replaces the earlier expiry instead of adding a second
        // entry.
        pendingInvites.computeIfAbsent(tUuid, k -> new ConcurrentHashMap<>()).put(lUuid, expireAt);

        plugin.getMessageManager().send(leader, "party-invited", Map.of(
                "player", target.getName(),
                "seconds", String.valueOf(expireSec)
        ));
        plugin.getMessageManager().send(target, "party-invite-received", Map.of(
                "leader", leader.getName()
        ));
    }

    /**
     * Joins the target to the inviting leader's party, provided the invite exists, has not
     * expired, and the party can still take them.
     */
    public void acceptInvite(Player target, String leaderName) {
        // Resolves the leader among online players by name. An offline leader is reported like a
        // missing invite, and the stored invite is left untouched.
        Player leader = Bukkit.getPlayer(leaderName);
        if (leader == null) {
            plugin.getMessageManager().send(target, "party-invite-none");
            return;
        }

        UUID tUuid = target.getUniqueId();
        UUID lUuid = leader.getUniqueId();
        
        Map<UUID, Long> invites = pendingInvites.get(tUuid);
        if (invites == null || !invites.containsKey(lUuid)) {
            plugin.getMessageManager().send(target, "party-invite-none");
            return;
        }

        // The invite is consumed before the expiry and party checks, so an expired or unusable
        // invite cannot be tried again.
        long expireAt = invites.remove(lUuid);
        if (System.currentTimeMillis() > expireAt) {
            plugin.getMessageManager().send(target, "party-invite-expired");
            return;
        }

        // The inviter must still lead a party. If leadership moved or the party was disbanded
        // since the invite, it is treated as no invite.
        RtpParty party = partiesByMember.get(lUuid);
        if (party == null || !party.getLeader().equals(lUuid)) {
            plugin.getMessageManager().send(target, "party-invite-none");
            return;
        }

        if (party.isTeleportInProgress()) {
            plugin.getMessageManager().send(target, "party-locked-during-tp");
            return;
        }

        int maxSize = plugin.getConfig().getInt("parties.max-party-size", 5);
        if (party.getSize() >= maxSize) {
            plugin.getMessageManager().send(target, "party-full", Map.of("max", String.valueOf(maxSize)));
            return;
        }

        // The target may have joined or created another party since the invite was sent
        if (partiesByMember.containsKey(tUuid)) {
            plugin.getMessageManager().send(target, "party-already-in");
            return;
        }

        // Both the party object and the lookup map are updated before the join broadcast goes out.
        party.addMember(tUuid);
        partiesByMember.put(tUuid, party);
        broadcastParty(party, "party-joined", Map.of("player", target.getName()));
    }

    /**
     * Does nothing when the leader is offline or no such invite exists. Only an invite that was
     * actually removed produces a message to the leader.
     */
    public void declineInvite(Player target, String leaderName) {
        Player leader = Bukkit.getPlayer(leaderName);
        if (leader == null) return;

        UUID tUuid = target.getUniqueId();
        UUID lUuid = leader.getUniqueId();
        Map<UUID, Long> invites = pendingInvites.get(tUuid);
        if (invites != null && invites.remove(lUuid) != null) {
            plugin.getMessageManager().send(leader, "party-declined", Map.of("player", target.getName()));
        }
    }

    public void leaveParty(Player player) {
        UUID uuid = player.getUniqueId();
        RtpParty party = partiesByMember.get(uuid);
        
        if (party == null) {
            plugin.getMessageManager().send(player, "party-not-in");
            return;
        }

        if (party.isTeleportInProgress()) {
            plugin.getMessageManager().send(player, "party-locked-during-tp");
            return;
        }

        // A leader's departure ends the party for everyone rather than leaving it without a
        // leader.
        if (party.getLeader().equals(uuid)) {
            // Leader leaves => disband party
            disbandParty(party);
        } else {
            // The member is removed from both the party and the map before the broadcast, and the
            // leaver gets their own feedback message.
            party.removeMember(uuid);
            partiesByMember.remove(uuid);
            broadcastParty(party, "party-left", Map.of("player", player.getName()));
            plugin.getMessageManager().send(player, "party-left", Map.of("player", "You")); // Feedback
        }
    }

    /**
     * Leader-only and blocked during a teleport. An offline target, a non-member, and the leader
     * themself are all rejected with the same party-not-in message.
     */
    public void kickMember(Player leader, String targetName) {
        UUID lUuid = leader.getUniqueId();
        RtpParty party = partiesByMember.get(lUuid);
        if (party == null || !party.getLeader().equals(lUuid)) {
            plugin.getMessageManager().send(leader, "party-not-leader");
            return;
        }

        if (party.isTeleportInProgress()) {
            plugin.getMessageManager().send(leader, "party-locked-during-tp");
            return;
        }

        Player target = Bukkit.getPlayer(targetName);
        // The leader cannot kick themselves; leaving disbands the party instead.
        if (target == null || !party.isMember(target.getUniqueId()) || target.getUniqueId().equals(lUuid)) {
            plugin.getMessageManager().send(leader, "party-not-in");
            return;
        }

        // Mirrors a voluntary leave: both structures are updated before the broadcast, and the
        // kicked player gets a separate notice.
        UUID tUuid = target.getUniqueId();
        party.removeMember(tUuid);
        partiesByMember.remove(tUuid);

        broadcastParty(party, "party-kicked", Map.of("player", target.getName()));
        plugin.getMessageManager().send(target, "party-kicked", Map.of("player", "You"));
    }

    /**
     * Unlike the other leader actions, this one does not check the teleport flag. Only the party's
     * leader changes; the lookup map already points every member at the same object.
     */
    public void transferLeadership(Player leader, String newLeaderName) {
        UUID lUuid = leader.getUniqueId();
        RtpParty party = partiesByMember.get(lUuid);
        if (party == null || !party.getLeader().equals(lUuid)) {
            plugin.getMessageManager().send(leader, "party-not-leader");
            return;
        }

        Player target = Bukkit.getPlayer(newLeaderName);
        if (target == null || !party.isMember(target.getUniqueId())) {
            plugin.getMessageManager().send(leader, "party-not-in");
            return;
        }

        party.setLeader(target.getUniqueId());
        broadcastParty(party, "party-transferred", Map.of("player", target.getName()));
    }

    /**
     * Broadcasts first, while members can still be reached through the party, then drops each
     * member's map entry. Invites this leader sent stay stored, but acceptInvite rejects them once
     * the leader has no party.
     */
    public void disbandParty(RtpParty party) {
        if (party == null) return;
        broadcastParty(party, "party-disbanded", Collections.emptyMap());
        for (UUID uuid : party.getMembers()) {
            partiesByMember.remove(uuid);
        }
    }

    /**
     * Convenience form that uses the configured default world.
     */
    public void startPartyRtp(Player leader) {
        startPartyRtp(leader, null);
    }

    /**
     * Starts party RTP optionally to a specific target world. If world is null, uses the configured defaults.
     */
    public void startPartyRtp(Player leader, String requestedWorld) {
        UUID lUuid = leader.getUniqueId();
        RtpParty party = partiesByMember.get(lUuid);
        if (party == null || !party.getLeader().equals(lUuid)) {
            plugin.getMessageManager().send(leader, "party-not-leader");
            return;
        }

        // Prevents a second start while a location search for this party is still running.
        if (party.isTeleportInProgress()) {
            plugin.getMessageManager().send(leader, "already-teleporting");
            return;
        }

        // Get world
        String worldName = (requestedWorld != null && !requestedWorld.isBlank()) ? requestedWorld
                : plugin.getConfig().getString("parties.default-world",
                        plugin.getConfig().getString("settings.default-world", "world"));
        // worldName is the request if it is non-blank, otherwise parties.default-world, then
        // settings.default-world, then "world". For example, with no request and neither key set,
        // "world" is looked up here.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            plugin.getMessageManager().send(leader, "unknown-world", Map.of("world", worldName));
            return;
        }

        // A world without its own config section counts as enabled; only an explicit enabled:
        // false blocks it.
        ConfigurationSection worldSec = plugin.getConfig().getConfigurationSection("worlds." + world.getName());
        if (worldSec != null && !worldSec.getBoolean("enabled", true)) {
            plugin.getMessageManager().send(leader, "world-disabled", Map.of("world", world.getName()));
            return;
        }

        // Collect the party members that are currently online
        List<Player> activeMembers = new ArrayList<>();
        for (UUID uuid : party.getMembers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                activeMembers.add(p);
            }
        }

        // With no member online there is nothing to do, and no message is sent.
        if (activeMembers.isEmpty()) return;

        // Read once, so the pre-check here and the cooldown set after the teleport use the same
        // value.
        boolean cooldownsEnabled = plugin.getRtpManager().isCooldownsEnabled();

        // Verify each online party member
        for (Player member : activeMembers) {
            // Each check in this loop aborts the whole party RTP at the first failing member,
            // before anything is charged or locked.
            if (!member.hasPermission("wavertp.party") && !member.hasPermission("wavertp.admin")) {
                plugin.getMessageManager().send(leader, "no-permission");
                return;
            }
            if (plugin.getRtpManager().hasActiveRequest(member.getUniqueId())) {
                plugin.getMessageManager().send(leader, "already-teleporting");
                return;
            }

            // May be null. A null record fails the dimension-unlock checks but skips the cooldown
            // check.
            PlayerData pData = plugin.getRtpManager().getCachedPlayerData(member.getUniqueId());
            // Dimension unlock verification for members.
            // Bypass permission OR global lock-disable switch skips the gate.
            if (world.getEnvironment() == World.Environment.NETHER
                    && plugin.getConfig().getBoolean("dimension-unlock.nether.enabled",
                            plugin.getConfig().getBoolean("nether-unlock.enabled", true))
                    && !member.hasPermission("wavertp.bypass.netherlock")) {
                if (pData == null || !pData.isNetherUnlocked()) {
                    plugin.getMessageManager().send(member, "nether-locked");
                    if (!member.equals(leader)) {
                        leader.sendMessage("§cParty member §e" + member.getName() + " §chas not unlocked the Nether yet!");
                    }
                    return;
                }
            }
            // The nether check above falls back to the nether-unlock.enabled key, while the End
            // gate reads a single key that defaults to enabled.
            if (world.getEnvironment() == World.Environment.THE_END
                    && plugin.getConfig().getBoolean("dimension-unlock.the_end.enabled", true)
                    && !member.hasPermission("wavertp.bypass.endlock")) {
                if (pData == null || !pData.isEndUnlocked()) {
                    plugin.getMessageManager().send(member, "end-locked");
                    if (!member.equals(leader)) {
                        leader.sendMessage("§cParty member §e" + member.getName() + " §chas not unlocked The End yet!");
                    }
                    return;
                }
            }

            // Cooldown verification for all party members BEFORE charging
            if (cooldownsEnabled && !member.hasPermission("wavertp.bypass.cooldown") && pData != null) {
                long remGlobal = pData.getRemainingCooldownSeconds("global");
                long remParty = pData.getRemainingCooldownSeconds("party");
                // The longer of the two cooldowns applies. For example, 30 s global and 120 s
                // party remaining gives 120 s.
                long rem = Math.max(remGlobal, remParty);
                if (rem > 0) {
                    plugin.getMessageManager().send(member, "rtp-cooldown", Map.of(
                            "seconds", String.valueOf(rem),
                            "time", rem + "s"
                    ));
                    if (!member.equals(leader)) {
                        leader.sendMessage("§cParty member §e" + member.getName() + " §cis on RTP cooldown (" + rem + "s)!");
                    }
                    return;
                }
            }
        }

        // All checks passed! Compute costs and charges
        String paymentMode = plugin.getConfig().getString("parties.payment-mode", "INDIVIDUAL").toUpperCase(Locale.ROOT);
        // Each member's cost is computed once here and reused for the balance checks, the charges
        // and any refunds in the callback. Any payment mode other than SHARED, after upper-casing,
        // is handled as INDIVIDUAL.
        Map<UUID, Double> memberCosts = new HashMap<>();
        double totalSharedCost = 0.0;
        for (Player member : activeMembers) {
            PlayerData pData = plugin.getRtpManager().getCachedPlayerData(member.getUniqueId());
            double mCost = plugin.getRtpManager().calculateCost(member, world, RtpType.PARTY, pData);
            memberCosts.put(member.getUniqueId(), mCost);
            totalSharedCost += mCost;
        }

        // In SHARED mode the leader pays the sum of all member costs. For example, shares of 100,
        // 100 and 50 require 250 from the leader.
        if (paymentMode.equals("SHARED")) {
            // Leader must have sufficient funds for total
            if (totalSharedCost > 0 && !leader.hasPermission("wavertp.bypass.cost") && !plugin.getVaultHook().has(leader, totalSharedCost)) {
                plugin.getMessageManager().send(leader, "insufficient-money", Map.of(
                        "cost", plugin.getVaultHook().format(totalSharedCost),
                        "balance", plugin.getVaultHook().format(plugin.getVaultHook().getBalance(leader))
                ));
                return;
            }
        } else {
            // INDIVIDUAL: each member must be able to afford their own share
            for (Player member : activeMembers) {
                double mCost = memberCosts.getOrDefault(member.getUniqueId(), 0.0);
                // Only balances are checked at this point; no money moves until a location is
                // found.
                if (mCost > 0 && !member.hasPermission("wavertp.bypass.cost") && !plugin.getVaultHook().has(member, mCost)) {
                    broadcastParty(party, "party-member-cant-afford", Map.of(
                            "player", member.getName(),
                            "cost", plugin.getVaultHook().format(mCost)
                    ));
                    return;
                }
            }
        }

        // Eligibility verified. Lock party and play initial going effects
        party.setTeleportInProgress(true);
        // From here until the scheduled task clears the flag, the party refuses invites, joins,
        // leaves, kicks and new starts.
        broadcastParty(party, "party-teleporting", Collections.emptyMap());
        for (Player member : activeMembers) {
            plugin.getEffectManager().playGoingEffect(member, member.getLocation(), RtpType.PARTY);
        }

        // Find center location where all party members will converge
        RtpManager.WorldRange wr = plugin.getRtpManager().getWorldRange(world.getName());
        // Without a world section, the world border is respected, water is not allowed, and the
        // world's own height limits apply.
        boolean respectBorder = worldSec == null || worldSec.getBoolean("respect-world-border", true);
        boolean allowWater = worldSec != null && worldSec.getBoolean("allow-water", false);
        int minY = worldSec != null ? worldSec.getInt("min-y", world.getMinHeight()) : world.getMinHeight();
        int maxY = worldSec != null ? worldSec.getInt("max-y", world.getMaxHeight()) : world.getMaxHeight();

        // Air RTP setting for party
        boolean airRtp = world.getEnvironment() == World.Environment.NORMAL &&
                plugin.getConfig().getBoolean("air-rtp.enabled", true) &&
                (worldSec == null || worldSec.getBoolean("air-rtp", true));

        // Copied into an effectively final variable so the lambdas can capture the total, which
        // was reassigned in the loop above.
        double finalSharedCost = totalSharedCost;

        // The search result arrives through a future that may complete off the main thread. The
        // handler passes all work to the Bukkit scheduler, because the player, world and economy
        // calls below must run on the main server thread.
        plugin.getRtpManager().getLocationFinder().findSafeLocation(world, wr.getCenterX(), wr.getCenterZ(),
                wr.getMinDistance(), wr.getMaxDistance(), wr.getRangeX(), wr.getRangeZ(),
                respectBorder, allowWater, minY, maxY).whenComplete((centerLoc, ex) -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The lock is released before anything else, so it is cleared on failure, on an
                // empty party and on success alike.
                party.setTeleportInProgress(false);

                // A failed or empty search ends the attempt before anything is charged.
                if (ex != null || centerLoc == null) {
                    // Fail
                    broadcastParty(party, "teleport-failed", Collections.emptyMap());
                    return;
                }

                // Re-verify the party members are still online & member (in case someone disconnected during the search)
                List<Player> onlineNow = new ArrayList<>();
                // Members removed while the search ran are dropped here, for example through
                // removePlayer on quit. So are members who went offline, and everyone once the
                // party was disbanded.
                for (Player m : activeMembers) {
                    if (m.isOnline() && partiesByMember.get(m.getUniqueId()) == party) {
                        onlineNow.add(m);
                    }
                }
                if (onlineNow.isEmpty()) return;

                // Deduct costs now on the main thread.
                if (paymentMode.equals("SHARED")) {
                    // The leader's payment is skipped if they went offline during the search. If
                    // the withdrawal fails, nobody is teleported.
                    if (finalSharedCost > 0 && !leader.hasPermission("wavertp.bypass.cost") && leader.isOnline()) {
                        if (!plugin.getVaultHook().withdraw(leader, finalSharedCost)) {
                            broadcastParty(party, "teleport-failed", Collections.emptyMap());
                            return;
                        }
                        plugin.getMessageManager().send(leader, "rtp-cost", Map.of("cost", plugin.getVaultHook().format(finalSharedCost)));
                    }
                } else {
                    // Iterates over a copy because members who fail to pay are removed from
                    // onlineNow inside the loop, which would otherwise break the iteration.
                    for (Player member : List.copyOf(onlineNow)) {
                        double mCost = memberCosts.getOrDefault(member.getUniqueId(), 0.0);
                        if (mCost > 0 && !member.hasPermission("wavertp.bypass.cost")) {
                            if (plugin.getVaultHook().withdraw(member, mCost)) {
                                plugin.getMessageManager().send(member, "rtp-cost", Map.of("cost", plugin.getVaultHook().format(mCost)));
                            } else {
                                // As in a solo RTP, a member whose payment fails is not teleported.
                                onlineNow.remove(member);
                                plugin.getMessageManager().send(member, "insufficient-balance", Map.of("cost", plugin.getVaultHook().format(mCost),
                                        "balance", plugin.getVaultHook().format(plugin.getVaultHook().getBalance(member))));
                            }
                        }
                    }
                }

                // Spread setup
                String tpMode = plugin.getConfig().getString("parties.teleport-mode", "NEARBY").toUpperCase(Locale.ROOT);
                // Any teleport mode other than NEARBY puts every member on the centre location
                // itself.
                int offsetRadius = plugin.getConfig().getInt("parties.nearby-radius", 6);
                int i = 0;
                // i counts members in teleport order; member 0 always lands on the centre.
                int partyCooldown = plugin.getRtpManager().getCooldownSeconds(worldSec, RtpType.PARTY);

                for (Player member : onlineNow) {
                    Location dest = centerLoc.clone();
                    if (tpMode.equals("NEARBY") && i > 0) {
                        // Offset locations to spread players out safely
                        double angle = (2 * Math.PI / onlineNow.size()) * i;
                        // Members after the first are spaced evenly on a circle of offsetRadius
                        // blocks. For example, with 4 members and a radius of 6, i = 1 gives an
                        // angle of pi/2, so the point is 0 blocks along x and 6 blocks along z
                        // from the centre.
                        int ox = (int) Math.round(centerLoc.getX() + (Math.cos(angle) * offsetRadius));
                        int oz = (int) Math.round(centerLoc.getZ() + (Math.sin(angle) * offsetRadius));
                        // If no safe spot is found at the offset, the member falls back to the
                        // centre location.
                        Location safeOffset = findSafeNearbyLocation(world, ox, oz, centerLoc.getBlockY(), minY, maxY, allowWater);
                        if (safeOffset != null) {
                            dest = safeOffset;
                        }
                    }

                    // For an air drop, the target is computed from the destination with a height
                    // of at least 10, even if a smaller value is configured.
                    Location tpTarget = airRtp ? plugin.getRtpManager().getLocationFinder().computeAirDropLocation(dest,
                            Math.max(10, plugin.getConfig().getInt("air-rtp.height", 60))) : dest;

                    // The member's own computed share, used for the success message, the first-RTP
                    // check and any refund.
                    double memberCost = memberCosts.getOrDefault(member.getUniqueId(), 0.0);

                    // Teleport each
                    plugin.getRtpManager().teleportSafe(member, tpTarget, () -> {
                        // The first callback handles arrival for this member. Fall protection and
                        // the falling effect apply only to an air drop.
                        if (airRtp) {
                            plugin.getEffectManager().applyAirRtpProtection(member);
                            plugin.getEffectManager().playFallingEffect(member, tpTarget, RtpType.PARTY);
                        }

                        // Update player tracking data
                        PlayerData memberData = plugin.getRtpManager().getCachedPlayerData(member.getUniqueId());
                        // Without cached data, stats, cooldowns and first-RTP state are not
                        // recorded, but the arrival effect and success message still happen.
                        if (memberData != null) {
                            // First-RTP-free flagging: only mark consumed if this member paid nothing
                            if (memberCost == 0.0
                                    && plugin.getConfig().getBoolean("economy.first-rtp-free", true)
                                    && !memberData.isFirstRtpUsed()) {
                                memberData.setFirstRtpUsed(true);
                                plugin.getMessageManager().send(member, "first-rtp-free");
                            }

                            // Start cooldown (skipped wholesale if the global toggle is off)
                            if (cooldownsEnabled && !member.hasPermission("wavertp.bypass.cooldown") && partyCooldown > 0) {
                                // Both keys get the same expiry, so both cooldowns checked before
                                // the start block the member. For example, 300 seconds ends 300000
                                // ms after now.
                                long exp = System.currentTimeMillis() + (partyCooldown * 1000L);
                                memberData.setCooldownEnd("global", exp);
                                memberData.setCooldownEnd("party", exp);
                            }
                            // Stats record the final target, which for an air drop is the point
                            // above the ground.
                            memberData.incrementTotalRtpCount();
                            memberData.setLastRtpTimestamp(System.currentTimeMillis());
                            memberData.setLastRtpWorld(world.getName());
                            memberData.setLastRtpX(tpTarget.getX());
                            memberData.setLastRtpY(tpTarget.getY());
                            memberData.setLastRtpZ(tpTarget.getZ());
                            // The record is saved once, after all changes to it.
                            plugin.getStorageProvider().savePlayerData(memberData);
                        }

                        plugin.getEffectManager().playArrivalEffect(member, tpTarget, RtpType.PARTY);
                        plugin.getMessageManager().send(member, "rtp-success", Map.of(
                                "x", String.valueOf(tpTarget.getBlockX()),
                                "y", String.valueOf(tpTarget.getBlockY()),
                                "z", String.valueOf(tpTarget.getBlockZ()),
                                "world", world.getName(),
                                "cost", memberCost <= 0 ? "0" : plugin.getVaultHook().format(memberCost)
                        ));
                    }, () -> {
                        // A member left behind gets their share back, or the leader who paid it
                        // in SHARED mode.
                        Player payer = paymentMode.equals("SHARED") ? leader : member;
                        // In SHARED mode each member's share is refunded to the leader, so a
                        // leader who paid 250 gets 50 back if the member whose share was 50 is not
                        // teleported. A payer with the cost bypass paid nothing and gets nothing
                        // back.
                        if (memberCost > 0 && !payer.hasPermission("wavertp.bypass.cost")) plugin.getVaultHook().deposit(payer, memberCost);
                    });
                    i++;
                }
            });
        });
    }

    /**
     * Returns a standing spot near (x, z), or null. In the overworld it uses the highest block at
     * that column; in other environments it scans up and down from refY, the centre's height.
     */
    private Location findSafeNearbyLocation(World world, int x, int z, int refY, int minY, int maxY, boolean allowWater) {
        if (world.getEnvironment() == World.Environment.NORMAL) {
            int y = world.getHighestBlockYAt(x, z);
            // Keeps two blocks of headroom below maxY. With maxY 320, y may be at most 317.
            if (y < minY || y >= maxY - 2) return null;
            Block ground = world.getBlockAt(x, y, z);
            Block above1 = world.getBlockAt(x, y + 1, z);
            Block above2 = world.getBlockAt(x, y + 2, z);
            if (isSafeGround(ground, allowWater) && above1.isPassable() && above2.isPassable()) {
                // The player stands one block above the ground block, centred on it.
                return new Location(world, x + 0.5, y + 1, z + 0.5);
            }
        } else {
            int searchRange = 10;
            // Tries feet heights refY, refY+1, refY-1, refY+2 and so on, out to 10 blocks each
            // way. At dy 0 both signs test refY.
            for (int dy = 0; dy <= searchRange; dy++) {
                for (int sign : new int[]{1, -1}) {
                    int y = refY + (dy * sign);
                    // y must be strictly above minY, so the ground block under the feet stays at
                    // or above minY.
                    if (y <= minY || y >= maxY - 2) continue;
                    Block ground = world.getBlockAt(x, y - 1, z);
                    Block feet = world.getBlockAt(x, y, z);
                    Block head = world.getBlockAt(x, y + 1, z);
                    if (isSafeGround(ground, allowWater) && feet.isPassable() && head.isPassable()) {
                        return new Location(world, x + 0.5, y, z + 0.5);
                    }
                }
            }
        }
        return null;
    }

    private boolean isSafeGround(Block block, boolean allowWater) {
        Material mat = block.getType();
        // Hazard blocks are rejected first, then water unless allowWater is set; anything left
        // must be solid.
        if (mat == Material.LAVA || mat == Material.FIRE || mat == Material.SOUL_FIRE || mat == Material.MAGMA_BLOCK || mat == Material.CACTUS) return false;
        if (!allowWater && mat == Material.WATER) return false;
        return mat.isSolid();
    }

    public void handlePortalTrigger(Player player) {
        handlePortalTrigger(player, null);
    }

    /**
     * A player without a party gets one created, a leader starts a party RTP, and any other member
     * is told that only the leader can start.
     */
    public void handlePortalTrigger(Player player, String targetWorld) {
        RtpParty party = partiesByMember.get(player.getUniqueId());
        if (party == null) {
            // No party, create one automatically
            createParty(player);
        } else if (party.getLeader().equals(player.getUniqueId())) {
            startPartyRtp(player, targetWorld);
        } else {
            plugin.getMessageManager().send(player, "party-not-leader");
        }
    }

    /**
     * Drops a player from all party state. A leader's party is disbanded, a member is removed
     * without a broadcast, and any invites addressed to the player are discarded.
     */
    public void removePlayer(UUID uuid) {
        RtpParty party = partiesByMember.remove(uuid);
        if (party != null) {
            if (party.getLeader().equals(uuid)) {
                disbandParty(party);
            } else {
                party.removeMember(uuid);
            }
        }
        // Only invites this player received are cleared. Invites they sent stay in other players'
        // maps until used or declined.
        pendingInvites.remove(uuid);
    }

    /**
     * Sends only to members who are online; offline members miss the message.
     */
    public void broadcastParty(RtpParty party, String msgKey, Map<String, String> placeholders) {
        for (UUID uuid : party.getMembers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                plugin.getMessageManager().send(p, msgKey, placeholders);
            }
        }
    }
}
