package com.brisato.lib.vr;

import com.brisato.lib.vr.tracker.HeadInfo;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The app's renderer: the SDK calls it on the GL thread once per surface change and per frame.
 */
public interface NVRRenderer {
    public void onSurfaceCreated(EGLConfig config);

    /**
     * In cardboard rendering each eye gets half the surface: 1920x1080 arrives as 960x1080.
     */
    public void onSurfaceChanged(int width, int height);

    /**
     * Called once per frame, before the eyes are drawn, with a copy of the head pose.
     */
    public void onPreFrame(HeadInfo headInfo);

    /**
     * Called after the last eye. For frames cleared after a resume it is the only call.
     */
    public void onFinFrame();

    public void onRendererShutdown();
}
