/*
 * Keeps per-player caches in step with players joining and leaving. Every join, quit and kick
 * calls ClanService.invalidate with the player's UUID. Quits and kicks also pass the UUID to the
 * supplied clearPresence callback. On join, once the readiness check is true, the player's clan is
 * looked up, and each mine whose owner clan matches it, ignoring case, gets markActivity.
 */
package com.gallero.dominar.listener;

import com.gallero.dominar.manager.MineManager;
import com.gallero.dominar.model.Mine;
import com.gallero.dominar.service.ClanService;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {

    private final MineManager mines;
    private final ClanService clans;
    private final Consumer<UUID> clearPresence;
    private final BooleanSupplier ready;

    public PlayerListener(MineManager mines, ClanService clans,
                          Consumer<UUID> clearPresence, BooleanSupplier ready) {
        this.mines = mines;
        this.clans = clans;
        this.clearPresence = clearPresence;
        this.ready = ready;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Invalidation runs before updateActivity, so the clan lookup there happens after the
        // player's entry has been invalidated.
        clans.invalidate(e.getPlayer().getUniqueId());
        // Joins while not ready skip the activity update entirely; nothing retries it later in
        // this class.
        if (ready.getAsBoolean()) {
            updateActivity(e.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        clans.invalidate(e.getPlayer().getUniqueId());
        clearPresence.accept(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onKick(PlayerKickEvent e) {
        clans.invalidate(e.getPlayer().getUniqueId());
        clearPresence.accept(e.getPlayer().getUniqueId());
    }

    private void updateActivity(Player p) {
        clans.getPlayerClan(p).ifPresent(clan -> {
            for (Mine m : mines.getMines()) {
                // hasOwner is tested before getOwnerClan is read, because owner clans are set to
                // null elsewhere, for example by InactivityManager.
                if (m.hasOwner() && m.getOwnerClan().equalsIgnoreCase(clan)) {
                    mines.markActivity(m);
                }
            }
        });
    }
}
