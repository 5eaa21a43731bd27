package com.brisato.lib.vr;

/**
 * A renderer that draws each eye on its own, with that eye's view and projection.
 */
public interface NVRStereoRenderer extends NVRRenderer {
    /**
     * Called once per eye per frame, type 0 before type 1, between onPreFrame and onFinFrame.
     */
    public void onDrawEye(NVREye eye);
}
