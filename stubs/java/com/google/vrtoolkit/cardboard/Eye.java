// Stand-in for the Cardboard SDK, which this repository cannot have: only what the SDK calls.
package com.google.vrtoolkit.cardboard;

public class Eye {
    /**
     * The SDK also defines MONOCULAR.
     */
    public static class Type {
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int type;
    private final float[] eyeView;

    public Eye(int type, float[] eyeView) {
        this.type = type;
        this.eyeView = eyeView;
    }

    public int getType() {
        return type;
    }

    public float[] getEyeView() {
        return eyeView;
    }
}
