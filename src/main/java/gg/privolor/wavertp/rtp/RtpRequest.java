/*
 * Holds the state of one random-teleport request for a player, from its countdown until it
 * teleports or is abandoned. The constructor records the player's id and name, a copy of where
 * they stand, and the teleport settings, then draws a session id from a counter shared by all
 * requests. The target location can be given at once, or set later, and a future that delivers it
 * can be attached. The countdown, animation task and executing/cancelled flags are read and
 * changed through setters, and cancelTask stops both tasks.
 */
package gg.privolor.wavertp.rtp;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class RtpRequest {

    /**
     * Shared by every request; getAndIncrement gives each new request a distinct, rising id
     * starting at 1, even when requests are built on different threads.
     */
    private static final AtomicLong SESSION_COUNTER = new AtomicLong(1);

    private final long sessionId;
    private final UUID playerId;
    private final String playerName;
    private final Location originLocation;
    /**
     * Volatile, so a target written on one thread is seen by readers on others; both the
     * constructor and the setter store a clone, so later edits to the caller's Location object do
     * not change it.
     */
    private volatile Location targetLocation;
    /**
     * Null until setTargetLocationFuture is called; cancelTask checks for null before touching it.
     */
    private CompletableFuture<Location> targetLocationFuture;

    private final RtpType rtpType;
    private final double cost;
    private final int cooldownSeconds;
    private final String cooldownKey;
    private final boolean airRtp;
    private final String customParticle;

    /**
     * Starts at the countdownSeconds passed to the constructor and only changes through
     * decrementSeconds.
     */
    private int remainingSeconds;
    private BukkitTask task;
    private BukkitTask animationTask;
    /**
     * Both flags are volatile so a change made on one thread is visible to code reading them on
     * another.
     */
    private volatile boolean executing = false;
    private volatile boolean cancelled = false;

    public RtpRequest(Player player,
                      Location targetLocation,
                      RtpType rtpType,
                      double cost,
                      int cooldownSeconds,
                      String cooldownKey,
                      boolean airRtp,
                      String customParticle,
                      int countdownSeconds) {
        this.sessionId = SESSION_COUNTER.getAndIncrement();
        this.playerId = player.getUniqueId();
        this.playerName = player.getName();
        // Cloned so the recorded origin stays fixed when the player later moves.
        this.originLocation = player.getLocation().clone();
        // A null target is allowed here; it can be filled in later through setTargetLocation.
        this.targetLocation = targetLocation != null ? targetLocation.clone() : null;
        this.rtpType = rtpType;
        this.cost = cost;
        this.cooldownSeconds = cooldownSeconds;
        this.cooldownKey = cooldownKey;
        this.airRtp = airRtp;
        this.customParticle = customParticle;
        this.remainingSeconds = countdownSeconds;
    }

    public long getSessionId() {
        return sessionId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public Location getOriginLocation() {
        return originLocation;
    }

    public Location getTargetLocation() {
        return targetLocation;
    }

    public void setTargetLocation(Location targetLocation) {
        this.targetLocation = targetLocation != null ? targetLocation.clone() : null;
    }

    public CompletableFuture<Location> getTargetLocationFuture() {
        return targetLocationFuture;
    }

    public void setTargetLocationFuture(CompletableFuture<Location> future) {
        this.targetLocationFuture = future;
    }

    public RtpType getRtpType() {
        return rtpType;
    }

    public double getCost() {
        return cost;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public String getCooldownKey() {
        return cooldownKey;
    }

    public boolean isAirRtp() {
        return airRtp;
    }

    public String getCustomParticle() {
        return customParticle;
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    /**
     * No lower bound: calling this after the count reaches 0 makes it negative, so the caller
     * decides when to stop.
     */
    public void decrementSeconds() {
        this.remainingSeconds--;
    }

    public BukkitTask getTask() {
        return task;
    }

    public void setTask(BukkitTask task) {
        this.task = task;
    }

    public BukkitTask getAnimationTask() {
        return animationTask;
    }

    public void setAnimationTask(BukkitTask animationTask) {
        this.animationTask = animationTask;
    }

    public boolean isExecuting() {
        return executing;
    }

    public void setExecuting(boolean executing) {
        this.executing = executing;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Stops the scheduled tasks without marking the request cancelled, so a request that reaches
     * its teleport still runs it; callers that abandon it call setCancelled first. The task fields
     * are nulled, so a second call leaves them alone. The target future is cancelled only when the
     * request is marked cancelled and the search is still pending, and its waiters then see a
     * CancellationException; otherwise the search goes on. The executing flag is left unchanged.
     */
    public void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
        if (cancelled && targetLocationFuture != null && !targetLocationFuture.isDone()) {
            targetLocationFuture.cancel(true);
        }
    }
}
