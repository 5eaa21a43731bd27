/*
 * Abstract base for the VR render host: it owns the current NVRConfig, the two eyes and their
 * framebuffer sets, and the frame statistics. It also passes config and point changes to a
 * DistortRenderer, which reads this class's flags through RenderHost. start stores the output
 * surface, falls back to a default config and fills in the screen size. initEye then builds both
 * eyes from that config, and releaseFramebuffers frees their GL objects. Pause, resume and quit
 * set the paused flag, wake threads waiting on drawLock or videoLock, and stop or restart
 * statistics, while the vsync, frame-state and buffer callbacks only feed the counters.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLES20;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.brisato.lib.vr.FrameStats;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRViewPort;
import com.brisato.lib.vr.Logger;
import com.brisato.vrconfig.NVRConfig;

abstract class BaseRenderer implements RenderHost {

    NVRConfig mConfig;
    SurfaceRenderer context;
    boolean isRun = false;
    NVRViewPort viewPort;

    NVREye[] eyes;
    private boolean distortEnabled = true;
    boolean paused = false;

    private FrameStats fpsCounter;
    /**
     * Holds the choice made through enableFPS, so onResume can restart statistics that onPause
     * stopped.
     */
    private boolean fpsEnabled = false;

    /**
     * Guards the swap of mConfig in setNVRConfig; its notifyAll wakes any thread waiting on this
     * lock for a config.
     */
    private Object mConfigLock = new Object();
    private boolean timewarpEnabled = false;
    private boolean pointEnabled = false;
    FrameBufferSet[] eyeFramebuffers;

    /**
     * onResume notifies this lock, so a thread blocked on it while paused can carry on.
     */
    final Object drawLock = new Object();
    /**
     * Notified by onVideoFrameReady and also by quit, so a waiter is released at shutdown as well.
     */
    private Object videoLock = new Object();

    Surface surface;
    private static final Object SDK_NODIFY_LOCK_OBJ = new Object();
    private Handler mSdkNitifyHandler;

    public BaseRenderer(SurfaceRenderer context) {
        mSdkNitifyHandler = new Handler();
        viewPort = new NVRViewPort();
        this.context = context;
        fpsCounter = new FrameStats(null);
    }

    public int[] getColorBufList() {
        return null;
    }

    public void enableFPS(boolean enable) {
        if (enable) {
            fpsCounter.startStats();
        } else {
            fpsCounter.stopStats();
        }
        fpsEnabled = enable;
    }

    @Override
    public NVRConfig getConfig() {
        return mConfig;
    }

    /**
     * The point depth of the previous config wins: the incoming point_z is overwritten whenever a
     * config already exists, so a value set through setPointZ survives a config swap. The caller's
     * object is itself modified and then stored.
     */
    public void setNVRConfig(final NVRConfig config) {
        synchronized (mConfigLock) {
            if (mConfig != null) {
                config.point_z = mConfig.point_z;
            }
            mConfig = config;
            if (eyes != null) {
                for (NVREye eye : eyes) {
                    if (eye != null) {
                        eye.setConfig(config);
                    }
                }
            }
            // The GL meshes are rebuilt by the render thread, which holds the GL context.
            if (distortRenderer != null) {
                distortConfigChanged = true;
            }
            Logger.debug("NVR Config init comp: " + config);
            try {
                mConfigLock.notifyAll();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing until initEye has created the eyes; setPerspective behaves the same way.
     */
    public void setFov(float left, float right, float top, float bottom) {
        if (eyes != null) {
            for (NVREye eye : eyes) {
                if (eye != null) {
                    eye.setFov(left, right, top, bottom);
                }
            }
        }
    }

    public void setPerspective(float near, float far) {
        if (eyes != null) {
            for (NVREye eye : eyes) {
                if (eye != null) {
                    eye.setPerspectiveZ(near, far);
                }
            }
        }
    }

    public void setEnableScreenRender(boolean enable) {
    }

    public void setEnableDistortion(boolean enable) {
        distortEnabled = enable;
    }

    public void setEnableTimewarp(boolean enable) {
        timewarpEnabled = enable;
    }

    @Override
    public boolean isEnableDistort() {
        return distortEnabled;
    }

    /**
     * Asks the counter rather than fpsEnabled, so the answer follows the stop in onPause and the
     * restart in onResume.
     */
    public boolean isEnableFPS() {
        return fpsCounter.isStatsRunning();
    }

    public boolean isEnableTimewarp() {
        return timewarpEnabled;
    }

    /**
     * Returns the same flag as isEnableTimewarp; DistortRenderer reads this one through
     * RenderHost.
     */
    @Override
    public boolean isUseTimewarp() {
        return timewarpEnabled;
    }

    public void startVideoMode() {
    }

    public void stopVideoMode() {
    }

    public boolean isVideoMode() {
        return false;
    }

    public void onVideoFrameReady() {
        synchronized (videoLock) {
            videoLock.notifyAll();
        }
    }

    public void notifyVideoFrameReady() {
    }

    public void onHalfVSync(final long time) {
        if (fpsCounter != null) {
            fpsCounter.countSubmit();
        }
    }

    /**
     * The width and height arguments are ignored and the stereo renderer is sized from view_res_x
     * and view_res_y, so mConfig must be non-null whenever surface is, which start ensures.
     */
    public void onSurfaceChanged(int width, int height) {
        if (surface != null) {
            context.getStereoRenderer().onSurfaceChanged((int) mConfig.view_res_x,
                    (int) mConfig.view_res_y);
        }
    }

    public void onFrameState(final int state) {
    }

    /**
     * State 0 marks the start and state 1 the end of rendering for the given eye; any other value
     * is ignored.
     */
    public void onFrameState(final int state, final int eye, final int duration) {
        if (fpsCounter != null) {
            if (state == 0) {
                fpsCounter.markRenderStart(eye);
            } else if (state == 1) {
                fpsCounter.markRenderEnd(eye, duration);
            }
        }
    }

    /**
     * Action 0 counts a buffer lock and action 1 an unlock; any other value does nothing.
     */
    public void onBufferAdoptionn(int action) {
        if (fpsCounter != null) {
            if (action == 0) {
                fpsCounter.countLock();
            } else if (action == 1) {
                fpsCounter.countUnlock();
            }
        }
    }

    public void onVSync(long time) {
        if (fpsCounter != null) {
            fpsCounter.onFrame(time);
        }
    }

    /**
     * fpsEnabled is left unchanged, so onResume can restart statistics that were running before.
     */
    public void onPause() {
        paused = true;
        Logger.verbose("draw thread on pause");
        if (fpsCounter != null) {
            fpsCounter.stopStats();
        }
    }

    public void onResume() {
        paused = false;
        Logger.verbose("draw thread on resume");
        // paused is cleared before the notify, so a woken waiter that reads it finds it false.
        synchronized (drawLock) {
            drawLock.notifyAll();
        }
        if (fpsCounter != null && fpsEnabled) {
            fpsCounter.startStats();
        }
    }

    public void onFinishFrame(NVRViewPort port) {
        if (fpsCounter != null) {
            fpsCounter.countFpsFrame();
        }
    }

    /**
     * Releases video waiters, then clears surface and mConfig, so a later start falls back to a
     * default config unless setNVRConfig supplies one first.
     */
    public void quit() {
        synchronized (videoLock) {
            videoLock.notifyAll();
        }
        if (fpsCounter != null) {
            fpsCounter.stopStats();
        }
        surface = null;
        mConfig = null;
    }

    public boolean isRun() {
        return isRun;
    }

    public void setGPUPerformanceLevel(int level) {
    }

    public void setCPUPerformanceLevel(int level) {
    }

    public void setDTRLevel(int level) {
    }

    public void setDTRMode(int flag) {
    }

    public void setLowPowerMode(boolean enabled) {
    }

    public boolean isFlushMode() {
        return false;
    }

    /**
     * Applies at once to the live config and to the distort renderer; setNVRConfig later carries
     * this value into any replacement config.
     */
    public void setPointZ(float pointZ) {
        if (mConfig != null) {
            mConfig.point_z = pointZ;
        }
        if(distortRenderer != null) {
            distortRenderer.setPointZ(pointZ);
        }
    }

    @Override
    public boolean isEnablePoint() {
        return pointEnabled;
    }

    public void setEnablePoint(boolean enable) {
        pointEnabled = enable;
    }

    /**
     * While this is null, setNVRConfig does not raise distortConfigChanged and setPointZ updates
     * only mConfig.
     */
    DistortRenderer distortRenderer;
    /**
     * Set by setNVRConfig; the render thread then hands the new config to distortRenderer.
     */
    volatile boolean distortConfigChanged = false;

    /**
     * initEye and config both read mConfig, which this method guarantees is non-null by adopting a
     * default.
     */
    public void start(Surface surface) {
        this.surface = surface;
        if(mConfig == null) {
            Log.v("nvr", "============== No Found NVR Config, Adopt Default");
            mConfig = new NVRConfig();
        } else {
            Log.v("nvr", "============= Found NVR Config 1");
        }
        config();
        Logger.verbose("Load NVR Config: " + mConfig);

    }

    public void config() {
        if (mConfig != null) {
            // Only a config with version 0 or below takes its screen size from the device; any
            // other version keeps the size it already has.
            if (mConfig.version <= 0) {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = context.getActivity().getWindowManager().getDefaultDisplay();
                display.getRealMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                float den = dm.density;
                int dendpi = dm.densityDpi;
                // Width is made the longer side, so a portrait reading of 1080x2340 is stored as
                // width 2340 and height 1080.
                if (width < height) {
                    int w = width;
                    width = height;
                    height = w;
                }
                mConfig.setScreen_width(width);
                mConfig.setScreen_height(height);
                Logger.info("screen param: width: " + width + " height: " + height + " den: " + den + " dendpi: " + dendpi +
                        " screen_size_x: " + mConfig.screen_size_x + " screen size y: " + mConfig.screen_size_y);
            }
        }
    }

    /**
     * Needs mConfig set, as start does. Each eye gets its own framebuffer set of eye_fb_res_x by
     * eye_fb_res_y using the config's multisample count, and the viewport spans the full screen
     * size.
     */
    protected void initEye() {
        eyes = new NVREye[2];
        eyeFramebuffers = new FrameBufferSet[2];
        context.getPlatform().isPlatformACT();
        for (int i = 0; i < 2; i++) {
            eyes[i] = new NVREye(i);
            int width = (int) mConfig.eye_fb_res_x;
            int height = (int) mConfig.eye_fb_res_y;
            eyeFramebuffers[i] = new FrameBufferSet(width, height, mConfig.multi_samples, 3, false);
            eyes[i].setConfig(mConfig);
        }
        viewPort.setViewport(0, 0, (int) mConfig.getScreen_width(), (int) mConfig.getScreen_height());
    }

    /**
     * Needs a current GL context and a prior initEye. A framebuffer name of 0 is skipped, every
     * frame texture of each set is deleted, and renderbuffers are deleted only when the set has
     * them.
     */
    protected final void releaseFramebuffers() {
        for (int i = 0; i < eyes.length; i++) {
            final FrameBufferSet fbSet = eyeFramebuffers[i];
            if (fbSet.frameBufferId > 0) {
                int[] fIds = {fbSet.frameBufferId};
                GLES20.glDeleteFramebuffers(1, fIds, 0);
            }
            int[] rIds = new int[fbSet.frames.length];
            for (int j = 0; j < fbSet.frames.length; j++) {
                rIds[j] = fbSet.frames[j].textureId;
            }
            GLES20.glDeleteTextures(fbSet.frames.length, rIds, 0);
            if (fbSet.renderBuffers != null) {
                GLES20.glDeleteRenderbuffers(3, fbSet.renderBuffers, 0);
            }
        }
    }

    public NVREye[] getEyes() {
        return eyes;
    }
}
