/*
 * Periodically strips ownership from owned mines whose last recorded activity is older than a
 * configured number of days. start first stops any earlier timer. Unless inactivity.enabled is
 * false, it then schedules check at the configured minute interval. check clears the owner,
 * activity time and capture time of each stale mine, saves it, and broadcasts the name of the
 * former owner clan.
 */
package com.gallero.dominar.manager;

import com.gallero.dominar.model.Mine;
import com.gallero.dominar.service.MessageService;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class InactivityManager {

    private final JavaPlugin plugin;
    private final MineManager mines;
    private final MessageService messages;
    private BukkitTask task;

    public InactivityManager(JavaPlugin plugin, MineManager mines, MessageService messages) {
        this.plugin = plugin;
        this.mines = mines;
        this.messages = messages;
    }

    public void start() {
        stop();
        if (!plugin.getConfig().getBoolean("inactivity.enabled", true)) return;
        long minutes = Math.max(1, plugin.getConfig().getLong("inactivity.check-interval-minutes", 60L));
        // Minutes are converted to ticks at 20 per second: the default 60 minutes gives 72000
        // ticks, used as both delay and period.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::check,
                minutes * 60L * 20L, minutes * 60L * 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void check() {
        // inactivity.days is at least 1, default 2, which gives 172800000 ms.
        long period = Math.max(1L, plugin.getConfig().getLong("inactivity.days", 2L))
                * 24L * 60L * 60L * 1000L;
        long now = System.currentTimeMillis();
        for (Mine mine : mines.getMines()) {
            // Owned mines whose lastActivity is 0 or below are skipped, so this check never
            // releases them.
            if (!mine.hasOwner() || mine.getLastActivity() <= 0 || now - mine.getLastActivity() < period) continue;
            // The owner is read before it is cleared, so the broadcast can still name the former
            // clan.
            String owner = mine.getOwnerClan();
            mine.setOwnerClan(null);
            mine.setLastActivity(0);
            mine.setCapturedAt(0);
            mines.save(mine);
            messages.broadcast("inactivity-broadcast", Map.of("mine", mine.getDisplayName(), "clan", owner));
        }
    }
}
