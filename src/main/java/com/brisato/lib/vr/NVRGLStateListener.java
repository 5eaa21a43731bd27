package com.brisato.lib.vr;

/**
 * Told when the SDK's EGL context and window surface are made and destroyed.
 */
public interface NVRGLStateListener {
    public void onContextCreate();

    public void onContextDestory();

    public void onSurfaceCreate();

    public void onSurfaceDestory();
}
