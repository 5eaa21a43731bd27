/*
 * Adapts the Cardboard library's stereo callbacks to the SDK's own renderer, eyes and head data,
 * and adds a gaze point and a fade overlay on top of each eye's image. At construction it reads
 * settings from a system VR service when one exists, or starts a fallback manager when none does,
 * and chooses a head-tracking source. For each frame, onNewFrame builds one HeadInfo and hands it
 * to the renderer's onPreFrame; onDrawEye then converts each eye, lets the renderer draw, and
 * draws the gaze and fade quad last. The fade fields are written by setIntKeyValue and advanced
 * once per frame inside onDrawEye. setRenderer, setVRView and onResume must come before frames are
 * drawn, because onNewFrame reads the view and the callbacks do nothing without a renderer.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.CardboardViewApi;
import com.google.vrtoolkit.cardboard.CardboardViewNativeImpl;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.FieldOfView;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.brisato.lib.vr.b.FadeQuad;
import com.brisato.lib.vr.b.MatrixStack;
import com.brisato.lib.vr.b.PointSprite;
import com.brisato.lib.vr.b.TextureQuad;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.sensor.NVRSensorListener;
import com.brisato.lib.vr.sensor.SensorBase;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerNative;
import com.brisato.vrconfig.NVRConfig;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Passes itself to the library as its StereoRenderer through setRenderer, so the library's frame,
 * eye and surface callbacks land here and are forwarded to mRenderer.
 */
class BrisatoVRServiceCardboard implements CardboardView.StereoRenderer, BrisatoVRClient, BrisatoVRService {
    /**
     * Created lazily by enableFPS and never set back to null, so isEnableFPS reports whether one
     * exists, not whether it is counting.
     */
    FrameStats collection;
    static String SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE = "nvr.point.mode";
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG = "get_engine_config";
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";
    boolean isLauncherApp = false;
    /**
     * True from onResume until onPause; onNewFrame uses it with frameId to blank the first frames
     * after a resume.
     */
    boolean resumed = false;
    /**
     * Identity pose that stands in for the head when the tracker is locked to the front.
     */
    private float[] unitMatrix = new float[16];
    /**
     * Head pose of the latest frame before any lock is applied; lockTracker snapshots it and
     * checkMachineStatus reads it.
     */
    private float[] lastHeadMatrix = new float[16];
    /**
     * Copy of lastHeadMatrix taken by lockTracker; transHeadInfo uses it in place of the live pose
     * while in LOCK_CURRENT.
     */
    private float[] savedLockMatrix = new float[16];
    /**
     * Monitor shared by getNVRConfigFullStr, which waits on it for up to 500 ms, and
     * onVRConfigLoaded, which notifies it.
     */
    final Object mConfigLock = new Object();
    /**
     * Created only when no system VR service is found; getChannel and getNVRConfigFullStr fall
     * back to it.
     */
    BrisatoVRManager mVRManager = null;
    INibiruVRManager mBrisatoVROSManger = null;
    NVRGLStateListener mGLStateListener = null;
    /**
     * Chooses how the gaze is drawn: a textured quad when true, a point sprite when false. It is
     * true only when the system parameter equals "1".
     */
    private boolean useTexturePoint = false;
    /**
     * While true, reset broadcasts skip the head reset but still notify the tracker listener.
     */
    boolean interceptTrackerReset = false;
    private boolean showSDKGaze = false;
    float[] cameraView = new float[16];
    /**
     * Scale values picked by gaze size; sizes 0 to 4 index directly, and any size above 4 uses
     * index 0.
     */
    private float[] gazeTextureRectSize = { 0.025F, 0.066F, 0.042F, 0.01F, 0.006F };
    CardboardViewApi mCardboardApi = null;
    private Context mContext;
    private Activity mActivity;
    boolean isLockTracker = false;
    TRACKER_LOCK_STATE mTrackerLockState = TRACKER_LOCK_STATE.LOCK_NONE;
    /**
     * mWidth holds twice the width given to onSurfaceChanged; onNewFrame refuses to draw the scene
     * while it is smaller than mHeight.
     */
    int mWidth = 1920;
    int mHeight = 1080;
    /**
     * One-shot flag so onDrawEye reapplies distortion, alignment marker and low-latency settings
     * on the first eye it draws.
     */
    boolean hasDistortionCorrection = false;
    private SensorManager mSensorManager;
    /**
     * Set by onNewFrame when the frame must stay blank; onDrawEye then skips all drawing for both
     * eyes.
     */
    boolean needClearColor = false;
    /**
     * Starts at the sentinel 999, which onResume turns into 20 on the first resume and 0 on any
     * later one; onNewFrame blanks frames while it is below 20.
     */
    long frameId = 0L;
    /**
     * 0 makes the fade index count down and 1 makes it count up, one step per drawn frame.
     */
    private int fadeType = 0;
    /**
     * Frame position inside the fade; 9999 lies outside 0..fadePeriodFrames, which onDrawEye
     * treats as no fade.
     */
    private float fadeAnimIdx = 9999.0F;
    private int fadePeriodFrames = 60;
    private boolean fadeAnimRunning = false;
    /**
     * Fade type of the previous request; -1 means none, which forces a fresh start in
     * setIntKeyValue.
     */
    private int cacheFadeType = -1;
    /**
     * Amount added to or taken from fadeAnimIdx per frame; it drops below 1 when a fade reverses
     * mid-way so the reversal still spans a full period.
     */
    private float fadeAnimStep = 1.0F;
    private boolean selfControllFadeAnim = false;
    /**
     * Factor from 0 to 1 set from outside in self-controlled mode, taken from a percentage in
     * setIntKeyValue.
     */
    private float selfUpdateFadeAnimFactor = 0.0F;
    /**
     * When true, the fade quad stays drawn at full factor after the animation leaves its range.
     */
    private boolean keepBlack = false;
    private SensorBase nvrSensor;
    /**
     * Starts as identity and is then replaced by the array the sensor listener delivers, not
     * copied into.
     */
    private float[] mExtSensorHeadView;
    /**
     * Null until the sensor reports a position; getHeadPositionFromExtSensor returns zeros until
     * then.
     */
    private float[] mExtSensorPosition;
    String sensorSleepType;
    private boolean isUseVREngine;
    /**
     * Non-null only when the constructor chose the native tracker and its initAPI succeeded.
     */
    private TrackerNative trackerNative;
    /**
     * One instance reused for every frame; transHeadInfo overwrites and returns it, so callers
     * must not keep it across frames.
     */
    HeadInfo headInfo;
    ViewParams mPara;
    NVRViewPort viewPort;
    NVREye leftEye;
    NVREye rightEye;
    Platform mPlatform;
    private BrisatoVRView brisatoVRView;
    /**
     * Registered in onResume and unregistered and cleared in onPause, so each resume registers a
     * fresh receiver.
     */
    NVRActionReceiver mReceiver;
    NVRStereoRenderer mRenderer;
    private NVRTrackerListener trackerListener;
    private TextureQuad gazeTextureRect;
    private PointSprite pointUI;
    /**
     * GL texture name of the gaze bitmap; 0 means none has been created yet.
     */
    private int gazeTexureId;
    /**
     * Created in onSurfaceCreated because it needs a live GL context; onDrawEye draws it for the
     * fade.
     */
    private FadeQuad brisatoColorRect;
    private TrackerMode trackerMode;

