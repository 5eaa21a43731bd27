package com.brisato.lib.vr;

import javax.microedition.khronos.opengles.GL10;

/**
 * A stereo renderer that also gets the GL10 handle, and draws whole frames itself when rendering
 * goes straight to the screen.
 */
public interface NVRStereoRenderer4 extends NVRStereoRenderer {
    public void onDrawFrame(GL10 gl);

    public void onGL10(GL10 gl);
}
