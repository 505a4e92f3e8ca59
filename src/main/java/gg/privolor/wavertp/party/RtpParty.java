/*
 * Holds one party's leader, its members in joining order, and a flag marking a teleport underway.
 * The member set is synchronized and the leader and flag are volatile, so other threads see the
 * latest writes. The class enforces nothing else: keeping the leader among the members and
 * refusing changes during a teleport are left to its callers. setLeader does not add the new
 * leader to the set.
 */
package gg.privolor.wavertp.party;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * One party: its leader and its members, the leader included, in joining order. PartyManager keeps
 * its member index in step with this set.
 */
public final class RtpParty {

    private final Set<UUID> members = Collections.synchronizedSet(new LinkedHashSet<>());
    private volatile UUID leader;
    private volatile boolean teleportInProgress;

    public RtpParty(UUID leader) {
        this.leader = leader;
        members.add(leader);
    }

    public UUID getLeader() { return leader; }

    public void setLeader(UUID leader) { this.leader = leader; }

    /**
     * A copy, so callers may change the party while looping over it.
     */
    public Set<UUID> getMembers() {
        // Iterating a synchronizedSet is not covered by its per-call lock, so the copy holds the
        // set's monitor for the whole walk.
        synchronized (members) {
            return new LinkedHashSet<>(members);
        }
    }

    public int getSize() { return members.size(); }

    public void addMember(UUID uuid) { members.add(uuid); }

    public void removeMember(UUID uuid) { members.remove(uuid); }

    public boolean isMember(UUID uuid) { return members.contains(uuid); }

    public boolean isTeleportInProgress() { return teleportInProgress; }

    public void setTeleportInProgress(boolean teleportInProgress) { this.teleportInProgress = teleportInProgress; }
}
