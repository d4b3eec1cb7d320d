/*
 * Holds one mine's configured identity as final fields: id, display name, region id and optional
 * world. It also holds mutable runtime state: the resolved WorldGuard region, the owning clan, and
 * the last-activity and capture times in epoch millis as callers set them.
 */
package com.gallero.dominar.model;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

public final class Mine {
    private final String id;
    private final String displayName;
    private final String regionId;
    /**
     * Null when no world was configured. Region lookup then searches every world, and containment
     * requires the world that holds a region with this id.
     */
    private final String worldName;
    /**
     * Null until resolved, and stays null if the region was not found.
     */
    private ProtectedRegion region;
    private String ownerClan;
    /**
     * Stays 0 until a caller or stored data sets it.
     */
    private long lastActivity;
    private long capturedAt;

    public Mine(String id, String displayName, String regionId, String worldName) {
        this.id = id;
        this.displayName = displayName;
        this.regionId = regionId;
        this.worldName = worldName;
    }

    public String getId() { return this.id; }
    public String getDisplayName() { return this.displayName; }
    public String getRegionId() { return this.regionId; }
    public String getWorldName() { return this.worldName; }
    public ProtectedRegion getRegion() { return this.region; }
    public void setRegion(ProtectedRegion region) { this.region = region; }
    public String getOwnerClan() { return this.ownerClan; }
    public void setOwnerClan(String ownerClan) { this.ownerClan = ownerClan; }
    public long getLastActivity() { return this.lastActivity; }
    public void setLastActivity(long lastActivity) { this.lastActivity = lastActivity; }
    public long getCapturedAt() { return this.capturedAt; }
    public void setCapturedAt(long capturedAt) { this.capturedAt = capturedAt; }

    /**
     * A null or blank clan name counts as unowned, so an empty stored owner reads as no owner.
     */
    public boolean hasOwner() {
        return this.ownerClan != null && !this.ownerClan.isBlank();
    }
}
