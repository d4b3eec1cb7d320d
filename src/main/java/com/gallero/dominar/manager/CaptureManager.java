/*
 * Runs timed clan captures of mines on a repeating scheduler task. startCapture registers a
 * session under the lower-cased mine id, messages the initiator and alerts the owner clan's online
 * members. startTask then drives tick at the configured interval. Each tick first announces
 * foreign clan players newly entering owned mines. It then checks who stands in each session's
 * region: no attacker cancels the session, and any outsider pauses it. Otherwise the session keeps
 * counting until its elapsed time reaches durationMillis, and the mine passes to the attacking
 * clan.
 */
package com.gallero.dominar.manager;

import com.gallero.dominar.model.CaptureSession;
import com.gallero.dominar.model.CaptureState;
import com.gallero.dominar.model.Mine;
import com.gallero.dominar.service.ClanService;
import com.gallero.dominar.service.MessageService;
import com.gallero.dominar.service.WorldGuardService;
import com.sk89q.worldedit.bukkit.BukkitAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class CaptureManager {

    private final JavaPlugin plugin;
    private final MineManager mineManager;
    private final ClanService clanService;
    private final MessageService messages;

    /**
     * Keyed by mine id lower-cased with Locale.ROOT, so ids differing only in case share one slot
     * and a mine has at most one session.
     */
    private final Map<String, CaptureSession> sessions = new ConcurrentHashMap<>();
    /**
     * Maps each player UUID to the ids of the mines that player stood in at the last detectEntries
     * pass; entries are announced only for ids missing from this set.
     */
    private final Map<UUID, Set<String>> previousMinePresence = new HashMap<>();
    private BukkitTask task;
    /**
     * Capture length in milliseconds, never below 1.
     */
    private long durationMillis;

    public CaptureManager(JavaPlugin plugin, MineManager mineManager,
                          ClanService clanService, MessageService messages) {
        this.plugin = plugin;
        this.mineManager = mineManager;
        this.clanService = clanService;
        this.messages = messages;
        updateDuration();
    }

    public void updateDuration() {
        // capture.duration-seconds is converted from seconds: the default 900 gives 900000 ms, and
        // zero or negative values clamp to 1 ms.
        durationMillis = Math.max(1L,
                plugin.getConfig().getLong("capture.duration-seconds", 900L) * 1000L);
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public boolean isCapturing(String mineId) {
        return sessions.containsKey(mineId.toLowerCase(Locale.ROOT));
    }

    public CaptureSession getSession(String mineId) {
        return sessions.get(mineId.toLowerCase(Locale.ROOT));
    }

    public Collection<CaptureSession> getSessions() {
        return Collections.unmodifiableCollection(sessions.values());
    }

    public void startTask() {
        // Cancels any earlier timer first, so repeated calls leave only one timer running.
        stopTask();
        // Interval in server ticks, default 20 and at least 1; it is used as both the initial
        // delay and the period.
        long interval = Math.max(1L,
                plugin.getConfig().getLong("capture.check-interval-ticks", 20L));
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, interval, interval);
    }

    public void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void cancelAll(boolean notify) {
        // Iterates a copy because cancel removes entries from sessions.
        for (CaptureSession session : new ArrayList<>(sessions.values())) {
            cancel(session, notify);
        }
    }

    public void cancelMine(String mineId, boolean notify) {
        CaptureSession session = sessions.get(mineId.toLowerCase(Locale.ROOT));
        if (session != null) cancel(session, notify);
    }

    public void clearPresenceCache() { previousMinePresence.clear(); }

    public void clearPresence(UUID uuid) { previousMinePresence.remove(uuid); }

    public boolean startCapture(Player initiator, Mine mine, String clan) {
        String key = mine.getId().toLowerCase(Locale.ROOT);
        // Returns false without any change if the mine, compared case-insensitively, already has a
        // session.
        if (sessions.containsKey(key)) return false;
        CaptureSession session = new CaptureSession(
                mine.getId(), clan, initiator.getUniqueId(), System.currentTimeMillis());
        sessions.put(key, session);
        messages.send(initiator, "capture-started", Map.of("mine", mine.getDisplayName()));
        alertDefenders(mine, clan);
        return true;
    }

    private void tick() {
        long now = System.currentTimeMillis();
        detectEntries();
        // Copy of the values, because cancel and complete remove entries during the loop.
        for (CaptureSession session : new ArrayList<>(sessions.values())) {
            Mine mine = mineManager.getMine(session.getMineId()).orElse(null);
            // A mine that no longer exists, or has lost its region, cancels the session; the
            // notice reaches attackers only if the mine can still be found.
            if (mine == null || mine.getRegion() == null) {
                cancel(session, true);
                continue;
            }
            List<Player> inside = playersInside(mine);
            // Attacker and outsider presence are each decided by ClanService.isSameClan against
            // the attacker clan.
            boolean attackers = inside.stream().anyMatch(p -> clanService.isSameClan(p, session.getAttackerClan()));
            boolean outsiders = inside.stream().anyMatch(p -> !clanService.isSameClan(p, session.getAttackerClan()));
            // Attackers leaving the region ends the capture outright rather than pausing it.
            if (!attackers) {
                cancel(session, true);
                continue;
            }
            CaptureState before = session.getState();
            // Any player inside who is not in the attacker clan, whether a defender or a third
            // party, pauses the capture.
            CaptureState desired = outsiders ? CaptureState.PAUSED : CaptureState.CAPTURING;
            // advance runs only when the state is unchanged since the previous tick; on a
            // transition, setState and syncClock run instead.
            if (before == desired) {
                session.advance(now);
            } else {
                session.setState(desired);
                session.syncClock(now);
            }
            // Compares the state before the update with the state after it, so pause and resume
            // messages go out once per transition, and only to attackers inside.
            if (before != session.getState()) {
                if (session.getState() == CaptureState.PAUSED) {
                    notifyClanInside(inside, session.getAttackerClan(), "capture-paused", mine);
                } else {
                    notifyClanInside(inside, session.getAttackerClan(), "capture-resumed", mine);
                }
            }
            sendActionBars(inside, session, mine);
            // Checked on every tick, paused or not; at the default duration a session completes
            // once elapsed reaches 900000 ms.
            if (session.getElapsedMillis() >= durationMillis) {
                complete(session, mine);
            }
        }
    }

    private void detectEntries() {
        // When invasion.enabled is false the presence cache is not updated either, so players who
        // entered while it was off are announced once it is turned back on.
        if (!plugin.getConfig().getBoolean("invasion.enabled", true)) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Set<String> current = new HashSet<>();
            for (Mine mine : mineManager.getMines()) {
                if (mine.getRegion() == null || !isInside(mine, player)) continue;
                current.add(mine.getId());
                // A player seen for the first time has an empty previous set, so every mine they
                // stand in on that pass counts as an entry.
                if (!previousMinePresence.getOrDefault(player.getUniqueId(), Set.of())
                        .contains(mine.getId())) {
                    handleEntry(player, mine);
                }
            }
            // The whole set is replaced, so leaving a mine and coming back later triggers a new
            // entry.
            previousMinePresence.put(player.getUniqueId(), current);
        }
        // Drops the UUIDs of players no longer online, keeping the cache limited to online
        // players.
        previousMinePresence.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
    }

    private void handleEntry(Player player, Mine mine) {
        if (!mine.hasOwner()) return;
        Optional<String> clan = clanService.getPlayerClan(player);
        // Players with no clan, and members of the owner clan (ignoring case), get no invasion
        // announcement.
        if (clan.isEmpty() || clan.get().equalsIgnoreCase(mine.getOwnerClan())) return;
        Map<String, String> p = Map.of("mine", mine.getDisplayName(), "clan", clan.get());
        player.showTitle(Title.title(
                messages.component("invasion-title", Map.of()),
                messages.component("invasion-subtitle", Map.of())));
        messages.send(player, "invasion-chat", p);
        for (Player defender : clanService.getOnlineClanMembers(mine.getOwnerClan())) {
            messages.send(defender, "invasion-chat", p);
        }
    }

    private List<Player> playersInside(Mine mine) {
        List<Player> result = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (mine.getRegion() != null && isInside(mine, p)) result.add(p);
        }
        return result;
    }

    private boolean isInside(Mine mine, Player player) {
        if (mine.getWorldName() != null && !player.getWorld().getName().equals(mine.getWorldName()))
            return false;
        if (!WorldGuardService.inRegionWorld(mine, player.getWorld())) return false;
        return mine.getRegion().contains(BukkitAdapter.asBlockVector(player.getLocation()));
    }

    private void notifyClanInside(List<Player> inside, String clan, String message, Mine mine) {
        for (Player p : inside) {
            if (clanService.isSameClan(p, clan)) {
                messages.send(p, message, Map.of("mine", mine.getDisplayName()));
            }
        }
    }

    private void sendActionBars(List<Player> inside, CaptureSession session, Mine mine) {
        // Negative elapsed values are shown as 00:00.
        long elapsed = Math.max(0, session.getElapsedMillis());
        String elapsedText = formatMillis(elapsed);
        String durationText = formatMillis(durationMillis);
        String key = session.getState() == CaptureState.PAUSED ? "paused" : "capturing";
        for (Player p : inside) {
            if (clanService.isSameClan(p, session.getAttackerClan())) {
                messages.sendActionBar(p, key, Map.of("mine", mine.getDisplayName(), "elapsed", elapsedText, "duration", durationText));
            }
        }
    }

    private void complete(CaptureSession session, Mine mine) {
        long now = System.currentTimeMillis();
        // Owner, last activity and capture time all get the same timestamp before saving, and the
        // session is removed only after save returns.
        mine.setOwnerClan(session.getAttackerClan());
        mine.setLastActivity(now);
        mine.setCapturedAt(now);
        mineManager.save(mine);
        sessions.remove(mine.getId().toLowerCase(Locale.ROOT));
        // The result is broadcast to everyone, then every online attacker clan member gets a
        // personal message, wherever they stand.
        messages.broadcast("broadcast-success", Map.of("mine", mine.getDisplayName(), "clan", session.getAttackerClan()));
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (clanService.isSameClan(p, session.getAttackerClan())) {
                messages.send(p, "capture-success", Map.of("mine", mine.getDisplayName()));
            }
        }
    }

    private void cancel(CaptureSession session, boolean notify) {
        // The session is removed whether or not notify is set; with notify, every online attacker
        // clan member is told, provided the mine still exists.
        sessions.remove(session.getMineId().toLowerCase(Locale.ROOT));
        if (notify) {
            mineManager.getMine(session.getMineId()).ifPresent(m -> {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (clanService.isSameClan(p, session.getAttackerClan())) {
                        messages.send(p, "capture-cancelled", Map.of("mine", m.getDisplayName()));
                    }
                }
            });
        }
    }

    private void alertDefenders(Mine mine, String attackerClan) {
        for (Player defender : clanService.getOnlineClanMembers(mine.getOwnerClan())) {
            messages.send(defender, "defense-capture-alert", Map.of("mine", mine.getDisplayName(), "clan", attackerClan));
        }
    }

    private static String formatMillis(long millis) {
        long seconds = millis / 1000L;
        // Shows minutes and seconds, truncated to whole seconds, with no wrap into hours; for
        // example 3725000 ms is 3725 s, which prints as 62:05.
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60L, seconds % 60L);
    }
}
