/*
 * Guards block breaking inside mines. While the supplied readiness check is false, every break
 * reaching this handler is cancelled with a loading message. Otherwise the first mine whose region
 * contains the broken block decides the outcome. If that mine has an owner clan, only players of
 * that clan, compared ignoring case, may break blocks, and each of their breaks marks activity on
 * the mine. Anyone else is cancelled with an enemy-mining message. Breaks outside every mine, or
 * in unowned mines, pass untouched.
 */
package com.gallero.dominar.listener;

import com.gallero.dominar.manager.MineManager;
import com.gallero.dominar.model.Mine;
import com.gallero.dominar.service.ClanService;
import com.gallero.dominar.service.MessageService;
import com.gallero.dominar.service.WorldGuardService;
import com.sk89q.worldedit.bukkit.BukkitAdapter;

import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public final class BlockBreakListener implements Listener {

    private final MineManager mines;
    private final ClanService clans;
    private final MessageService messages;
    private final BooleanSupplier ready;

    public BlockBreakListener(MineManager mines, ClanService clans,
                              MessageService messages, BooleanSupplier ready) {
        this.mines = mines;
        this.clans = clans;
        this.messages = messages;
        this.ready = ready;
    }

    /**
     * HIGH priority with ignoreCancelled means breaks already cancelled by earlier handlers never
     * reach this method.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!ready.getAsBoolean()) {
            event.setCancelled(true);
            messages.send(player, "system-loading", Map.of());
            return;
        }
        // Mines with no region are filtered out before contains, which calls getRegion().contains
        // on the mine.
        Optional<Mine> opt = mines.getMines().stream()
                .filter(m -> m.getRegion() != null && contains(m, event.getBlock().getLocation()))
                .findFirst();
        if (opt.isEmpty()) return;
        Mine mine = opt.get();
        Optional<String> clan = clans.getPlayerClan(player);
        // A player with no clan gives an empty Optional, which maps to false, so clanless players
        // are treated as enemies here.
        if (mine.hasOwner()
                && !clan.map(c -> c.equalsIgnoreCase(mine.getOwnerClan())).orElse(false)) {
            event.setCancelled(true);
            messages.send(player, "enemy-mining", Map.of());
            return;
        }
        if (mine.hasOwner()) {
            mines.markActivity(mine);
        }
    }

    /**
     * A null world name matches only the world that holds the region.
     */
    private boolean contains(Mine m, Location loc) {
        if (m.getWorldName() != null && !m.getWorldName().equals(loc.getWorld().getName())) return false;
        if (!WorldGuardService.inRegionWorld(m, loc.getWorld())) return false;
        return m.getRegion().contains(BukkitAdapter.asBlockVector(loc));
    }
}
