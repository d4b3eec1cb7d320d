/*
 * The states a capture session can be in; new sessions start as CAPTURING.
 */
package com.gallero.dominar.model;

public enum CaptureState {
    INACTIVE,
    CAPTURING,
    PAUSED
}
