/*
 * Exposes mine ownership and capture status to PlaceholderAPI under the "dominar" identifier. Each
 * request reads the mine from MineManager and any live session from CaptureManager. Returning true
 * from persist keeps the expansion registered across PlaceholderAPI reloads.
 */
package com.gallero.dominar.placeholder;

import com.gallero.dominar.manager.CaptureManager;
import com.gallero.dominar.manager.MineManager;
import com.gallero.dominar.model.CaptureSession;
import com.gallero.dominar.model.CaptureState;
import com.gallero.dominar.model.Mine;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class DominarPlaceholderExpansion extends PlaceholderExpansion {
    private final MineManager mines;
    private final CaptureManager captures;

    public DominarPlaceholderExpansion(MineManager mines, CaptureManager captures) {
        this.mines = mines;
        this.captures = captures;
    }

    @Override public String getIdentifier() { return "dominar"; }
    @Override public String getAuthor() { return "ExampleAuthor"; }
    @Override public String getVersion() { return "1.0.0"; }
    @Override public boolean persist() { return true; }

    // Params have the form <mineId>_<type>
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Splits on the first underscore only. For example, "ouro_capture_progress" gives mine
        // "ouro" and type "capture_progress", so the mine id part can never contain an underscore.
        String[] parts = params.split("_", 2);
        // Null tells PlaceholderAPI the placeholder is unknown, so the text is left as it was.
        if (parts.length < 2) return null;
        Mine mine = this.mines.getMine(parts[0]).orElse(null);
        if (mine == null) return null;
        String type = parts[1].toLowerCase(Locale.ROOT);
        CaptureSession s = this.captures.getSession(mine.getId());
        return switch (type) {
            // "owner" and "owner_tag" give the same value; an unowned mine gives an empty string.
            case "owner", "owner_tag" -> mine.hasOwner() ? mine.getOwnerClan() : "";
            case "capturing" -> Boolean.toString(s != null);
            case "paused" -> Boolean.toString(s != null && s.getState() == CaptureState.PAUSED);
            // The duration is floored at 1 ms. For example, a progress of 0.456 becomes "46%", and
            // a zero duration reads 100% once any time has elapsed.
            case "capture_progress" -> s == null ? "0%" : Integer.toString((int) Math.round(s.progress(Math.max(1L, this.captures.getDurationMillis())) * 100D)) + "%";
            default -> null;
        };
    }
}
