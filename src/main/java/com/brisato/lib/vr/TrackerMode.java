package com.brisato.lib.vr;

/**
 * Head tracking with rotation only, or with position as well (6DoF).
 */
public enum TrackerMode {
    ROTATION(0),
    POSITION(1);

    /**
     * The numeric form, 0 or 1, for callers that need an int.
     */
    private final int value;

    TrackerMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
