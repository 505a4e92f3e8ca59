/*
 * Holds one queued player's UUID, name at join time and priority flag. It also records the
 * wall-clock time it was created, which QueueManager compares against its queue timeout.
 */
package gg.privolor.wavertp.queue;

import java.util.UUID;

/**
 * A single entry in the RTP queue.
 */
public final class QueueEntry {

    private final UUID playerId;
    private final String playerName;
    private final boolean priority;
    private final long joinedTimestamp;

    public QueueEntry(UUID playerId, String playerName, boolean priority) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.priority = priority;
        // The age of an entry counts from when joinQueue creates it, not from when it reaches the
        // front of its queue.
        this.joinedTimestamp = System.currentTimeMillis();
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public boolean isPriority() {
        return priority;
    }

    public long getJoinedTimestamp() {
        return joinedTimestamp;
    }
}
