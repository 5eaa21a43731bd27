package com.brisato.lib.vr;

/**
 * A renderer that draws both eyes in one call, for multi-view rendering.
 */
public interface NVRStereoRenderer2 extends NVRRenderer {
    public void onDrawMultiView(NVREye[] eyes);
}
