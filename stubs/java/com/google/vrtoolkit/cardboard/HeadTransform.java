// Stand-in for the Cardboard SDK, which this repository cannot have: only what the SDK calls.
package com.google.vrtoolkit.cardboard;

public class HeadTransform {
    private final float[] headView;

    public HeadTransform(float[] headView) {
        this.headView = headView;
    }

    /**
     * A too-small target throws IndexOutOfBoundsException here, not the SDK's
     * IllegalArgumentException.
     */
    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }
}
