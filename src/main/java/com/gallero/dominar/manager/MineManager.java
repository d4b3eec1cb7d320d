/*
 * Keeps the registry of configured mines, keyed by lower-cased id in config order, and connects it
 * to region lookup and persistence. loadConfiguration rebuilds the registry from the "mines"
 * config section, carrying owner, activity and capture time over from mines with the same id and
 * attaching each resolved region. loadStorageAsync then overlays stored ownership on the main
 * thread once the async read finishes. Lookups by id or by player position read the same map, and
 * the save methods hand mines to the storage service, with activity saves throttled per mine.
 */
package com.gallero.dominar.manager;

import com.gallero.dominar.model.Mine;
import com.gallero.dominar.service.StorageService;
import com.gallero.dominar.service.WorldGuardService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MineManager {
    private final JavaPlugin plugin;
    private final WorldGuardService worldGuard;
    private final StorageService storage;
    /**
     * Keys are ids lower-cased with Locale.ROOT, so lookups ignore case. The LinkedHashMap keeps
     * the config file's order, which decides the mine findMineAt returns when regions overlap.
     */
    private final Map<String, Mine> mines = new LinkedHashMap<>();
    /**
     * Epoch millis of each mine's last persisted activity, keyed by lower-cased id. A missing
     * entry reads as 0, so the first markActivity for a mine always saves.
     */
    private final Map<String, Long> activitySaveTimes = new HashMap<>();

    public MineManager(JavaPlugin plugin, WorldGuardService worldGuard, StorageService storage) {
        this.plugin = plugin;
        this.worldGuard = worldGuard;
        this.storage = storage;
    }

    /**
     * Builds the new set in a separate map and swaps it in at the end, so a skipped entry simply
     * disappears and the registry is never half-built. A missing section clears every mine.
     */
    public void loadConfiguration() {
        // Copy taken before the registry is cleared, used to carry runtime state into the rebuilt
        // Mine objects.
        Map<String, Mine> previous = new HashMap<>(this.mines);
        Map<String, Mine> loaded = new LinkedHashMap<>();
        ConfigurationSection section = this.plugin.getConfig().getConfigurationSection("mines");
        if (section == null) {
            this.plugin.getLogger().warning("Nenhuma mina configurada.");
            this.mines.clear();
            return;
        }

        Set<String> usedRegions = new HashSet<>();
        for (String id : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(id);
            if (s == null) continue;
            String regionId = s.getString("region", "").trim();
            String display = s.getString("display-name", id);
            String world = s.getString("world", "").trim();
            if (regionId.isBlank()) {
                this.plugin.getLogger().severe("Mina '" + id + "' sem region.");
                continue;
            }
            // The duplicate key is world plus region, both lower-cased, with "*" for no world. For
            // example, world "Mundo" and region "Ouro" give "mundo:ouro", and a blank world gives
            // "*:ouro". The same region id under two different named worlds therefore counts as
            // distinct.
            String regionKey = (world.isBlank() ? "*" : world.toLowerCase(Locale.ROOT)) + ":" + regionId.toLowerCase(Locale.ROOT);
            if (!usedRegions.add(regionKey)) {
                this.plugin.getLogger().severe("Regiao duplicada na configuracao: " + regionId);
                continue;
            }
            Mine mine = new Mine(id, display, regionId, world.isBlank() ? null : world);
            // Keep runtime state across config reloads
            Mine old = previous.get(id.toLowerCase(Locale.ROOT));
            if (old != null) {
                mine.setOwnerClan(old.getOwnerClan());
                mine.setLastActivity(old.getLastActivity());
                mine.setCapturedAt(old.getCapturedAt());
            }
            // A region that cannot be resolved is logged, but the mine is still registered with a
            // null region, so position checks never match it.
            this.worldGuard.resolveRegion(regionId, world).ifPresentOrElse(
                    mine::setRegion,
                    () -> this.plugin.getLogger().severe("A regiao '" + regionId + "' da mina '" + id + "' nao foi encontrada.")
            );
            loaded.put(id.toLowerCase(Locale.ROOT), mine);
            this.plugin.getLogger().info("Mina '" + id + "' -> regiao '" + regionId + "'.");
        }

        this.mines.clear();
        this.mines.putAll(loaded);
    }

    public CompletableFuture<Void> loadStorageAsync() {
        // The database read runs off the main thread, and the merge is scheduled back onto the
        // server thread with runTask, so Mine objects are changed only there. Mines with no stored
        // row keep their state from the config reload. The returned future completes once the
        // merge is scheduled, which can be before it has run.
        return this.storage.loadAllAsync().thenAccept(data -> this.plugin.getServer().getScheduler().runTask(this.plugin, () -> {
            for (Mine mine : this.mines.values()) {
                StorageService.StoredMine saved = data.get(mine.getId());
                if (saved == null) continue;
                mine.setOwnerClan(saved.owner());
                mine.setLastActivity(saved.lastActivity());
                mine.setCapturedAt(saved.capturedAt());
            }
        }));
    }

    public Optional<Mine> getMine(String id) {
        // Lower-cases the id to match the map keys, so "Ouro" and "ouro" find the same mine. A
        // null id throws.
        return Optional.ofNullable(this.mines.get(id.toLowerCase(Locale.ROOT)));
    }

    public Collection<Mine> getMines() {
        // Read-only live view: it reflects later reloads, and callers cannot add or remove mines
        // through it.
        return Collections.unmodifiableCollection(this.mines.values());
    }

    public Optional<Mine> findMineAt(Player player) {
        // Returns the first mine, in config order, whose region contains the player.
        return this.mines.values().stream().filter(m -> m.getRegion() != null && this.worldGuard.contains(m, player)).findFirst();
    }

    public void save(Mine mine) {
        this.storage.saveMineAsync(mine);
    }

    /**
     * Updates the in-memory activity time on every call, but writes to storage only when 30 000 ms
     * have passed since this mine's last write. For example, if a save happens at T, a call at
     * T+10 000 only updates memory and a call at T+31 000 saves again.
     */
    public void markActivity(Mine mine) {
        long now = System.currentTimeMillis();
        mine.setLastActivity(now);
        // Persist activity at most once every 30 seconds per mine
        long lastSaved = this.activitySaveTimes.getOrDefault(mine.getId().toLowerCase(Locale.ROOT), 0L);
        if (now - lastSaved >= 30_000L) {
            this.activitySaveTimes.put(mine.getId().toLowerCase(Locale.ROOT), now);
            this.storage.saveMineAsync(mine);
        }
    }

    public void saveAllAsync() {
        this.storage.saveAllAsync(this.mines.values());
    }

    /**
     * Does the same write as saveAllAsync but returns the future, so a caller can wait for the
     * batch to finish, for example before StorageService.close.
     */
    public CompletableFuture<Void> saveAllAndWait() {
        return this.storage.saveAllAsync(this.mines.values());
    }
}
