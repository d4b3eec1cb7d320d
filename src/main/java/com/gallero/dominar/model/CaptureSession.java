/*
 * Tracks one clan's capture of one mine as a pausable stopwatch. advance adds the wall-clock time
 * since the last tick only while the state is CAPTURING, and progress divides the accumulated time
 * by a duration the caller supplies.
 */
package com.gallero.dominar.model;

import java.util.UUID;

public final class CaptureSession {
    private final String mineId;
    private final String attackerClan;
    private final UUID initiator;
    private final long startedAt;
    private long elapsedMillis;
    private long lastTickMillis;
    private CaptureState state;

    public CaptureSession(String mineId, String attackerClan, UUID initiator, long now) {
        this.mineId = mineId;
        this.attackerClan = attackerClan;
        this.initiator = initiator;
        this.startedAt = now;
        this.lastTickMillis = now;
        this.state = CaptureState.CAPTURING;
    }

    public String getMineId() { return this.mineId; }
    public String getAttackerClan() { return this.attackerClan; }
    public UUID getInitiator() { return this.initiator; }
    public long getStartedAt() { return this.startedAt; }
    public long getElapsedMillis() { return this.elapsedMillis; }
    public CaptureState getState() { return this.state; }
    public void setState(CaptureState state) { this.state = state; }

    public void advance(long now) {
        if (this.state == CaptureState.CAPTURING) {
            // A negative gap, from a clock going backwards, adds nothing. While PAUSED the
            // reference point still moves forward, so the paused span is never counted later.
            this.elapsedMillis += Math.max(0L, now - this.lastTickMillis);
        }
        this.lastTickMillis = now;
    }

    /**
     * Moves the reference point without adding any elapsed time.
     */
    public void syncClock(long now) {
        this.lastTickMillis = now;
    }

    /**
     * Clamped to 1.0, and a zero or negative duration counts as complete. For example, 45 000 ms
     * elapsed over a 60 000 ms duration gives 0.75.
     */
    public double progress(long durationMillis) {
        if (durationMillis <= 0L) return 1D;
        return Math.min(1D, (double) this.elapsedMillis / durationMillis);
    }
}