    /**
     * Sets up eyes, view parameters and platform info, reads settings from the system VR service
     * when present, otherwise starts the fallback manager, then picks the tracking source.
     */
    BrisatoVRServiceCardboard(Context context, GLSurfaceView view) {
        // Sentinel that lets onResume tell the first resume after construction from later ones.
        this.frameId = 999L;
        this.nvrSensor = BrisatoVR.getBrisatoSensor(context);
        this.nvrSensor.setService(this);
        this.mExtSensorHeadView = new float[16];
        Matrix.setIdentityM(this.mExtSensorHeadView, 0);
        // Marks two specific package names as launcher apps.
        this.isLauncherApp = TextUtils.equals("com.android.brisato.settings.vr", context.getPackageName())
                || TextUtils.equals("com.brisato.launcher3d", context.getPackageName());
        this.isUseVREngine = true;
        Matrix.setIdentityM(this.unitMatrix, 0);
        Matrix.setIdentityM(this.lastHeadMatrix, 0);
        Matrix.setIdentityM(this.savedLockMatrix, 0);
        // Replaces the earlier true with the support check, so the engine is used only when
        // NvrSupport reports it available.
        this.isUseVREngine = NvrSupport.nvrAvailable;
        this.mCardboardApi = new CardboardViewNativeImpl(context, view);
        this.mContext = context;
        // Keeps the context as the activity only when it is one; setActivity can replace it later.
        if ((this.mActivity == null) && (context instanceof Activity)) {
            this.mActivity = (Activity) context;
        }
        this.headInfo = new HeadInfo();
        this.mPara = new ViewParams();
        this.viewPort = new NVRViewPort();
        this.leftEye = new NVREye(0, this.mPara);
        this.rightEye = new NVREye(1, this.mPara);
        this.mPlatform = new Platform();
        this.mPlatform.performanceLevel = 0;
        // The service is looked up by name and may be null; everything in the block below is read
        // from it only when it exists.
        this.mBrisatoVROSManger = (INibiruVRManager) context.getSystemService("nibiruvr");
        if (this.mBrisatoVROSManger != null) {
            this.sensorSleepType = this.mBrisatoVROSManger.getParameters("sleep_sensor_type");
            this.mBrisatoVROSManger.reportApplicationInVR(this.mContext.getPackageName(), true);
            Logger.logLevel = this.mBrisatoVROSManger.getLogLevel();
            NVRUtils.DEBUG = this.mBrisatoVROSManger.isDebug();
            NVRConfig.DISTORTION = this.mBrisatoVROSManger.isEnableDistortion() ? 1 : 0;
            this.mPlatform.setOSServiceVersion(Integer.parseInt(this.mBrisatoVROSManger.getServiceVersion()));
            String pointMode = this.mBrisatoVROSManger.getParameters(SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE);
            if (pointMode != null) {
                this.useTexturePoint = TextUtils.equals(pointMode, "1");
            }
            enableFPS(this.mBrisatoVROSManger.isEnableFPS());
            this.mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION == 1);
            // getCardboardConfig may return null, and setNVRConfig ignores a null config.
            setNVRConfig(getCardboardConfig());
            String performanceLevel = this.mBrisatoVROSManger.getParameters("nvr.performance.level");
            if (performanceLevel == null) {
                Log.e("ccc", "can not read performanceLevel parameter from system !!!");
            } else {
                this.mPlatform.performanceLevel = Integer.parseInt(performanceLevel);
            }
        }
        // On one specific platform, asks the system service to bind this process to the big cores.
        // Any exception, including one from a null service, is only logged and construction
        // carries on.
        String systemPlatform = BrisatoVR.getSystemPlatform();
        if ((systemPlatform != null) && systemPlatform.equals("rk3399")) {
            try {
                this.mBrisatoVROSManger.setParameters("bind_thread_to_bigcore", String.valueOf(android.os.Process.myPid()));
            } catch (Exception e) {
                Log.e("ccc", "setParameters failed ! key is <bind_thread_to_bigcore> : " + e.getLocalizedMessage());
            }
        }
        this.mPlatform.printPlatformInfo(this.mContext);
        // Without the system service the fallback manager is started with this object as its
        // client.
        if (this.mBrisatoVROSManger == null) {
            this.mVRManager = new BrisatoVRManager();
            this.mVRManager.onStart(context, this);
        }
        this.mCardboardApi.setAlignmentMarkerEnabled(false);
        this.mCardboardApi.setSettingsButtonEnabled(false);
        this.mCardboardApi.setRestoreGLStateEnabled(true);
        // Turns off the library's stabilisation, bias estimation, low latency, neck model and
        // chromatic aberration correction.
        setOptMode(true);
        // Android sensor with the native source: try the native tracker, and fall back to the
        // library's own head transform (ORIGIN) if initAPI fails. The other sensor type drops the
        // native tracker and sets the shared source to match. Android sensor with any other source
        // keeps the library transform.
        if ((this.nvrSensor.getConfig() == BrisatoVR.SensorType.ANDROID) && (NvrSupport.trackerSource == TRACKER.NVR)) {
            this.trackerNative = new TrackerNative(context, 0);
            if (!this.trackerNative.initAPI()) {
                this.trackerNative = null;
                NvrSupport.trackerSource = TRACKER.ORIGIN;
            }
        } else if (this.nvrSensor.getConfig() == BrisatoVR.SensorType.DLODLO) {
            this.trackerNative = null;
            NvrSupport.trackerSource = TRACKER.DLODLO;
        } else if ((this.nvrSensor.getConfig() == BrisatoVR.SensorType.ANDROID) && (NvrSupport.trackerSource != TRACKER.NVR)) {
            this.trackerNative = null;
        }
    }

    /**
     * Looks up the system SensorManager once and caches it.
     */
    private SensorManager getDefaultSensorManager() {
        if (this.mSensorManager == null) {
            this.mSensorManager = ((SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE));
        }
        return this.mSensorManager;
    }

    /**
     * Builds the gaze primitive for the current mode on the GL thread. An existing texture is
     * deleted first so a repeat call does not leak it. The bitmap starts white; the gaze colour is
     * applied later through reCreateGazeTextureId when the colour changes.
     */
    private void initPointInfo() {
        if (this.useTexturePoint) {
            if (this.gazeTexureId > 0) {
                GLES20.glDeleteTextures(1, new int[] { this.gazeTexureId }, 0);
            }
            this.gazeTextureRect = new TextureQuad(this.mContext, 1.0F, 1.0F);
            this.gazeTexureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(1.0F, 1.0F, 1.0F), true);
        } else if (!this.useTexturePoint){
            this.pointUI = new PointSprite();
        }
    }

    /**
     * Passes a null activity and one specific game-engine activity class; any other activity must
     * pass NvrSupport.hasNvrComponent, and setActivity throws when it does not.
     */
    private boolean isValidCategory(Activity activity) {
        boolean isGameActivity = activity == null;
        if ((activity != null) && (activity.getClass().getName().equals("com.epicgames.ue4.GameActivity")))
            isGameActivity = true;
        boolean hasComponent;
        if ((activity == null) || ((activity != null) && (isGameActivity))) {
            hasComponent = true;
        } else {
            hasComponent = NvrSupport.hasNvrComponent(activity);
        }
        return hasComponent;
    }

    /**
     * Texture mode only: replaces the gaze texture with one drawn in the current gaze colour.
     * Point-sprite mode gets its colour through setColor in onDrawEye instead. Needs the VR view
     * and must run on the GL thread.
     */
    private void reCreateGazeTextureId() {
        if (this.useTexturePoint) {
            GLES20.glDeleteTextures(1, new int[] { this.gazeTexureId }, 0);
            float[] gazeColors = this.brisatoVRView.getGaze().getColor();
            this.gazeTexureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(gazeColors[0], gazeColors[1], gazeColors[2]), true);
        }
    }

    /**
     * Restores the constructor's fade defaults; the 9999 index puts onDrawEye out of fade range,
     * so no quad is drawn unless keepBlack is set again.
     */
    private void resetFadeParams() {
        this.fadeType = 0;
        this.fadeAnimIdx = 9999.0F;
        this.fadePeriodFrames = 60;
        this.fadeAnimRunning = false;
        this.cacheFadeType = -1;
        this.fadeAnimStep = 1.0F;
        this.selfControllFadeAnim = false;
        this.selfUpdateFadeAnimFactor = 0.0F;
        this.keepBlack = false;
    }

    /**
     * Builds a config from the system service's full array only when the service exists, reports
     * version 2.0 or higher, and gives at least 12 values; otherwise returns null. Layout: 0 to 2
     * lens geometry, 3 to 6 left-eye fov as left, right, bottom, top, 7 and 8 distortion
     * coefficients, 9 and 10 screen size truncated to int, 11 border size.
     */
    NVRConfig getCardboardConfig() {
        if ((this.mBrisatoVROSManger == null) || (Float.parseFloat(this.mBrisatoVROSManger.getServiceVersion()) < 2.0F)) {
            return null;
        }
        float[] cfg = getNVRConfigFull();
        if ((cfg == null) || (cfg.length < 12)) {
            return null;
        }
        NVRConfig config = new NVRConfig();
        config.setChannel(this.mBrisatoVROSManger.getChannelCode());

        config.setInter_lens_distance(cfg[0]);
        config.setVertical_distance_to_lens_center(cfg[1]);
        config.setScreen_to_lens_distance(cfg[2]);


        config.setLeft_eye_fov_left(cfg[3]);
        config.setLeft_eye_fov_right(cfg[4]);
        config.setLeft_eye_fov_bottom(cfg[5]);
        config.setLeft_eye_fov_top(cfg[6]);

        config.setDistortion_coef_x(cfg[7]);
        config.setDistortion_coef_y(cfg[8]);


        config.setScreen_width((int)cfg[9]);
        config.setScreen_height((int)cfg[10]);
        config.setBorder_size_meters(cfg[11]);

        return config;
    }

    /**
     * Widens or narrows the left eye's maximum field of view by the same delta on all four sides,
     * for example 40 on each side with delta 5 becomes 45. It pushes the result back into the
     * library and mirrors it into the SDK eyes; setFov takes top before bottom.
     */
    @Override
    public void changeFov(float delta) {
        CardboardDeviceParams cardboardParams = mCardboardApi.getCardboardDeviceParams();
        FieldOfView lf = cardboardParams.getLeftEyeMaxFov();
        float l = lf.getLeft() + delta;
        float r = lf.getRight() + delta;
        float b = lf.getBottom() + delta;
        float t = lf.getTop() + delta;
        lf.setAngles(l, r, b, t);
        mCardboardApi.updateCardboardDeviceParams(cardboardParams);

        this.setFov(lf.getLeft(), lf.getRight(), lf.getTop(), lf.getBottom());
    }

    private long lastCheckEulerAnglesTime;
    private float[] lastCheckEulerAngles;

    /**
     * At most every 50 ms, compares the Euler angles of the pre-lock pose with the last sample and
     * reports to the system service "0" for still or "1" for moving. The headInfo argument only
     * serves to convert the matrix, so a locked tracker does not hide movement. The first sample
     * is compared with itself and so reports still.
     */
    public void checkMachineStatus(HeadInfo headInfo) {
        if (this.sensorSleepType != null) {
            // the result is not used
            "1".equals(this.sensorSleepType);
        }
        long now = System.currentTimeMillis();
        // The first call only records the start time; for example, with a start at 1000 ms nothing
        // is sampled until after 1050 ms.
        if(lastCheckEulerAnglesTime==0){
            lastCheckEulerAnglesTime = System.currentTimeMillis();

        }
        if (now - lastCheckEulerAnglesTime > 50) {

            float[] eulerAngles = new float[3];
            headInfo.getEulerAnglesFromMatrix(eulerAngles, this.lastHeadMatrix);
            if (lastCheckEulerAngles == null) {
                lastCheckEulerAngles = eulerAngles;
            }

            boolean isHeadChanged = NVRUtils.checkDataChanged(lastCheckEulerAngles, eulerAngles);
            if ((mBrisatoVROSManger != null) && (!isHeadChanged))
                mBrisatoVROSManger.setParameters("machine_static_status", "0");
            else if ((mBrisatoVROSManger != null) && (isHeadChanged)) {
                mBrisatoVROSManger.setParameters("machine_static_status", "1");
            }
            lastCheckEulerAnglesTime = now;
            lastCheckEulerAngles = eulerAngles;

        }
    }

    @Override
    public void destory() {
        if (this.trackerNative != null) {
            this.trackerNative.onStop();
        }
    }

    @Override
    public void doSaveSensorStatus() {

    }

    /**
     * Reuses one FrameStats; disabling stops it but keeps the object, and onFinishFrame keeps
     * calling countFpsFrame on it.
     */
    @Override
    public void enableFPS(boolean enable) {
        if (enable) {
            if (collection == null) {
                collection = new FrameStats(this);
            }
            collection.startStats();
        } else if ((!enable) && (collection != null)) {
            collection.stopStats();
        }
    }

    /**
     * Self-controlled mode: the index is pinned at 0 until the external factor reaches 1, then
     * jumps to period + 1, which lies out of range and ends the quad. Otherwise it moves by
     * fadeAnimStep, down for type 0 and up for type 1.
     */
    void fadeAnimIdxAccumulator() {
        if (this.selfControllFadeAnim) {
            this.fadeAnimIdx = (this.selfUpdateFadeAnimFactor >= 1.0F ? 1 + this.fadePeriodFrames : 0);
        } else {
            if (this.fadeType == 0)
                this.fadeAnimIdx -= this.fadeAnimStep;
            else if (this.fadeType == 1)
                this.fadeAnimIdx += this.fadeAnimStep;
        }
    }

    @Override
    public void forceFBOLow(boolean isForce) {
        // Cardboard mode has no FBO switch, so this only logs a warning.
        Log.w("ccc", "Cardboard Mode not support this method ! Please Check......");
    }

    @Override
    public int getAPILevel() {
        return 1;
    }

    @Override
    public Activity getActivity() {
        return this.mActivity;
    }

    @Override
    public String getChannel() {
        // Prefers the system service's channel, then the fallback manager's, else an empty string.
        String channel = "";
        if (this.mBrisatoVROSManger != null)
            channel = this.mBrisatoVROSManger.getChannelCode();
        else if (this.mVRManager != null) {
            channel = this.mVRManager.getChannel();
        }
        return channel;
    }

    @Override
    public String getClientPackageName() {
        if (this.mContext == null) {
            return "";
        }
        return this.mContext.getPackageName();
    }

    @Override
    public Context getContext() {
        return this.mContext;
    }

    @Override
    public int getDTRLevel() {
        return 0;
    }

    /**
     * Builds an eye view from the external sensor's head matrix: a translation of half of 0.061
     * (0.0305) to the right for the left eye and to the left for the right eye, multiplied as head
     * × offset. Any other eye type gets no offset.
     */
    public float[] getEyeViewByExtSensor(int eye) {
        float[] eyeView = new float[16];
        Matrix.setIdentityM(eyeView, 0);
        float iod = 0.0F;
        if (eye == Eye.Type.LEFT)
            iod = 0.0610f / 2;
        else if (eye == Eye.Type.RIGHT) {
            iod = -(0.0610f / 2);
        }
        Matrix.translateM(eyeView, 0, iod, 0, 0);
        Matrix.multiplyMM(eyeView, 0, this.mExtSensorHeadView, 0, eyeView, 0);
        return eyeView;
    }

    float getFadeFactor() {
        // Normal mode gives index divided by period, for example 30 of 60 frames gives 0.5;
        // self-controlled mode returns the external factor directly.
        return this.selfControllFadeAnim ? this.selfUpdateFadeAnimFactor : 1.0F * this.fadeAnimIdx
                / this.fadePeriodFrames;
    }

    @Override
    public float[] getHeadInfoFromExtSensor() {
        // Returns the live array the sensor listener last stored, not a copy.
        return this.mExtSensorHeadView;
    }

    @Override
    public float[] getHeadPositionFromExtSensor() {
        // Zeros until a position has been reported; after that, the listener's own array.
        return this.mExtSensorPosition == null ? new float[] { 0F, 0F, 0F } : this.mExtSensorPosition;
    }


    @Override
    public int getInputKey(int key) {
        switch (key) {
            case BrisatoVR.NVR_KEY_UP:
                return BrisatoVR.NVR_KEY_UP;
            case BrisatoVR.NVR_KEY_DOWN:
                return BrisatoVR.NVR_KEY_DOWN;
            case BrisatoVR.NVR_KEY_LEFT:
                return BrisatoVR.NVR_KEY_LEFT;
            case BrisatoVR.NVR_KEY_RIGHT:
                return BrisatoVR.NVR_KEY_RIGHT;
            case KeyEvent.KEYCODE_BUTTON_A:
            case BrisatoVR.NVR_KEY_ENTER:
                return BrisatoVR.NVR_KEY_ENTER;
            case BrisatoVR.NVR_KEY_NKEY:
                return BrisatoVR.NVR_KEY_NKEY;
            case BrisatoVR.NVR_KEY_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
                return BrisatoVR.NVR_KEY_BACK;
            default:
        }
        return BrisatoVR.NVR_KEY_NONE;
    }

    @Override
    public int getIntValue(int code) {
        if (code == NVR_FADE_ANIM_FADE_FACTOR) {
            if (this.fadeAnimRunning) {
                float tmpFadeFactor = getFadeFactor();
                if (tmpFadeFactor > 1.0F || tmpFadeFactor < 0.0F) {
                    return this.keepBlack ? 100 : -1;
                }
                return (int) (100.0F * tmpFadeFactor);
            }
        } else {
            if (code == NVR_FADE_ANIM_STATUS)
                return this.fadeAnimRunning ? 1 : 0;
            if (code == NVR_FADE_ANIM_ENABLE)
                return 1;
            if (code == NVR_PROJECTION_NEAR) {
                return (int) (1000 * this.leftEye.getPerspectiveZ()[0]);
            }
        }
        return -1;
    }

    @Override
    public float[] getNVRConfigArray() {
        return getNVREngineConfigArray(true);
    }

    /**
     * Empty unless the system service and platform exist and the OS service code is at least 2;
     * then the full engine config array.
     */
    float[] getNVRConfigFull() {
        if ((this.mBrisatoVROSManger == null) || (this.mPlatform == null))
            return new float[0];
        if (this.mPlatform.getOSServiceCode() >= 2) {
            return getNVREngineConfigArray(true);
        }
        return new float[0];
    }

    @Override
    public String getNVRConfigFullStr() {
        float[] configArray = getNVRConfigFull();

        String configStr = "";
        if (configArray.length == 0) {
            if (this.mVRManager != null) {
                synchronized (this.mConfigLock) {
                    try {
                        this.mConfigLock.wait(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                NVRConfig nvrConfig = this.mVRManager.getNVRConfig();
                if (nvrConfig == null) {
                    Log.e(Logger.logTag, "NVRConfig is null from BrisatoVRManager !!!");
                    // An empty default config keeps the string format when the manager has none.
                    nvrConfig = new NVRConfig();
                }
                configStr = nvrConfig.toFullString();
            } else {
                Log.e(Logger.logTag, "BrisatoVRManager is null from brisatoVRServiceGL !!!");
            }
        } else {
            for (float f : configArray) {
                configStr = configStr + f + "_";
            }
        }
        return configStr;
    }

    @Override
    public float[] getNVREngineConfigArray(boolean isFull) {
        float[] configArray = null;
        if ((this.mBrisatoVROSManger == null) || (this.mPlatform == null)) {
            return new float[0];
        }
        if (isLoadEngineConfig(isFull)) {
            if (this.mPlatform.getOSServiceCode() >= 2) {
                configArray = this.mBrisatoVROSManger.getParametersFloatArray(isFull ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL
                        : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
            } else
                return new float[0];
        } else {
            configArray = this.mBrisatoVROSManger != null ?
                    isFull ? this.mBrisatoVROSManger.getNVRConfigFull() : this.mBrisatoVROSManger.getNVRConfig() :
                    new float[0];

        }
        return configArray;
    }

    /**
     * True only when the service returns a non-empty engine array whose last four values are not
     * all zero, and the engine is enabled; for example, an array ending in 0,0,0,0 gives false.
     */
    private boolean isLoadEngineConfig(boolean isFull) {
        if (this.mBrisatoVROSManger != null) {
            float[] engineCfg = this.mBrisatoVROSManger.getParametersFloatArray(isFull ?
                    SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL :
                    SYSTEM_PARAMETER_KEY_ENGINE_CFG);
            if ((engineCfg == null) || (engineCfg.length == 0)) {
                return false;
            }
            if ((engineCfg != null) && (engineCfg.length >= 4) &&
            (engineCfg[(engineCfg.length - 1)] == 0.0F) && (engineCfg[(engineCfg.length - 2)] == 0.0F) &&
            (engineCfg[(engineCfg.length - 3)] == 0.0F) && (engineCfg[(engineCfg.length - 4)] == 0.0F)) {
                return false;
            }

            return isUseVREngine();
        }

        return false;
    }

    @Override
    public int getNVRTest() {
        return 0;
    }

    @Override
    public NVRTrackerListener getNVRTrackerListener() {
        return this.trackerListener;
    }

    @Override
    public INibiruVRManager getBrisatoVRManager() {
        return this.mBrisatoVROSManger;
    }

    @Override
    public BrisatoVRManager getOldBrisatoVRManager(){
        return this.mVRManager;
    }

    @Override
    public int getParameterIFromJni(int key) {
        return 0;
    }

    @Override
    public Platform getPlatform() {
        return this.mPlatform;
    }

    @Override
    public NVREye[] getRenderEyes() {
        // Returns null; eyes reach the renderer one at a time through onDrawEye instead.
        return null;
    }

    @Override
    public int getRenderMode() {
        return 0;
    }

    @Override
    public String getResultStr() {
        return null;
    }

    @Override
    public TRACKER_LOCK_STATE getTrackerLockState() {
        return this.mTrackerLockState;
    }

    @Override
    public boolean getVRState() {
        return mCardboardApi.getVRMode();
    }

    @Override
    public void hideGaze() {
        this.showSDKGaze = false;
    }

    @Override
    public void interceptTrackerResetRev() {
        this.interceptTrackerReset = true;
    }

    @Override
    public boolean isAlignLine() {
        // False when the library view is missing.
        return this.mCardboardApi != null && this.mCardboardApi.getAlignmentMarkerEnabled();
    }

    @Override
    public boolean isCardboardMode() {
        return true;
    }

    @Override
    public boolean isDTRMode() {
        return false;
    }

    @Override
    public boolean isDistortionEnabled() {
        // Reports true when the library view is missing.
        return this.mCardboardApi == null || this.mCardboardApi.getDistortionCorrectionEnabled();
    }

    @Override
    public boolean isEnableDTRPolicy() {
        return false;
    }

    @Override
    public boolean isEnableDirectRender() {
        return true;
    }

    @Override
    public boolean isEnableFPS() {
        return this.collection != null;
    }

    @Override
    public boolean isEnableMultiView() {
        return false;
    }

    @Override
    public boolean isForceFBOLow() {
        Log.w("ccc", "Cardboard Mode not support this method ! Please Check......");
        return false;
    }

    @Override
    public boolean isGazeShow() {
        return this.showSDKGaze;
    }

    @Override
    public boolean isInterceptTrackerReset() {
        return this.interceptTrackerReset;
    }

    @Override
    public boolean isSupport6Dof() {
        return true;
    }

    @Override
    public boolean isSupportDTR() {
        return false;
    }

    @Override
    public boolean isSupportDirectRender() {
        return true;
    }

    @Override
    public boolean isSupportMultiView() {
        return false;
    }

    @Override
    public boolean isSupportMultiView2() {
        return false;
    }

    @Override
    public boolean isTimeWarpEnabled() {
        return false;
    }

    @Override
    public boolean isUseVREngine() {
        return this.isUseVREngine;
    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public void lockTracker() {
        if (!this.isLockTracker) {
            Logger.verbose("lock to current");
            if (this.leftEye != null) {
                this.leftEye.lock(0);
            }
            if (this.rightEye != null) {
                this.rightEye.lock(0);
            }
            this.savedLockMatrix = Arrays.copyOf(this.lastHeadMatrix, 16);
            this.isLockTracker = true;
            this.mTrackerLockState = TRACKER_LOCK_STATE.LOCK_CURRENT;
        }
    }

    @Override
    public void lockTrackerToFront() {
        if (!this.isLockTracker) {
            resetHeadTracker();
            if (this.leftEye != null) {
                this.leftEye.lock(1);
            }
            if (this.rightEye != null) {
                this.rightEye.lock(1);
            }
            this.isLockTracker = true;
            this.mTrackerLockState = TRACKER_LOCK_STATE.LOCK_FRONT;
        }
    }

    @Override
    public void notifyVideoFrameUpdate() {
    }

    @Override
    public void onAttachWindow() {
    }

    @Override
    public void onDetachWindow() {
    }

    @Override
    public void onDetached() {
        // Lets the library release what it holds for the window.
        if (this.mCardboardApi != null)
            this.mCardboardApi.onDetachedFromWindow();
    }

    /**
     * Called by the library once per eye after onNewFrame. It converts the eye, lets the renderer
     * draw, then draws the gaze and finally the fade quad so the fade covers both.
     */
    public void onDrawEye(Eye eye) {
        if (this.mRenderer != null) {
            // Reapplied on the first drawn eye as well as at construction; low latency stays off
            // here too.
            if (!this.hasDistortionCorrection) {
                this.hasDistortionCorrection = true;
                this.mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION == 1);
                this.mCardboardApi.setAlignmentMarkerEnabled(false);
                this.mCardboardApi.setLowLatencyModeEnabled(false);
            }
            // Skips every draw for a frame that onNewFrame kept blank.
            if (!this.needClearColor) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                NVREye nvrEye = transEye(eye);
                this.mRenderer.onDrawEye(nvrEye);
                if (this.showSDKGaze) {
                    // Creates the primitive lazily when the gaze is first shown or the point mode
                    // no longer matches what exists.
                    if (((this.useTexturePoint) && (this.gazeTextureRect == null)) || ((!this.useTexturePoint) && (this.pointUI == null))) {
                        initPointInfo();
                    }
                    Gaze gaze = this.brisatoVRView.getGaze();
                    // A colour change is applied once and the flag cleared; texture mode rebuilds
                    // the bitmap and point mode recolours the sprite.
                    if (gaze.colorChanged) {
                        reCreateGazeTextureId();
                        if (this.pointUI != null) {
                            this.pointUI.setColor(gaze.red, gaze.green, gaze.blue);
                        }
                        gaze.colorChanged = false;
                    }
                    // The gaze uses the eye's projection and the eye view times the look-at set in
                    // onSurfaceCreated as its base matrix.
                    MatrixStack.setProjectionMatrix(nvrEye.getPerspectiveMatrix());
                    Matrix.multiplyMM(this.cameraView, 0, nvrEye.getView(), 0, MatrixStack.getViewMatrix(), 0);
                    MatrixStack.setBaseMatrix(this.cameraView);
                    MatrixStack.pushMatrix();
                    CardboardDeviceParams params = this.mCardboardApi.getCardboardDeviceParams();
                    float iod = params.getInterLensDistance();
                    // Sizes above 4 fall back to the first entry.
                    float sizeVal = this.gazeTextureRectSize[(gaze.size > 4 ? 0 : gaze.size)];
                    // Shifts by half the library's inter-lens distance, positive for the left eye
                    // and negative for the right, and places the gaze at the gaze distance along
                    // z.
                    MatrixStack.translate(eye.getType() == Eye.Type.LEFT ? iod/2: -iod/2, 0.0F, gaze.getDistance());
                    MatrixStack.scale(sizeVal, sizeVal, 1.0F);
                    if ((this.useTexturePoint) && (this.gazeTextureRect != null)) {
                        this.gazeTextureRect.draw(this.gazeTexureId, false, true);
                    } else if (this.pointUI != null) {
                        this.pointUI.draw(sizeVal);
                    }
                    MatrixStack.popMatrix();
                }
                // Advanced only on the left eye so the fade moves one step per frame, not two.
                if ((eye.getType() == Eye.Type.LEFT) && (this.fadeAnimIdx >= 0.0F) && (this.fadeAnimIdx <= this.fadePeriodFrames))
                    fadeAnimIdxAccumulator();
                // In range, the quad draws with the current factor; out of range with keepBlack,
                // it draws at full factor; otherwise the running flag drops once the fade leaves
                // its range.
                if ((this.fadeAnimIdx >= 0.0F) && (this.fadeAnimIdx <= this.fadePeriodFrames)) {
                    float factor = getFadeFactor();
                    this.brisatoColorRect.draw(factor);
                    this.fadeAnimRunning = true;
                } else if (this.keepBlack) {
                    this.brisatoColorRect.draw(1.0F);
                    this.fadeAnimRunning = true;
                } else if (this.fadeAnimRunning) {
                    this.fadeAnimRunning = false;
                }
            }
        }
    }

    @Override
    public void onFPSEnable(boolean enable) {
        enableFPS(enable);
    }

    /**
     * Called once per frame after both eyes; also counts the frame for FPS stats when they exist.
     */
    public void onFinishFrame(Viewport viewport) {
        if (this.mRenderer != null)
            this.mRenderer.onFinFrame();
        if (this.collection != null)
            this.collection.countFpsFrame();
    }

    @Override
    public void onLowPowerMode(boolean enable) {
    }

    /**
     * Picks one of three paths per frame. A paused view is cleared to black, the library tracker
     * is reset, and the GL thread sleeps 16 ms, about one 60 Hz frame. The first frames after a
     * later resume stay black, since frameId restarts at 0 and frames 1 to 19 are cleared while
     * frame 20 draws. Otherwise, with a renderer, the frame is built and passed on.
     */
    public void onNewFrame(HeadTransform headTransform) {
        this.frameId += 1L;
        if (this.brisatoVRView.paused) {
            Log.d("ccc", "onNewFrame-->brisatoVRView.hasPause.not need draw frame");
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            this.needClearColor = true;
            this.mCardboardApi.resetHeadTracker();
            try {
                Thread.sleep(16L);
            } catch (InterruptedException e) {
                Log.d("ccc", e.getLocalizedMessage());
            }
        } else if ((this.frameId < 20L) && (resumed)) {
            this.needClearColor = true;
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        } else if (this.mRenderer != null) {
            // Portrait check on the doubled width; for example w = 540 and h = 1920 gives 1080 <
            // 1920, so the frame is cleared and skipped.
            if (this.mWidth < this.mHeight) {
                Log.e("ccc", "Make sure your app is landscape . ! " + this.mWidth + "," + this.mHeight);
                this.needClearColor = true;
                GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            } else {
                this.needClearColor = false;
                // The head info is built before the still/moving check, since that check reads
                // lastHeadMatrix, which transHeadInfo sets.
                HeadInfo frameHeadInfo = transHeadInfo(headTransform);
                checkMachineStatus(frameHeadInfo);
                this.mRenderer.onPreFrame(frameHeadInfo);
            }
        }
    }

    @Override
    public void onPause() {
        Log.d("ccc", "BrisatoVRServiceC onPause");
        if (this.mCardboardApi != null) {
            this.resumed = false;
            this.mCardboardApi.onPause();
            if (this.trackerNative != null) {
                this.trackerNative.onPause();
            }
            if (this.nvrSensor != null) {
                this.nvrSensor.stop();
            }
            if ((this.mContext != null)  && (this.mReceiver != null)) {
                this.mContext.unregisterReceiver(this.mReceiver);
                this.mReceiver = null;
            }
        }
    }

    public void onRendererShutdown() {
        if (this.mRenderer != null)
            this.mRenderer.onRendererShutdown();
    }

    @Override
    public void onResetHeadTracker() {
        resetHeadTracker();
    }

    @Override
    public void onResume() {
        Log.d("ccc", "BrisatoVRServiceC onResume");
        if (this.mCardboardApi != null) {
            this.resumed = true;
            // 999 means this is the first resume after construction, so frameId jumps to 20 and no
            // warm-up frames are blanked; any later resume restarts at 0.
            this.frameId = ((this.frameId == 999L) ? 20 : 0);
            this.mCardboardApi.onResume();
            if (this.trackerNative != null) {
                this.trackerNative.onResume();
            }
            if (this.nvrSensor != null) {
                // The listener stores the sensor's arrays by reference; transEye, transHeadInfo
                // and getHeadPositionFromExtSensor read them on the GL thread.
                this.nvrSensor.start(this.mContext, 1, new NVRSensorListener() {
                    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
                    }

                    public final void onHeadPosition(float[] position) {
                        BrisatoVRServiceCardboard.this.mExtSensorPosition = position;
                    }

                    public final void onHeadRotation(float[] matrix) {
                        BrisatoVRServiceCardboard.this.mExtSensorHeadView = matrix;
                    }

                    public final void onSensorChanged(SensorEvent event) {
                    }
                });
            }
            // Registered only once per resume for the reset and command actions. From Android 13
            // the exported flag is required, and it is marked not exported.
            if ((this.mReceiver == null) && (this.mContext != null)) {
                this.mReceiver = new NVRActionReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.brisato.vr.sdk.action.reset");
                filter.addAction("com.brisato.adb.cmd");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.mContext.registerReceiver(this.mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.mContext.registerReceiver(this.mReceiver, filter);
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(int w, int h) {
        if (this.mRenderer != null) {
            Log.d("ccc", "onSurfaceChanged : " + w + "," + h);
            this.mWidth = (w << 1);
            this.mHeight = h;
            this.mRenderer.onSurfaceChanged(w, h);
        }
    }

    @Override
    public void onSurfaceCreated() {
    }

    /**
     * Runs on the GL thread with a new context: resets the matrix stack, looks from the origin
     * toward -z with y up, and creates the gaze and fade objects that need GL.
     */
    public void onSurfaceCreated(EGLConfig eglConfig) {
        if (this.mRenderer != null) {
            this.mRenderer.onSurfaceCreated(eglConfig);
            MatrixStack.resetMatrix();
            MatrixStack.setLookAt(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 1.0F, 0.0F);
            initPointInfo();
            this.brisatoColorRect = new FadeQuad(this.mContext);
        }
    }

    @Override
    public void onVRConfigLoaded(NVRConfig config) {
        if (this.mBrisatoVROSManger != null) {
            NVRConfig cardboardConf = getCardboardConfig();
            if (cardboardConf != null) {
                config = cardboardConf;
            }
        }
        setNVRConfig(config);
        synchronized (this.mConfigLock) {
            this.mConfigLock.notify();
        }
    }

    @Override
    public void postDraw() {
    }

    @Override
    public void postDrawEye(int eye) {
    }

    @Override
    public HeadInfo preDraw() {
        return null;
    }

    @Override
    public int preDrawEye(int eyeIdx) {
        return 0;
    }

    @Override
    public void regHandleNKey(int useNKey) {
        boolean isNKey = useNKey == 1;
        if (this.mBrisatoVROSManger != null)
            this.mBrisatoVROSManger.setNKeyHandler(isNKey);
        else if (this.mContext != null) {
            Intent intent = new Intent("com.brisato.mode.self.action");
            intent.putExtra("brisato_mode", isNKey);
            this.mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void registerSensorEventListener(SensorEventListener listener) {
        if (this.trackerNative == null) {
            SensorManager sensorManager = getDefaultSensorManager();
            sensorManager.registerListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 2500);
        } else if (this.trackerNative != null) {
            this.trackerNative.registerSensorEventListener(listener);
        } else if (this.nvrSensor != null)
            throw new RuntimeException("not support the function is DLODLO Sensor Mode !");
    }

    @Override
    public void requestRender() {
    }

    @Override
    public void resetHeadTracker() {
        if (this.mCardboardApi != null) {
            Logger.verbose("reset head tracker");
            this.mCardboardApi.resetHeadTracker();
            if (this.trackerNative != null) {
                this.trackerNative.reset();
            }
            if ((this.nvrSensor != null) && (this.nvrSensor.isRotationMode()))
                this.nvrSensor.reset();
        }
    }

    @Override
    public void resumeTrackerResetRev() {
        this.interceptTrackerReset = false;
    }

    @Override
    public void setActivity(Activity activity) {
        this.mActivity = activity;
        if (!isValidCategory(this.mActivity)) {
            throw new IllegalArgumentException("\nNVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
        }
        if (this.mActivity != null)
            NvrSupport.readSdkKey(this.mActivity);
    }

    @Override
    public void setAlignLine(boolean align) {
        if (this.mCardboardApi != null)
            this.mCardboardApi.setAlignmentMarkerEnabled(align);
    }

    @Override
    public void setCPUPerformanceLevel(int level) {
    }

    @Override
    public void setDTRFrameFloorLevel(int level) {
    }

    @Override
    public void setDTRLevel(int level) {
    }

    @Override
    public void setDTRMode(boolean enable) {
    }

    @Override
    public void setDisplayQuality(int qualityLevel) {
    }

    @Override
    public void setDistortionEnable(boolean enable) {
        if (this.mCardboardApi != null)
            this.mCardboardApi.setDistortionCorrectionEnabled(enable);
    }

    @Override
    public void setEnableDTRPolicy(boolean enable) {

    }

    @Override
    public void setEnableDirectRender(boolean enable) {
    }

    @Override
    public void setEnableFPS(boolean enable) {
        enableFPS(enable);
    }

    @Override
    public void setEnableMSAA(boolean enable) {
    }

    @Override
    public void setEnableMultiView(boolean enable) {
    }

    /**
     * Writes the shared view parameters, then both eyes pick them up; both eyes were built on this
     * same ViewParams object.
     */
    public void setFov(float fovLeft, float fovRight, float fovTop, float fovBottom) {
        if (this.mPara != null) {
            this.mPara.setFovLeft(fovLeft);
            this.mPara.setFovRight(fovRight);
            this.mPara.setFovTop(fovTop);
            this.mPara.setFovBottom(fovBottom);
        }
        if (this.leftEye != null)
            this.leftEye.updateViewParam(this.mPara);
        if (this.rightEye != null)
            this.rightEye.updateViewParam(this.mPara);
    }

    @Override
    public void setGPUPerformanceLevel(int level) {
    }

    @Override
    public void setGameMode(boolean gameOnly) {
    }

    @Override
    public void setGazeColor(float r, float g, float b) {
        if (this.brisatoVRView != null)
            this.brisatoVRView.getGaze().setColor(r, g, b);
    }

    @Override
    public void setGazeDistance(float distance) {
        if (this.brisatoVRView != null)
            this.brisatoVRView.getGaze().setDistance(distance);
    }

    @Override
    public void setGazeSize(int gazeSize) {
        if (this.brisatoVRView != null)
            this.brisatoVRView.getGaze().setSize(gazeSize);
    }

    @Override
    public void setIntKeyValue(int code, int value) {
        if (code == NVR_FADE_ANIM_ENABLE) {
            if (value < 0) {
                resetFadeParams();
            } else {
                int cachePeriodFrames = this.fadePeriodFrames;
                // True when the previous fade was holding black and had already reached its end.
                boolean cacheKeepBlack = (this.keepBlack) && (this.fadeAnimIdx >= this.fadePeriodFrames);
                int fadeType = value > 10000 ? 1 : 0;
                if (value > 20000) {
                    this.keepBlack = true;
                    value -= 10000;
                } else {
                    this.keepBlack = false;
                }
                this.fadePeriodFrames = ((int) ((value > 10000 ? (value - 10000) * 1000L * 1000L : value * 1000L * 1000L) / (1.0E9F / (this.mActivity == null ? 60.0F : BrisatoVR.getRefreshRate(this.mActivity)))));

                this.cacheFadeType = this.fadeType;
                this.fadeType = fadeType;
                // Restarts from the start when the previous fade ended in black, nothing runs,
                // there was no previous request, or the direction is unchanged: type 0 counts down
                // from the period and type 1 up from 0.
                if ((cacheKeepBlack) || (!this.fadeAnimRunning) || (this.cacheFadeType < 0) || (this.cacheFadeType == this.fadeType)) {
                    this.fadeAnimStep = 1.0F;

                    this.fadeAnimIdx = (this.fadeType == 0 ? this.fadePeriodFrames : 0);

                    this.fadeAnimRunning = true;
                } else {
                    // A reversal mid-fade rescales the index to the new period and slows the step
                    // so the rest still takes a full period. For example, 45 of 60 reversed to
                    // type 1 over 30 gives index 22.5 and step 0.25, so 7.5 / 0.25 = 30 frames.
                    this.fadeAnimIdx = (this.fadeAnimIdx * this.fadePeriodFrames / cachePeriodFrames);
                    this.fadeAnimStep = (this.fadeType == 0 ? this.fadeAnimIdx / this.fadePeriodFrames : 1.0F - this.fadeAnimIdx / this.fadePeriodFrames);
                }
            }
        } else if (code == NVR_FADE_ANIM_SELF_CONTROLL) {
            // Value 1 hands the factor to the caller and starts at index 0 so the quad draws; any
            // other value puts the index at 9999, which leaves fade range.
            this.selfControllFadeAnim = (value == 1);
            this.fadeAnimStep = 1.0F;
            this.fadeType = 0;
            this.cacheFadeType = -1;
            this.fadeAnimRunning = true;
            this.fadeAnimIdx = (value == 1 ? 0.0F : 9999.0F);
            this.selfUpdateFadeAnimFactor = 0.0F;
            this.fadePeriodFrames = 60;
            this.keepBlack = false;
        } else if (code == NVR_FADE_ANIM_FADE_FACTOR) {
            // A percentage, so 75 becomes 0.75.
            this.selfUpdateFadeAnimFactor = (value / 100.0F);
        }
    }

    @Override
    public void setLowPowerMode(boolean isLowPower) {
    }

    @Override
    public void setNVRConfig(NVRConfig configObj) {
        Log.d("ccc", "[ Cardboard setNVRConfig ]LOAD VR CONFIG: " + (configObj != null ? configObj.toFullString() : "config is null"));
        if ((this.mCardboardApi != null) && (configObj != null)) {
            setFov(configObj.getLeft_eye_fov_left(), configObj.getLeft_eye_fov_right(), configObj.getLeft_eye_fov_top(), configObj.getLeft_eye_fov_bottom());

            CardboardDeviceParams params = configObj.getCardboardParam(configObj.getChannel());
            if (params != null)
                this.mCardboardApi.updateCardboardDeviceParams(params);
            this.leftEye.setPerspectiveZ(configObj.getScreen_to_lens_distance(), 1000.0F);
            this.rightEye.setPerspectiveZ(configObj.getScreen_to_lens_distance(), 1000.0F);
        }
    }

    @Override
    public void setNVRGLStateListener(NVRGLStateListener glStateListener) {
        this.mGLStateListener = glStateListener;
    }

    @Override
    public void setNVRTrackerListener(NVRTrackerListener listener) {
        this.trackerListener = listener;
    }

    @Override
    public void setOptMode(boolean isOpt) {
        mCardboardApi.setElectronicDisplayStabilizationEnabled(false);
        mCardboardApi.setGyroBiasEstimationEnabled(false);
        mCardboardApi.setLowLatencyModeEnabled(false);
        mCardboardApi.setNeckModelEnabled(false);
        mCardboardApi.setChromaticAberrationCorrectionEnabled(false);
    }

    @Override
    public void setPerformanceLevel(int level) {
    }

    public void setPerspective(float near, float far) {
        if (this.leftEye != null)
            this.leftEye.setPerspectiveZ(near, far);
        if (this.rightEye != null)
            this.rightEye.setPerspectiveZ(near, far);
    }

    @Override
    public void setProjectionNearFar(float near, float far) {
        setPerspective(near, far);
    }

    @Override
    public void setRenderMode(int mode) {
    }

    @Override
    public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {
        if ((this.mCardboardApi == null) || (renderer == null)) {
            return null;
        }
        this.mRenderer = ((NVRStereoRenderer) renderer);
        return this.mCardboardApi.setRenderer(this);
    }

    @Override
    public void setStringKeyValue(int key, String value) {
    }

    @Override
    public void setSurfaceView(GLSurfaceView surfaceView) {
        surfaceView.setEGLContextFactory(new NVRContextFactory());
        surfaceView.setEGLWindowSurfaceFactory(new NVRSurfaceFactory());
    }

    @Override
    public void setSystemVRMode(int mode) {
        if (this.mBrisatoVROSManger != null)
            this.mBrisatoVROSManger.setSystemVRMode(mode);
        else if (this.mContext != null) {
            Intent intent = new Intent("com.brisato.vr.sdk.action.switchvr");
            intent.putExtra("vr_mode", mode != 0);
            this.mContext.sendBroadcast(intent);
        }
    }

    @Override
    public void setTimeWarpEnable(boolean enable) {
    }

    @Override
    public void setTrackingMode(TrackerMode mode) {
        this.trackerMode = mode;
    }

    @Override
    public void setUseVREngine(boolean isUse) {
        this.isUseVREngine = isUse;
        if (this.isUseVREngine)
            setNVRConfig(getCardboardConfig());
    }

    @Override
    public void setVRState(boolean isEntry) {
        if (this.mCardboardApi != null)
            this.mCardboardApi.setVRModeEnabled(isEntry);
    }

    @Override
    public void setVRView(BrisatoVRView view) {
        this.brisatoVRView = view;
    }

    @Override
    public boolean showGaze() {
        this.showSDKGaze = true;
        return true;
    }

    @Override
    public boolean startIntent(Intent intent) {
        if ((this.mContext == null) || (intent == null)) {
            return false;
        }
        return BrisatoVRApi.sendIntent(this.mActivity, intent);
    }

    @Override
    public boolean startIntent(String packageName) {
        boolean result = false;
        if ((this.mActivity != null) && (packageName != null))
            result = BrisatoVRApi.sendIntent(this.mActivity, BrisatoVRApi.getLaunchIntentForPackage(this.mActivity, packageName));
        else
            Log.e("ccc", "startIntent failed , mActivity is null !");
        return result;
    }

    @Override
    public void startVideoMode() {
    }

    @Override
    public void stopTracker() {
        if (this.mCardboardApi != null)
            this.mCardboardApi.onPause();
    }

    @Override
    public void stopVideoMode() {
    }

    @Override
    public void submitFPS(float renderFps, float displayFps) {
        if (this.mBrisatoVROSManger != null) {
            float[] fps = { renderFps, displayFps };
            this.mBrisatoVROSManger.setParametersFloatArray("submit_fps", fps);
            Log.d("ccc", "Cardboard submitFPS :" + renderFps + "," + displayFps);
        }
    }

    @Override
    public void switchSystemVRMode() {
        if (this.mBrisatoVROSManger != null)
            this.mBrisatoVROSManger.setSystemVRMode(1000);
    }

    /**
     * Later sources override earlier ones: the library eye view, then the native tracker when it
     * is the active source, then the external sensor in rotation mode. Returns the shared NVREye
     * for the side, or null for any other eye type.
     */
    public NVREye transEye(Eye eye) {
        float[] eyeView = eye.getEyeView();
        if ((NvrSupport.trackerSource == TRACKER.NVR) && (this.trackerNative != null)) {
            eyeView = this.trackerNative.getEyeView(eye.getType());
        }
        if ((this.nvrSensor != null) && (this.nvrSensor.isRotationMode()))
            eyeView = getEyeViewByExtSensor(eye.getType());
        NVREye nvrEye = null;
        if (eye.getType() == Eye.Type.LEFT) {
            this.leftEye.updateView(eyeView);
            nvrEye = this.leftEye;
        } else if (eye.getType() == Eye.Type.RIGHT) {
            this.rightEye.updateView(eyeView);
            nvrEye = this.rightEye;
        }

        return nvrEye;
    }

    /**
     * Builds the frame's head pose with the same source priority as transEye, saves it as the
     * pre-lock pose, then swaps in the saved or identity matrix while locked. Position is copied
     * from the external sensor only in POSITION mode once one has arrived.
     */
    public HeadInfo transHeadInfo(HeadTransform transform) {
        float[] headView = new float[16];
        transform.getHeadView(headView, 0);
        this.headInfo.updateHeadView(headView);
        if ((NvrSupport.trackerSource == TRACKER.NVR) && (this.trackerNative != null)) {
            HeadInfo nvrHeadInfo = this.trackerNative.getHeadInfo(40000000L);
            this.headInfo.updateHeadView(nvrHeadInfo.getHeadView());
        }
        if ((this.nvrSensor != null) && (this.nvrSensor.isRotationMode())) {
            this.headInfo.updateHeadView(this.mExtSensorHeadView);
        }
        // Copied before the lock override so lock and motion checks see the real pose.
        this.lastHeadMatrix = Arrays.copyOf(this.headInfo.getHeadView(), 16);
        if (this.isLockTracker) {
            if (this.mTrackerLockState == TRACKER_LOCK_STATE.LOCK_CURRENT)
                this.headInfo.updateHeadView(this.savedLockMatrix);
            else
                this.headInfo.updateHeadView(this.unitMatrix);
        }
        if ((this.trackerMode == TrackerMode.POSITION) && (this.mExtSensorPosition != null)) {
            this.headInfo.setPosition(new float[] { this.mExtSensorPosition[0], this.mExtSensorPosition[1], this.mExtSensorPosition[2] });
        }
        return this.headInfo;
    }

    /**
     * Copies the library viewport into one reused object; the caller gets the same instance each
     * time.
     */
    public NVRViewPort transViewPort(Viewport viewport) {
        this.viewPort.x = viewport.x;
        this.viewPort.y = viewport.y;
        this.viewPort.width = viewport.width;
        this.viewPort.height = viewport.height;
        return this.viewPort;
    }

    @Override
    public void unRegisterSensorEventListener(SensorEventListener listener) {
        if (this.trackerNative == null) {
            SensorManager sensorManager = getDefaultSensorManager();
            sensorManager.unregisterListener(listener);
        } else if (this.trackerNative != null) {
            this.trackerNative.unRegisterSensorEventListener(listener);
        } else if (this.nvrSensor != null)
            throw new RuntimeException("not support the function is DLODLO Sensor Mode !");
    }

    @Override
    public void unlockTracker() {
        if (this.isLockTracker) {
            if (this.leftEye != null) {
                this.leftEye.unlock();
            }
            if (this.rightEye != null) {
                this.rightEye.unlock();
            }
            this.isLockTracker = false;
            this.mTrackerLockState = TRACKER_LOCK_STATE.LOCK_NONE;
        }
    }

    /**
     * Handles the actions registered in onResume: a reset resets tracking unless intercepted and
     * always tells the tracker listener whether it was intercepted. A command forwards CMD_KEY and
     * CMD_VALUE, default 0, to parseAdbCMD. The helper action is skipped.
     */
    class NVRActionReceiver extends BroadcastReceiver {
        private NVRActionReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            Log.v("test", "Cardboard REV HEAD RESET BROADCAST , intercept = " + BrisatoVRServiceCardboard.this.interceptTrackerReset);
            if (!"com.brisato.vr.sdk.action.helper".equals(intent.getAction())) {
                if ("com.brisato.vr.sdk.action.reset".equals(intent.getAction())) {
                    if (!BrisatoVRServiceCardboard.this.interceptTrackerReset)
                        BrisatoVRServiceCardboard.this.resetHeadTracker();
                    if (BrisatoVRServiceCardboard.this.trackerListener != null)
                        BrisatoVRServiceCardboard.this.trackerListener.onResetTrigger(BrisatoVRServiceCardboard.this.interceptTrackerReset);
                } else if ("com.brisato.adb.cmd".equals(intent.getAction())) {
                    String cmd = intent.getStringExtra("CMD_KEY");
                    int value = intent.getIntExtra("CMD_VALUE", 0);
                    BrisatoVRApi.parseAdbCMD(BrisatoVRServiceCardboard.this, cmd, value);
                }
            }
        }
    }

    /**
     * Creates a GLES 2 context; clientVersion is fixed at 2, so the attribute list is always
     * passed. The GL state listener hears of creation after the context exists and of destruction
     * before it is destroyed.
     */
    final class NVRContextFactory implements GLSurfaceView.EGLContextFactory {
        private int EGL_CONTEXT_CLIENT_VERSION = 12440;
        private int clientVersion = 2;

        private NVRContextFactory() {
        }

        public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] attrib_list = { this.EGL_CONTEXT_CLIENT_VERSION, this.clientVersion, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, this.clientVersion != 0 ? attrib_list : null);
            if (BrisatoVRServiceCardboard.this.mGLStateListener != null) {
                BrisatoVRServiceCardboard.this.mGLStateListener.onContextCreate();
            }
            return context;
        }

        public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext ctx) {
            if (BrisatoVRServiceCardboard.this.mGLStateListener != null) {
                BrisatoVRServiceCardboard.this.mGLStateListener.onContextDestory();
            }
            // A failed destroy is only logged.
            if (!egl.eglDestroyContext(display, ctx))
                Log.e("NVRDefaultContextFactory", "display:" + display + " context: " + ctx);
        }
    }

    /**
     * Creates window surfaces with default attributes and reports create and destroy to the GL
     * state listener.
     */
    final class NVRSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
        private NVRSurfaceFactory() {
        }

        public final EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            EGLSurface result = null;
            try {
                // An IllegalArgumentException is logged and leaves the result null; the listener
                // is still told a surface was created.
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                Log.e(getClass().getSimpleName(), "eglCreateWindowSurface", e);
            }
            if (BrisatoVRServiceCardboard.this.mGLStateListener != null) {
                BrisatoVRServiceCardboard.this.mGLStateListener.onSurfaceCreate();
            }
            return result;
        }

        public final void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            // The listener is told before the surface is destroyed, so it can still release
            // resources tied to it.
            if (BrisatoVRServiceCardboard.this.mGLStateListener != null) {
                BrisatoVRServiceCardboard.this.mGLStateListener.onSurfaceDestory();
            }
            egl.eglDestroySurface(display, surface);
        }
    }
}
