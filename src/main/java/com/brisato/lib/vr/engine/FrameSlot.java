/*
 * A per-frame slot whose frameId comes from a static counter in creation order. It keeps per-eye
 * primed and consumed flags: arm primes an eye and clears its consumed flag, and reset clears
 * both.
 */
package com.brisato.lib.vr.engine;

final class FrameSlot {
    private boolean primed[] = new boolean[2];
    private boolean consumed[] = new boolean[2];
    private static long id = 0;
    float[] values;
    long frameId;

    private FrameSlot(long frameId) {
        this.frameId = frameId;
    }

    static FrameSlot create() {
        FrameSlot slot = new FrameSlot(id);
        id++;
        return slot;
    }

    public final void reset(int type) {
        primed[type] = false;
        consumed[type] = false;
    }

    public final void arm(int type) {
        primed[type] = true;
        consumed[type] = false;
    }
}
