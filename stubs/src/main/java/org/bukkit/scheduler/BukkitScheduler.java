// Stand-in for the Paper API (org.bukkit.scheduler.BukkitScheduler): tasks run on the main thread, one tick at a
// time; a task scheduled during a tick runs on a later one, as on the server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * The plug-in is only recorded as owner; Bukkit refuses to schedule a task for a plug-in that
     * is disabled.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask t = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    /**
     * A negative period makes the task repeat every tick here; Bukkit runs such a task once, and
     * only a period of 0 becomes 1.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    /** Stand-in only: the server's tick count. */
    public synchronized long getCurrentTick() { return currentTick; }

    /** Stand-in only: advances one tick and runs every task due by then. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.nextRun <= currentTick) due.add(t);
            }
        }
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            try {
                t.task.run();
            } catch (RuntimeException e) {
                Bukkit.getServer().print("[Server] Task of " + t.owner.getName() + " threw " + e);
                e.printStackTrace();
            }
            synchronized (this) {
                if (t.period > 0) t.nextRun = currentTick + t.period;
                else t.cancel();
            }
        }
    }

    /** Stand-in only: what the server does when a plug-in is disabled. */
    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) {
            if (t.owner == plugin) t.cancel();
        }
    }
}
