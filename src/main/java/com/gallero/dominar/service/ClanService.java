/*
 * Resolves a player's clan tag and a clan's member count by expanding PlaceholderAPI placeholders.
 * Results are cleaned with normalize and cached for 500 ms per player or per clan, so repeated
 * checks in a short burst expand a placeholder only once. The online-member and same-clan checks
 * are built on the cached player lookup. Both caches are concurrent maps; invalidate and
 * clearCaches drop entries so the next call expands the placeholder again.
 */
package com.gallero.dominar.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ClanService {
    /**
     * Entries older than this many milliseconds are ignored and overwritten on the next lookup;
     * they are never removed on their own.
     */
    private static final long CACHE_MILLIS = 500L;
    private final Map<UUID, CachedValue> playerClanCache = new ConcurrentHashMap<>();
    private final Map<String, CachedValue> memberCountCache = new ConcurrentHashMap<>();

    public Optional<String> getPlayerClan(Player player) {
        // Offline or null players are never looked up or cached.
        if (player == null || !player.isOnline()) return Optional.empty();
        long now = System.currentTimeMillis();
        CachedValue cached = this.playerClanCache.get(player.getUniqueId());
        // A cached null counts as a hit, so a player with no clan is not queried again within the
        // window.
        if (cached != null && now - cached.timestamp < CACHE_MILLIS) {
            return Optional.ofNullable(cached.value);
        }
        String raw;
        try {
            raw = PlaceholderAPI.setPlaceholders(player, "%uclans_player_tag%");
        } catch (Throwable t) {
            return Optional.empty();
        }
        String clan = normalize(raw);
        this.playerClanCache.put(player.getUniqueId(), new CachedValue(clan, now));
        return Optional.ofNullable(clan);
    }

    public OptionalInt getClanMemberCount(Player context, String clan) {
        String normalized = normalize(clan);
        // Without a usable clan name or a player to expand against, nothing is looked up.
        if (normalized == null || context == null) return OptionalInt.empty();
        long now = System.currentTimeMillis();
        CachedValue cached = this.memberCountCache.get(normalized);
        if (cached != null && now - cached.timestamp < CACHE_MILLIS) {
            // Counts are cached as strings in the shared record type and parsed back on each hit.
            try { return OptionalInt.of(Integer.parseInt(cached.value)); }
            catch (NumberFormatException ignored) { return OptionalInt.empty(); }
        }
        String placeholder = "%uclans_clan_members_count_" + normalized + "%";
        String raw;
        try { raw = PlaceholderAPI.setPlaceholders(context, placeholder); }
        catch (Throwable t) { return OptionalInt.empty(); }
        // An unchanged placeholder means it could not be resolved
        if (raw == null || raw.equals(placeholder)) return OptionalInt.empty();
        try {
            int count = Integer.parseInt(raw.trim());
            // Negative counts are rejected and, like text that does not parse, are not cached.
            if (count < 0) return OptionalInt.empty();
            this.memberCountCache.put(normalized, new CachedValue(Integer.toString(count), now));
            return OptionalInt.of(count);
        } catch (NumberFormatException ex) {
            return OptionalInt.empty();
        }
    }

    public List<Player> getOnlineClanMembers(String clan) {
        String normalized = normalize(clan);
        if (normalized == null) return List.of();
        List<Player> result = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Calls getPlayerClan for each online player, so with a cold cache this expands one
            // placeholder per player.
            if (getPlayerClan(player).map(normalized::equalsIgnoreCase).orElse(false)) result.add(player);
        }
        return result;
    }

    public boolean isSameClan(Player player, String clan) {
        // A clan that normalizes to null never matches, because equalsIgnoreCase(null) is false.
        return getPlayerClan(player).map(c -> c.equalsIgnoreCase(normalize(clan))).orElse(false);
    }

    public void invalidate(UUID uuid) {
        this.playerClanCache.remove(uuid);
    }

    public void clearCaches() {
        this.playerClanCache.clear();
        this.memberCountCache.clear();
    }

    // Strips color codes; returns null for empty or unresolved values
    public static String normalize(String value) {
        if (value == null) return null;
        // Removes a section sign together with the one code character after it. For example,
        // "§a§lOuro " becomes "Ouro". Text still starting with % is treated as an unexpanded
        // placeholder, and "none" or "null" in any case means no clan.
        String s = value.replaceAll("§[0-9A-FK-ORa-fk-or]", "").trim();
        if (s.isEmpty() || s.startsWith("%") || s.equalsIgnoreCase("none") || s.equalsIgnoreCase("null")) return null;
        return s;
    }

    private record CachedValue(String value, long timestamp) {}
}
