/*
 * Wraps a native VR rendering service behind the BrisatoVRClient and BrisatoVRService interfaces,
 * and under the right conditions also acts as the EGL context and window-surface factory of a
 * GLSurfaceView. A constructor runs init, which loads a native library, creates the native handle
 * kept in mNativeService, derives rendering mode flags from platform data and then verifies the
 * app token. setSurfaceView and setActivity later pass the view and activity to native code. Most
 * public calls become a get or set of an integer, string or float-array parameter on that handle,
 * and most native-backed calls first check that the handle is non-zero. Configuration comes from
 * the "nibiruvr" system manager when it exists, otherwise from a BrisatoVRManager whose
 * asynchronous result is awaited on mConfigLock. destory zeroes the handle until onAttachWindow
 * runs init again.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.Application;
import android.app.INibiruVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.brisato.lib.vr.engine.VsyncCallback;
import com.brisato.lib.vr.engine.VsyncListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.sensor.NVRSensorListener;
import com.brisato.lib.vr.sensor.SensorBase;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class BrisatoVRServiceGL implements GLSurfaceView.EGLContextFactory,
        GLSurfaceView.EGLWindowSurfaceFactory, BrisatoVRClient, BrisatoVRService {
    /**
     * Number of eyes; both eye arrays built in initEye have this length.
     */
    static final int       EYE_NUM    = 2;
    /**
     * State values sent under NVR_STATE_CHANGED by onResume, onPause, onDetachWindow and
     * onAttachWindow.
     */
    private static final int       NVR_STATE_ATTACH = 3;
    private static final int       NVR_STATE_DETACH = 2;
    private static final int       NVR_STATE_PAUSE  = 1;
    private static final int       NVR_STATE_RESUME = 0;
    static final int       PARAM_DEBUG = 1;
    static final int       PARAM_DISTORT = 2;
    static final int       PARAM_LOG   = 0;
    /**
     * RENDER_LR and RENDER_RL are the two values of mRenderOrder; getRenderEyes swaps the eyes for
     * RENDER_RL.
     */
    static final int                RENDER_LR     = 0;
    /**
     * Render-mode values written under NVR_RENDER_MODE. stopVideoMode writes CONTINUOUS,
     * startVideoMode writes DEMAND, and isVideoMode tests for DEMAND.
     */
    private static final int                RENDER_MODE_CONTINUOUS = 1;
    private static final int       RENDER_MODE_DEMAND     = 0;
    static final int       RENDER_RL     = 1;
    /**
     * System parameter keys for the engine config float array; the _full key is used whenever
     * distortion data is asked for.
     */
    static String        SYSTEM_PARAMETER_KEY_ENGINE_CFG       = "get_engine_config";
    static String        SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";
    /**
     * init sets this to true and setUseVREngine can change it; isLoadEngineConfig reports a usable
     * engine config only while it is true.
     */
    private boolean isUseVREngine;
    private NVRTrackerListener   trackerListener;
    /**
     * Listeners that receive sensor events relayed on the main handler;
     * registerSensorEventListener refuses duplicates.
     */
    private ArrayList<SensorEventListener>     sensorEventListeners       = new ArrayList<>();
    /**
     * Latest head-view matrix from the external sensor. init makes it a 4x4 identity, and the
     * sensor listener replaces it with the reported array itself, not a copy.
     */
    private float[]                            mExtSensorHeadView;
    /**
     * Latest head position from the external sensor; null until the sensor reports one, and
     * preDraw copies it only when non-null.
     */
    private float[]                            mExtSensorPosition;
    Context                        mContext;
    /**
     * Main-thread handler. It can still be null just after initHandle, because with an activity it
     * is created later on the UI thread.
     */
    Handler                        mHandler;
    HandlerThread vsyncThread;
    Handler mVsyncHandler;
    VsyncCallback                    mVSync;
    Activity                       mActivity;
    /**
     * Holds three worker threads used by sendEventForThread for thread 2; destory shuts it down
     * and sets it to null.
     */
    ExecutorService                fixedThreadPool;
    /**
     * When true, a reset broadcast leaves the tracker alone, but the tracker listener is still
     * told about it.
     */
    boolean interceptTrackerReset = false;
    /* native control module */
    long                           mNativeService;
    /**
     * Engine type from the constructor. init lowers it to BrisatoVR.ENGINE_NONE when the system
     * manager disables DTR for this package and the type is below 2.
     */
    int                            mEngineType;
    /**
     * Either RENDER_LR or RENDER_RL, chosen in init from Platform.isLRRefresh.
     */
    int                            mRenderOrder;
    /**
     * Config supplied by setNVRConfig. getNVRConfig uses it as a fallback, and getNVRConfigFull
     * reads it when there is no system manager.
     */
    private NVRConfig manualConfig;
    /**
     * mEyeApp is the array getRenderEyes returns, reordered on each call. mEyeInternal keeps eye 0
     * and eye 1 in fixed order and receives the rotation and projection updates.
     */
    NVREye[]                       mEyeApp;
    NVREye[]                       mEyeInternal;
    /**
     * Created only when the system VR manager is absent; its config result comes back through
     * onVRConfigLoaded.
     */
    BrisatoVRManager                mVRManager;
    INibiruVRManager               mBrisatoVROSManger;
    /**
     * Monitor that getNVRConfig and getNVRConfigFullStr wait on for at most 500 ms, and that
     * onVRConfigLoaded notifies.
     */
    final Object                   mConfigLock;
    NVRGLStateListener             mGLStateListener;
    /* gl control module */
    GLSurfaceView mView;
    /**
     * Built in init from native platform info; supplies the DTR support checks, the render order
     * and the OS service code tests.
     */
    Platform                       mPlatform;
    private boolean mFPS;
    NVRActionReceiver      mReceiver;
    NVRConfig                      mConfig;
    HeadInfo                       mHeadInfo;
    /**
     * init allocates it with 128 slots.
     */
    int[]                          mParam;
    /**
     * True when the fallback "nvr_local" library was loaded instead of the engine library. In that
     * case gaze and DTR are reported unsupported and DFT mode is forced.
     */
    boolean                        isLocalSupport;
    boolean                        isSupportGaze;
    /**
     * Set in init. It is false only when the engine type is not ENGINE_NONE, the main library
     * loaded, and the platform supports DTR for that engine type.
     */
    boolean                        isDFTMode;
    boolean                        isEnableDTR;
    /**
     * Three states: -1 until setEnableFPS runs, then 1 or 0. When init runs again after destory,
     * it re-applies a stored 0 or 1.
     */
    int                            isEnableFPS;
    /**
     * Last landscape surface size, starting at 1920 by 1080. Only sizes whose width exceeds their
     * height are stored.
     */
    int mWidth;
    int mHeight;
    /**
     * Integer part of the system service version string, or -1 when it is missing or could not be
     * parsed.
     */
    int mOSServiceVersion;
    /**
     * Near value last chosen by changeFov. -1 means none yet, so changeFov starts from the
     * configured near value.
     */
    private float            curNearValue;
    /**
     * Sensor source from BrisatoVR.getBrisatoSensor. startSensor starts it, stopSensor stops it,
     * and the reset broadcast resets it.
     */
    SensorBase                     nvrSensor;
    NVRHelperCallback              mHelperCallback;

    /**
     * mActivity is assigned before init, so init's category check and SDK key read apply to that
     * activity. setActivity then runs with the same activity: it repeats the check and token
     * verification, and passes the activity to native code now that init has read the SDK version.
     */
    public BrisatoVRServiceGL(Context ctx,Activity activity,int type){
    	fixedThreadPool=Executors.newFixedThreadPool(3);
        mContext=null;
        mHandler=null;
        mNativeService=0;
        mVRManager=null;
        mBrisatoVROSManger=null;
        mVSync=null;
        mConfigLock=new Object();
        mGLStateListener=null;
        isEnableDTR=true;
        isEnableFPS=-1;
        mWidth=1920;
        mHeight=1080;
        mOSServiceVersion=-1;
        curNearValue=-1;
        mView = null;
        mActivity = activity;
        mEngineType=type;
        init(ctx);
        if(activity!=null){
        	setActivity(activity);
        }
    }

    /**
     * Builds the service around an existing GLSurfaceView. mActivity is null while init runs, so
     * init's category check passes, and init adopts the view's context as the activity only if it
     * is one. The real activity is checked later in setActivity. init runs before setSurfaceView,
     * so initNativeApi receives a null view and native code gets the view afterwards through
     * setView. A null view is logged and leaves the object with no context and no native handle.
     */
    public BrisatoVRServiceGL(android.opengl.GLSurfaceView view,Activity activity,int type){
    	fixedThreadPool=Executors.newFixedThreadPool(3);
        mContext=null;
        mHandler=null;
        mNativeService=0;
        mVRManager=null;
        mBrisatoVROSManger=null;
        mVSync=null;
        mConfigLock=new Object();
        mGLStateListener=null;
        isEnableDTR=true;
        isEnableFPS=-1;
        mWidth=1920;
        mHeight=1080;
        mOSServiceVersion=-1;
        curNearValue=-1;
        mView = null;
        mActivity = null;
        if (view == null) {
            Log.e(Logger.logTag,"gl surface view is null?");
            return;
        }

        mEngineType=type;
        init(view.getContext());
        if (view != null) {
            setSurfaceView(view);
        }

        if (activity != null) {
            setActivity(activity);
        }

    }

    /**
     * Same as the Context and Activity constructor with no activity, so the category check in init
     * passes; init still adopts ctx as the activity when it is one.
     */
    public BrisatoVRServiceGL(Context ctx,int type){
    	this(ctx,null,type);
    }
    
    /**
     * Application-wide lifecycle callback that init registers for ENGINE_UNITY and destory
     * removes.
     */
    private Application.ActivityLifecycleCallbacks mWindowCallBack;

    /**
     * Registers at most once and only when there is an activity. The callback is registered on the
     * Application, so a pause of any activity in the app, not only mActivity, calls leaveVRMode.
     */
    private void addWindowCallBack() {
        if (mActivity != null && mWindowCallBack == null) {
            Application application = mActivity.getApplication();
            mWindowCallBack = new Application.ActivityLifecycleCallbacks() {
                @Override
                public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public final void onActivityDestroyed(Activity activity) {
                }

                @Override
                public final void onActivityPaused(Activity activity) {
                    Log.d("ccc","onActivityPaused");
                    leaveVRMode();
                }

                @Override
                public final void onActivityResumed(Activity activity) {

                }

                @Override
                public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public final void onActivityStarted(Activity activity) {
                }

                @Override
                public final void onActivityStopped(Activity activity) {
                }
            };
            application.registerActivityLifecycleCallbacks(mWindowCallBack);
        }
    }

    private native void createDTRContextSurface(long handle, Surface surface);

    private native void createNVRContext(long handler, long display, Surface surface);

    private native void createNVRSurface(long handler, long display, Surface surface);

    private native void createTokenData(long handle);

    /**
     * Creates native token data only outside the system VR OS and before NvrSupport marks the
     * check done, and only when a handle exists and isBrisatoApp is true. startIntent calls this
     * after a successful launch.
     */
    private void createVerifyToken() {
        if (!NvrSupport.nvrChecked && !NVRUtils.isBrisatoOS()) {
            if (mNativeService != 0 && isBrisatoApp(mNativeService)) {
                createTokenData(mNativeService);
            } else {
                android.util.Log.i("ccc","not need createVerifyToken !");
            }
        }
    }

    private native void destoryDTRContextSurface(long handle);

    private native void destoryNVRContext(long handler);

    private native void destoryNVRSurface(long handler);

    private native void destoryNativeApi(long handler);

    private native int enterNVRMode(long handler);

    private void enterVRMode() {
        if (mNativeService != 0) {
            enterNVRMode(mNativeService);
        }
    }

    private native float[] getEyeView(long handler, int eye);

    private synchronized native float[] getHeadInfo(long handler);

    private native int getInputKey(long handler, int key);

    /**
     * Reads an integer parameter, with three special cases. NVR_PROJECTION_NEAR is computed from
     * config index 13 in thousandths and scaled by 0.93 in DTR mode: a near of 0.05 becomes
     * 0.0465, then (int) 46.5 = 46, or 50 outside DTR. Without a native handle every other key
     * gives 0, except NVR_FADE_ANIM_ENABLE, which gives -1.
     */
    private int getNVRParamI(int key) {
        int result = 0;

        if (key == NVR_PROJECTION_NEAR) {
            // Relies on the config array having at least 14 entries.
            float[] nvrConfig = getNVRConfig();
            float near = nvrConfig[13];
            if (isDTRMode()) {
                near *= 0.93F;
            }
            result = (int) (1000.0F * near);
        } else if (mNativeService != 0) {
            result = getNVRParamI(mNativeService, key);
        } else if (key == NVR_FADE_ANIM_ENABLE) {
            result = -1;
        }

        return result;
    }

    private native int getNVRParamI(long handler, int key);

    private native long[] getPlatformInfo(long handler);

    private native float[] getProjection(long handler, int eye);

    private native void handleNVREventNative(long handler, int key);

    /**
     * Full setup. It validates the category and the context, loads a native library, creates the
     * native handle and derives the mode flags. A failed check throws IllegalArgumentException,
     * and if neither library loads the process ends. onAttachWindow runs it again after destory
     * has zeroed the handle.
     */
    private void init(Context ctx) {
        this.mExtSensorHeadView = new float[16];
        // Identity, so getHeadInfoFromExtSensor returns a neutral view before the external sensor
        // reports.
        Matrix.setIdentityM(this.mExtSensorHeadView, 0);
        this.logStateMachine("=== init Context===");
        this.isUseVREngine = true;
        // isValidCategory is true for a null activity, so this check only has an effect when
        // mActivity was set before init.
        if (!this.isValidCategory(this.mActivity)) {
            throw new IllegalArgumentException("\nNVR CATEGORY CHECK FAILED:  "
                    + "com.brisato.intent.category.NVR"
                    + " is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
        } else if (ctx == null) {
            throw new IllegalArgumentException("\nNVR CONTEXT CHECK FAILED: why context is null?\n");
        } else {
            // Reads the SDK key from mActivity, or from ctx when only ctx is an Activity.
            if (this.mActivity != null || ctx instanceof Activity) {
                NvrSupport.readSdkKey(this.mActivity == null ? (Activity) ctx : this.mActivity);
            }

            if (this.mActivity == null && ctx instanceof Activity) {
                this.mActivity = (Activity) ctx;
            }

            this.mContext = ctx;
            // Must come after mContext is set, because without an activity the handler is built on
            // mContext's main looper.
            this.initHandle();
            // Covers a second init after destory has shut down and cleared the pool.
            if (this.fixedThreadPool == null) {
                this.fixedThreadPool = Executors.newFixedThreadPool(3);
            }
            // The system manager is optional; when it is null, the fallback BrisatoVRManager is
            // created further down.
            this.mBrisatoVROSManger = (INibiruVRManager) this.mContext.getSystemService("nibiruvr");
            if (this.mBrisatoVROSManger != null) {
                // Engine types below 2 fall back to ENGINE_NONE when the manager disables DTR for
                // this package, which later forces DFT mode.
                if (!this.mBrisatoVROSManger.isEnableDTR(this.mContext.getPackageName()) && mEngineType < 2) {
                    mEngineType = BrisatoVR.ENGINE_NONE;
                }

                try {
                    // Truncates the version: "2.7" becomes 2. A failed parse keeps -1 and is only
                    // logged.
                    String version = this.mBrisatoVROSManger.getServiceVersion();
                    this.mOSServiceVersion = (int) Float.parseFloat(version);
                } catch (Exception e) {
                    Log.e("ccc",e.getLocalizedMessage());
                }
            }

            String engineName = BrisatoVRApi.getNVRLib(this.mContext,false);

            // Tries the library named by BrisatoVRApi.getNVRLib first. On any Throwable it falls
            // back to "nvr_local" and sets isLocalSupport, and if that also fails the process
            // exits with -1.
            try {
                System.loadLibrary(engineName);
                this.isLocalSupport = false;
            } catch (Throwable e) {
                Log.e(Logger.logTag, "can not link core lib"+e.getLocalizedMessage());

                try {
                    System.loadLibrary("nvr_local");
                    this.isLocalSupport = true;
                } catch (Throwable e2) {
                    Log.e(Logger.logTag, "can not link local lib");
                    System.exit(-1);
                }
            }

            if (this.mBrisatoVROSManger != null) {
                this.mBrisatoVROSManger.reportApplicationInVR(this.mContext.getPackageName(), true);
            }

            this.mParam = new int[128];//int array
            this.mHeadInfo = new HeadInfo();
            // Without the system manager, config comes from BrisatoVRManager, which starts here
            // and delivers its result through onVRConfigLoaded.
            if (this.mBrisatoVROSManger == null) {
                this.mVRManager = new BrisatoVRManager();
                this.mVRManager.onStart(this.mContext, this);
            }

            // mView is still null here when called from either constructor, because setSurfaceView
            // runs after init; the view reaches native code later through setView.
            this.mNativeService = this.initNativeApi(this.mView, this.mActivity, this.mEngineType);
            this.nvrSensor = BrisatoVR.getBrisatoSensor(ctx);
            this.nvrSensor.setService(this);
            // Must follow initNativeApi, because setNVRParamI only reaches native code with a
            // non-zero handle. Writes 1 when the sensor config is not ANDROID, else 0.
            this.setIntKeyValue(NVR_EXT_SENSOR, this.nvrSensor.getConfig() != BrisatoVR.SensorType.ANDROID ? 1 : 0);
            // Stored in a static field. setActivity and setSurfaceView compare it against 206, so
            // they only pass the activity and view to native code after this line has run.
            BrisatoVRApi.NVR_SDK_VERSION = this.getNVRParamI(NVR_GET_SDK_VERSION);
            this.mPlatform = new Platform(this.getPlatformInfo(this.mNativeService));
            // With the system manager, initEye builds the config through getNVRConfig, which
            // returns an empty array unless mPlatform is set, as it is on the line above.
            this.initEye();
            if (this.mBrisatoVROSManger != null) {
                this.mBrisatoVROSManger.setPlatformId(this.mPlatform.getPlatform());
                this.mPlatform.setOSServiceVersion(this.mOSServiceVersion);
            }

            String performanceLevel;
            if (this.mBrisatoVROSManger != null) {
                // A missing value is logged and the platform keeps its own level; a non-numeric
                // value throws NumberFormatException out of init.
                performanceLevel = this.mBrisatoVROSManger.getParameters("nvr.performance.level");
                if (performanceLevel == null) {
                    Log.e("ccc","can not read performanceLevel parameter from system !!!");
                } else {
                    this.mPlatform.performanceLevel = Integer.parseInt(performanceLevel);
                }
            }

            // Only for platform id 8, the process id is sent under "bind_thread_to_bigcore". Any
            // exception, including one from a missing manager, is logged and ignored.
            if (this.mPlatform.getPlatform() == 8) {
                try {
                    this.mBrisatoVROSManger.setParameters("bind_thread_to_bigcore", String.valueOf(android.os.Process.myPid()));
                } catch (Exception e) {
                    Log.e("ccc","setParameters failed ! key is <bind_thread_to_bigcore> : " + e.getLocalizedMessage());
                }
            }

            this.mPlatform.printPlatformInfo(this.mContext);
            // Gaze needs both native support and the main library.
            if (this.getNVRParamI(NVR_GAZE_SUPPORT) == 1 && !this.isLocalSupport) {
                this.isSupportGaze = true;
            } else {
                this.isSupportGaze = false;
            }

                // DFT mode starts true for ENGINE_NONE or the local library. The three checks
                // below force it on when the platform lacks DTR support for the engine type:
                // ENGINE_SDK on a platform where isSupportSDKDTR is false ends with isDFTMode
                // true, even with the main library.
                if (this.mEngineType != BrisatoVR.ENGINE_NONE && !this.isLocalSupport) {
                this.isDFTMode = false;
            } else {
                this.isDFTMode = true;
            }

            if (this.mEngineType == BrisatoVR.ENGINE_UNITY && !this.mPlatform.isSupportUnityDTR()) {
                this.isDFTMode = true;
            }

            if (this.mEngineType == BrisatoVR.ENGINE_UNREAL && !this.mPlatform.isSupportUnrealDTR()) {
                this.isDFTMode = true;
            }

            if ((this.mEngineType == BrisatoVR.ENGINE_SDK || this.mEngineType == BrisatoVR.ENGINE_NDK) && !this.mPlatform.isSupportSDKDTR()) {
                this.isDFTMode = true;
            }

            // Re-applies only a value set before a second init; on the first init isEnableFPS is
            // -1 and nothing is sent.
            if (this.isEnableFPS >= 0) {
                this.setEnableFPS(this.isEnableFPS == 1);
            }

            if (this.mPlatform.isLRRefresh()) {
                this.mRenderOrder = RENDER_LR;
            } else {
                this.mRenderOrder = RENDER_RL;
            }

            if (this.mEngineType == BrisatoVR.ENGINE_UNITY) {
                this.addWindowCallBack();
            }

            this.setImmersiveSticky();
            this.logStateMachine("=== init vr service ===");
            // Direct render is enabled only in DFT mode, and only when isSupportDirectRender
            // agrees.
            if (this.isDFTMode && this.isSupportDirectRender()) {
                Log.d(Logger.logTag, "ENABLE DIRECT RENDER");
                this.setEnableDirectRender(true);
            } else if (this.isDFTMode) {
                Log.d(Logger.logTag, "NO SUPPORT DIRECT RENDER");
            }

            // Throws RuntimeException when the token checks fail, which aborts init.
            this.verifyAppToken();
        }
    }

    /**
     * Creates the main-thread handler once. With an activity, creation is posted to the UI thread,
     * so mHandler can still be null when this returns, and callers that check it straight away
     * skip their post. Without an activity it is built synchronously on the context's main looper.
     */
    private void initHandle() {
        if (this.mHandler == null) {
            if (this.mActivity != null) {
                this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mHandler == null) {
                            mHandler = new Handler();
                        }
                    }
                });
            } else {
                this.mHandler = new Handler(this.mContext.getMainLooper());
            }
        }

    }

    private native long initNativeApi(GLSurfaceView view, Activity activity, int engineType);

    private native long initNativeApi2(GLSurfaceView view, int engineType);

    private native int isDTRSupport(long handler);

    private native boolean isLauncherApp(String packageName);

    /**
     * Reports whether the system engine config should be used. That needs a system manager, a
     * non-empty array under the requested key, and isUseVREngine. An array whose last four values
     * are all 0.0 counts as not loaded: [1, 2, 0, 0, 0, 0] gives false, while [0, 0, 0] passes
     * because it has fewer than four entries.
     */
    private boolean isLoadEngineConfig(boolean include_distort) {
        boolean result = true;
        if (this.mBrisatoVROSManger != null) {
            float[] raw = this.mBrisatoVROSManger.getParametersFloatArray(include_distort ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
            result = false;
            if (raw != null && raw.length != 0 && !(raw.length >= 4 && raw[raw.length - 1] == 0.0F && raw[raw.length - 2] == 0.0F && raw[raw.length - 3] == 0.0F && raw[raw.length - 4] == 0.0F)) {
                result = this.isUseVREngine();
            }
        } else {
            result = false;
        }

        return result;
    }

    private native boolean isBrisatoApp(long handler);

    /**
     * True for a null activity, for an activity whose class has one exact fully qualified name, or
     * when NvrSupport finds the component in the activity.
     */
    private boolean isValidCategory(Activity activity) {
        return
                activity == null || activity != null && activity.getClass().getName().equals("com.epicgames.ue4.GameActivity")
                        || activity == null
                        || NvrSupport.hasNvrComponent(activity);
    }

    private native void leaveNVRMode(long handler);

    private native void lockTracker(long handler);

    /**
     * Prefixes the line with the context's class name; the prefix is empty before mContext is set.
     */
    private void logStateMachine(String log) {
        String className = "";
        if (this.mContext != null) {
            className = this.mContext.getClass().getName();
        }

        Log.v(Logger.logTag, "[" + className + "] " + log);
    }

    final native void notifyVSync(long handler, long timestamp);

    /**
     * Relays accuracy changes to the registered listeners on the main thread. It does nothing with
     * no listeners, and drops the change while the handler is not yet created. The loop holds the
     * list's monitor.
     */
    private void notityAccuracyChanged(Sensor sensor, int accuracy) {
        if (this.sensorEventListeners.size() != 0) {
            if (this.mHandler == null) {
                this.initHandle();
            }

            if (this.mHandler != null) {
                this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sensorEventListeners) {
                            Iterator<SensorEventListener> iterator = sensorEventListeners.iterator();

                            while (iterator.hasNext()) {
                                SensorEventListener listener = iterator.next();
                                listener.onAccuracyChanged(sensor, accuracy);
                            }

                        }
                    }
                });
            }
        }

    }

    /**
     * Posts each event as its own runnable on the main thread, then hands it to every listener in
     * registration order while holding the list's monitor. Events are dropped while the handler
     * does not exist yet.
     */
    private void notitySensorChanged(SensorEvent event) {
        if (this.sensorEventListeners.size() != 0) {
            if (this.mHandler == null) {
                this.initHandle();
            }

            if (this.mHandler != null) {
                this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sensorEventListeners) {
                            Iterator<SensorEventListener> iterator = sensorEventListeners.iterator();

                            while (iterator.hasNext()) {
                                SensorEventListener listener = iterator.next();
                                listener.onSensorChanged(event);
                            }

                        }
                    }
                });
            }
        }

    }

    private native void onDTREnd(long handler);

    private native void onDTRReady(long handler);

    private native void onRevSensorData(long handler, int sensorType, long timestamp, int accuracy, float[] values);

    private native void postDraw(long handler);

    private native void postDrawEye(long handler, int eye);

    private synchronized native float[] preDraw(long handler);

    private native int preDrawEye(long handler, int eye);

    private native void requestRender(long handler);

    private native void resetTracker(long handler);

    private native void setActivity(long handler, Activity activity);

    /**
     * Drops the write silently when there is no native handle; setNVRParamI logs the same case.
     */
    private void setNVRParamFloatArray(int key, float[] value) {
        if (this.mNativeService != 0) {
            this.setNVRParamFloatArray(this.mNativeService, key, value);
        }

    }

    private native void setNVRParamFloatArray(long handler, int key, float[] value);

    private void setNVRParamI(int key, int value) {
        if (this.mNativeService != 0) {
            this.setNVRParamI(this.mNativeService, key, value);
        } else {
           Log.e("ccc",">>>>>setNVRParamI failed because NativeLib not init ," + key + "," + value);
        }
    }

    private native void setNVRParamI(long handler, int key, int value);

    private native void setNVRParamS(long handler, int key, String value);

    private native void setView(long handler, GLSurfaceView view);

    private native void unlockTracker(long handler);

    private native boolean verifyTokenData(long handler, String packageName);

    /**
     * Changes the field of view by fov degrees by moving the near plane, with half of conf[0]
     * minus conf[9] as the frustum half-extent. With conf[9]=0.06, conf[0]=0.12 and near 0.03, the
     * half-extent is 0.03 and the current angle is atan(1) = 45 degrees. fov 5 gives 50 degrees
     * and a new near of 0.03/tan(50) = 0.0252. curNearValue keeps it, so a second call with 5
     * starts from 50 and reaches 55. Native code also gets fov*100, here 500.
     */
    @Override
	public void changeFov(float fov) {
        float[] conf = this.getNVRConfig();
        float n = this.curNearValue == -1.0F ? conf[13] : this.curNearValue;
        float baseLeft = conf[9];
        float baseRight = conf[0];
        float baseTop = conf[1];
        float baseBottom = -(baseRight - baseLeft) / 2.0F;
        float leftDegree = (float) (Math.atan(Math.abs(baseBottom / n)) * 180.0D / Math.PI);
        float rightDegree = (float) (Math.atan(Math.abs(baseLeft / 2.0F / n)) * 180.0D / Math.PI);
        float topDegree = (float) (Math.atan(Math.abs(baseTop / 2.0F / n)) * 180.0D / Math.PI);
        float bottomDegree = (float) (Math.atan(Math.abs(baseTop / 2.0F / n)) * 180.0D / Math.PI);
        float newFov = leftDegree + fov;
        Log.d("ccc", "fov now :" + newFov + "," + (rightDegree + fov) + "," + (bottomDegree + fov) + "," + (topDegree + fov) + ",near=" + n);
        this.curNearValue = (float) (Math.abs(baseBottom) / Math.tan(Math.toRadians(newFov)));
        // The far plane is fixed at 1000.
        this.setProjectionNearFar(this.curNearValue, 1000.0F);
        this.setIntKeyValue(NVR_CHANGE_FOV, (int) (100.0F * (fov)));
    }

    /**
     * EGL context factory callback, in use only when setSurfaceView installed this object. Native
     * code receives the raw display handle and the view's surface. The context returned is
     * whatever is current on the GL thread afterwards; EGL_NO_CONTEXT is logged but still
     * returned. The listener is told before the current context is read.
     */
    @Override
	public EGLContext createContext(EGL10 egl, EGLDisplay egldisplay, EGLConfig eglconfig) {
        if (this.mNativeService != 0) {
            this.logStateMachine("=== create context ===");
            this.createNVRContext(this.mNativeService, this.getEGLDisplay(egldisplay), this.mView.getHolder().getSurface());
        }else{
            this.logStateMachine("native service has already 0");
        }

        if (this.mGLStateListener != null) {
            this.mGLStateListener.onContextCreate();
        }

        EGLContext context = egl.eglGetCurrentContext();
        if(context==EGL10.EGL_NO_CONTEXT){
            Log.e("ccc",""+(context==null)+" ------createContext failed , Please Check it !------ ");
        }
        return context;
    }

    /**
     * Window-surface factory callback. It ignores the native window argument and gives native code
     * the view's own surface, then returns the draw surface that is current afterwards. Without a
     * view it returns null.
     */
    @Override
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay egldisplay, EGLConfig eglconfig, Object obj) {
        if (this.mView == null) {
            return null;
        }else{

        if (this.mNativeService != 0) {
            this.logStateMachine("=== create surface ===");
            this.createNVRSurface(this.mNativeService, this.getEGLDisplay(egldisplay), this.getSurface());
        }

        if (this.mGLStateListener != null) {
            this.mGLStateListener.onSurfaceCreate();
        }

        EGLSurface surface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        if(surface==null||surface == EGL10.EGL_NO_SURFACE){
            Log.e("ccc",""+(surface==null)+" ------createWindowSurface failed , Please Check it !------ ");
        }
        return surface;
        }
    }

    /**
     * Releases the native handle and zeroes it, so guarded calls become no-ops. It also clears the
     * sensor listeners, stops the thread pool at once and removes the lifecycle callback. Running
     * init again, as onAttachWindow does, recreates the handle and pool.
     */
    @Override
	public void destory() {
        if (this.mNativeService != 0) {
            this.destoryNativeApi(this.mNativeService);
            this.mNativeService = 0;
        }

        this.sensorEventListeners.clear();
        if (this.fixedThreadPool != null && !this.fixedThreadPool.isShutdown()) {
            this.fixedThreadPool.shutdownNow();
            this.fixedThreadPool = null;
        }
        if (this.mWindowCallBack != null) {
            this.mActivity.getApplication().unregisterActivityLifecycleCallbacks(this.mWindowCallBack);
            this.mWindowCallBack = null;
        }

    }

    /**
     * The listener hears about the destruction before native code tears the context down.
     */
    @Override
	public void destroyContext(EGL10 egl, EGLDisplay egldisplay, EGLContext eglcontext) {
        if (this.mGLStateListener != null) {
            this.mGLStateListener.onContextDestory();
        }

        if (this.mNativeService != 0) {
            this.logStateMachine("== destory context ==");
            this.destoryNVRContext(this.mNativeService);
        } else {
            this.logStateMachine("== destory context SERVICE IS NULL==");
        }

    }

    /**
     * The listener hears about the destruction before native code tears the surface down.
     */
    @Override
	public void destroySurface(EGL10 egl, EGLDisplay egldisplay, EGLSurface eglSurface) {
        if (this.mGLStateListener != null) {
            this.mGLStateListener.onSurfaceDestory();
        }

        if (this.mNativeService != 0) {
            this.logStateMachine("=== destory surface ===");
            this.destoryNVRSurface(this.mNativeService);
        } else {
            this.logStateMachine("=== destory surface SERVICE IS NULL ===");
        }

    }

    @Override
	public void doSaveSensorStatus() {
        this.setNVRParamI(NVR_DO_UPDATE_SENSOR_STATUS, 1);
    }

    @Override
	public void enableFPS(boolean flag) {
        this.setEnableFPS(flag);
    }

    /**
     * Runs on the GL thread through queueEvent. The handle is checked when the runnable executes,
     * because destory may zero it after queueing. Nothing happens without a view.
     */
    public void endDTR() {
        if (this.mView != null) {
            this.mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mNativeService != 0) {
                        onDTREnd(mNativeService);
                    }

                }
            });
        }
    }

    @Override
	public void forceFBOLow(boolean flag) {
        this.setNVRParamI(NVR_FORCE_FRAME_TIME_LOW, flag ? 1 : 0 );
    }

    @Override
	public int getAPILevel() {
        return 2;
    }

    @Override
	public Activity getActivity() {
        return this.mActivity;
    }

    @Override
	public String getChannel() {
        return this.mBrisatoVROSManger != null ? this.mBrisatoVROSManger.getChannelCode() :
                this.mVRManager != null ? this.mVRManager.getChannel() : "";
    }

    @Override
	public String getClientPackageName() {
        return this.mContext == null ? "" : this.mContext.getPackageName();
    }

    @Override
	public Context getContext() {
        return this.mContext;
    }

    @Override
	public int getDTRLevel() {
        return this.getNVRParamI(NVR_DTR_LEVEL);
    }

    /**
     * Reads the private long field mEGLDisplay of the EGLDisplay implementation by reflection, to
     * get the raw handle for native calls. Any lookup or access failure is logged and gives 0.
     */
    long getEGLDisplay(EGLDisplay egldisplay) {
        Class displayClass = egldisplay.getClass();

        try {
            Field field = displayClass.getDeclaredField("mEGLDisplay");
            field.setAccessible(true);
            return field.getLong(egldisplay);
        } catch (NoSuchFieldException e) {
            Log.e("ccc","getEGLDisplay 0 failed !! " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.e("ccc","getEGLDisplay 1 failed !! " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            Log.e("ccc","getEGLDisplay 2 failed !! " + e.getLocalizedMessage());
        }

        return 0L;
    }

    public int getEngineType() {
        return this.mEngineType;
    }

    /**
     * 1 when NvrSupport reports the state for this context, else 0.
     */
    int getEnv() {
        return NvrSupport.getNVRState(this.mContext) ? 1 : 0;
    }

    public String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public int getFrameLevel() {
        return this.mNativeService != 0 ? this.getNVRParamI(NVR_FRAME_LEVEL) : 0;
    }

    @Override
    public float[] getHeadInfoFromExtSensor() {
        return this.mExtSensorHeadView;
    }

    @Override
    public float[] getHeadPositionFromExtSensor() {
        // Returns a new zero vector when the external sensor never reported a position; otherwise
        // the stored array itself.
        return this.mExtSensorPosition == null ? new float[]{0.0F, 0.0F, 0.0F} : this.mExtSensorPosition;
    }

    @Override
	public int getInputKey(int key) {
        return this.mNativeService != 0 ? this.getInputKey(this.mNativeService, key) : -1;
    }

    @Override
	public int getIntValue(int key) {
        return this.getNVRParamI(key);
    }

    /**
     * Tries the activity's files dir first, then the view's context, then mContext, and adds a
     * trailing "/". With none of them it logs and returns "".
     */
    public String getInternalStorageFilesDir() {
        String path = "";
        if (this.mActivity != null) {
            path = this.toFolderPathFormat(this.mActivity.getFilesDir().getPath());
        } else if (this.mView != null) {
            path = this.toFolderPathFormat(this.mView.getContext().getFilesDir().getPath());
        } else if (this.mContext != null) {
            path = this.toFolderPathFormat(this.mContext.getFilesDir().getPath());
        } else {
            android.util.Log.e("ccc","Activity and View is null in getInternalStorageFilesDir method");
        }

        return path;
    }

    public String getInternalStorageRootDir() {
        return this.toFolderPathFormat(Environment.getDataDirectory().getPath());
    }

    int getJavaSDKVersion() {
        return BrisatoVRApi.NVR_JAR_VERSION;
    }

    /**
     * Returns the config as a float array. With the system manager it is the short engine config,
     * or an empty array. Otherwise, with no config held, it waits up to 500 ms for
     * onVRConfigLoaded, then asks BrisatoVRManager, and if that is null falls back to manualConfig
     * or a default NVRConfig. A stored landscape size such as 1920 by 1080 overwrites the config's
     * screen size before conversion.
     */
    float[] getNVRConfig() {
        float[] configArray;
        if (this.mBrisatoVROSManger != null) {
            configArray = this.getNVREngineConfigArray(false);
            if (configArray == null) {
                Log.e(Logger.logTag,"NVR Config is null!");
                configArray = new float[0];
            }
        } else {
            if (this.mConfig == null) {
                // The wait releases the lock and ends early when onVRConfigLoaded calls notify,
                // otherwise after 500 ms.
                synchronized (this.mConfigLock) {
                    try {
                        this.mConfigLock.wait(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (this.mConfig == null) {
                    // Relies on mVRManager, which init creates whenever the system manager is
                    // absent.
                    this.mConfig = this.mVRManager.getNVRConfig();
                    if(this.mConfig == null){
                        mConfig = new NVRConfig();
                        if(manualConfig!=null){
                            mConfig=manualConfig;
                        }
                    }
                }
            }

            if (this.mWidth > 0 && this.mHeight > 0 && this.mWidth > this.mHeight) {
                this.mConfig.setScreen_width(this.mWidth);
                this.mConfig.setScreen_height(this.mHeight);
            }

            configArray = this.mConfig.getNativeData();
            if (configArray == null) {
                Log.e(Logger.logTag,"NVR Config is null2!");
                configArray = new float[0];
            }
        }

        return configArray;
    }

    @Override
    public float[] getNVRConfigArray() {
        return this.getNVREngineConfigArray(true);
    }

    /**
     * With the system manager and platform, only OS service code 2 or above yields data; otherwise
     * it returns the manual config's data or an empty array.
     */
    float[] getNVRConfigFull() {
        if (this.mBrisatoVROSManger != null && this.mPlatform != null) {
            return this.mPlatform.getOSServiceCode() >= 2 ?
                    this.getNVREngineConfigArray(true) : new float[0];
        } else {
            return this.manualConfig != null ? this.manualConfig.getNativeData() : new float[0];
        }
    }

    /**
     * Joins the full config with "_" and ends it with "-1": [1.0, 2.5] becomes "1.0_2.5_-1". With
     * an empty config it waits up to 500 ms and uses the manager config's toFullString, or returns
     * "" when there is no manager.
     */
    @Override
    public String getNVRConfigFullStr() {
        String info = "";
        float[] cfgs = this.getNVRConfigFull();
        if (cfgs.length != 0) {
            for (float f : cfgs) {
                info = info + f + "_";
            }

            info = info + "-1";
            return info;
        } else if (this.mVRManager != null) {
            synchronized (this.mConfigLock) {
                try {
                    this.mConfigLock.wait(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            NVRConfig config = this.mVRManager.getNVRConfig();
            if (config == null) {
                Log.e(Logger.logTag,"NVRConfig is null from BrisatoVRManager !!!");
                config = new NVRConfig();
            }
            return config.toFullString();
        } else {
            Log.e(Logger.logTag,"BrisatoVRManager is null from brisatoVRServiceGL !!!");
            return "";
        }
    }

    /**
     * Reads the file "data.nvr" from another package's files dir through a package context and
     * decodes it as UTF-8. The length comes from available() and the file is read with one read
     * call. Any of the listed failures is logged and gives "".
     */
    String getNVRData(String packageName) {
        byte[] buffer = null;
        String result = "";
        try {
            Context context = this.mContext.createPackageContext(packageName, 3);
            FileInputStream in = context.openFileInput("data.nvr");
            int length = in.available();
            buffer = new byte[length];
            in.read(buffer);
            String data = new String(buffer, "UTF-8");
            in.close();
            result = data;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ccc","NameNotFoundException getDataFromPkg failed ," + packageName + "," + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Log.e("ccc","FileNotFoundException getDataFromPkg failed ," + packageName + "," + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e("ccc","UnsupportedEncodingException getDataFromPkg failed ," + packageName + "," + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ccc","IOException getDataFromPkg failed ," + packageName + "," + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty array without the system manager or the platform. isLoadEngineConfig is
     * probed with the full key. When it is false, the manager's full or short config is returned.
     * When it is true, the engine config parameter is read, full or short, and only for OS service
     * code 2 or above.
     */
    @Override
    public float[] getNVREngineConfigArray(boolean include_distortion) {
        return this.mBrisatoVROSManger != null && this.mPlatform != null ? (!this.isLoadEngineConfig(true) ? (this.mBrisatoVROSManger != null ? (include_distortion ? this.mBrisatoVROSManger.getNVRConfigFull() : this.mBrisatoVROSManger.getNVRConfig()) : new float[0]) : (this.mPlatform.getOSServiceCode() >= 2 ? this.mBrisatoVROSManger.getParametersFloatArray(include_distortion ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG) : new float[0])) : new float[0];
    }

    /**
     * Copies the log level, debug, distortion and FPS flags from the system manager into static
     * and instance fields, then returns them as ints in that order, e.g. [2, 0, 1, 1]. Without the
     * manager the current values are returned unchanged.
     */
    int[] getNVREnvParam() {
        if (this.mBrisatoVROSManger != null) {
            Logger.logLevel = this.mBrisatoVROSManger.getLogLevel();
            NVRUtils.DEBUG = this.mBrisatoVROSManger.isDebug();
            NVRConfig.DISTORTION = this.mBrisatoVROSManger.isEnableDistortion() ? 1 : 0;
            this.mFPS = this.mBrisatoVROSManger.isEnableFPS();
            Log.v(Logger.logTag,"=== log level: " + Logger.logLevel + " distortion: " + NVRConfig.DISTORTION + ",fps:" + this.mFPS);
        } else {
            Log.w(Logger.logTag,"=== cannot find vr os manager");
        }

        return new int[]{Logger.logLevel, NVRUtils.DEBUG ? 1 : 0, NVRConfig.DISTORTION, this.mFPS ? 1 : 0};
    }

    /**
     * -255 marks a missing or unparsable value.
     */
    float getNVROSParameterFloat(String key) {
        float result = -255.0F;
        String value = this.getNVROSParametersString(key);
        if (value != null && value.length() != 0) {
            try {
                result = Float.parseFloat(value);
            } catch (Exception e) {
                Log.e(Logger.logTag,"getNVROSParameterFloat Failed , key=" + key + " , " + e.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * -255 marks a missing or unparsable value.
     */
    int getNVROSParameterInt(String key) {
        int result = -255;
        String value = this.getNVROSParametersString(key);
        if (value != null && value.length() != 0) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
                Log.e(Logger.logTag,"getNVROSParameterInt Failed , key=" + key + " , " + e.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Returns an empty array instead of null.
     */
    float[] getNVROSParameters(String key) {
        if (this.mBrisatoVROSManger != null) {
            float[] values = this.mBrisatoVROSManger.getParametersFloatArray(key);
            return values != null ? values : new float[0];
        }
        return new float[0];
    }

    /**
     * Returns "" for a missing manager, a null value or an empty value.
     */
    String getNVROSParametersString(String key) {
        if (this.mBrisatoVROSManger != null) {
            String value = this.mBrisatoVROSManger.getParameters(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }

        return "";
    }

    @Override
    public native int getNVRTest();

    @Override
	public NVRTrackerListener getNVRTrackerListener() {
        return this.trackerListener;
    }

    long getNativeService() {
        return this.mNativeService;
    }

    /**
     * Without the system manager, returns 1 when NvrSupport.nvrChecked is set, else 0.
     */
    int getBrisatoOSVersion()
    {
        return this.mBrisatoVROSManger != null ? this.mBrisatoVROSManger.getNVROSVersionCode() :
                (NvrSupport.nvrChecked ? 1 : 0);
    }

    @Override
	public INibiruVRManager getBrisatoVRManager() {
        return this.mBrisatoVROSManger;
    }

    int getOSServiceVersion() {
        return this.mOSServiceVersion;
    }

    @Override
	public BrisatoVRManager getOldBrisatoVRManager() {
        return this.mVRManager;
    }

    @Override
	public int getParameterIFromJni(int key) {
        return this.getNVRParamI(key);
    }

    @Override
	public Platform getPlatform() {
        return this.mPlatform;
    }

    /**
     * Refills the reused mEyeApp from mEyeInternal on each call: RENDER_LR puts eye 0 first,
     * RENDER_RL puts eye 1 first. Callers get the same array instance every time.
     */
    @Override
	public NVREye[] getRenderEyes() {
        if (this.mRenderOrder == RENDER_LR) {
            this.mEyeApp[0] = this.mEyeInternal[0];
            this.mEyeApp[1] = this.mEyeInternal[1];
        } else {
            this.mEyeApp[0] = this.mEyeInternal[1];
            this.mEyeApp[1] = this.mEyeInternal[0];
        }

        return this.mEyeApp;
    }

    @Override
	public int getRenderMode() {
        return this.getNVRParamI(NVR_RENDER_MODE);
    }

    /**
     * Joins four fields with "_": the handle, 0 in DFT mode else 1, distortion as 1 or 0, and 0
     * with the local library else 1. Handle 7, not DFT, distortion on, main library gives
     * "7_1_1_1".
     */
    @Override
	public String getResultStr() {
        return this.getNativeService() + "_" + (this.isDFTMode ? 0 : 1) + "_" + (this.isDistortionEnabled() ? 1 : 0) + "_" + (this.isLocalSupport ? 0 : 1);
    }

    String getSignData() {
        return NvrSupport.getChecker(this.mContext);
    }

    Surface getSurface() {
        return this.mView != null ? this.mView.getHolder().getSurface() : null;
    }

    public ExecutorService getThreadPool() {
        return this.fixedThreadPool;
    }

    /**
     * 1 maps to LOCK_FRONT and 2 to LOCK_CURRENT. Anything else, including the 0 returned without
     * a handle, maps to LOCK_NONE.
     */
    @Override
	public TRACKER_LOCK_STATE getTrackerLockState() {
        int result = this.getNVRParamI(NVR_TRACKER_LOCK_STATE);
        return result == 1 ? TRACKER_LOCK_STATE.LOCK_FRONT : (result == 2 ? TRACKER_LOCK_STATE.LOCK_CURRENT : TRACKER_LOCK_STATE.LOCK_NONE);
    }

    @Override
	public boolean getVRState() {
        return false;
    }

    @Override
	public void hideGaze() {
        this.setNVRParamI(NVR_ENABLE_GAZE, 0);
    }

    /**
     * Builds the config when none is held, from the system config array or from defaults. It then
     * creates two internal eyes that share that one config object. mEyeApp is filled only later,
     * by getRenderEyes.
     */
    void initEye() {
        if (this.mConfig == null) {
            if (this.mBrisatoVROSManger != null) {
                this.mConfig = new NVRConfig(this.getNVRConfig());
            } else {
                this.mConfig = new NVRConfig();
            }
        }

        this.mEyeInternal = new NVREye[EYE_NUM];
        this.mEyeApp = new NVREye[EYE_NUM];

        for (int i = 0; i < EYE_NUM; ++i) {
            this.mEyeInternal[i] = new NVREye(i, true);
            this.mEyeInternal[i].mConfig = this.mConfig;
        }

    }

    @Override
	public void interceptTrackerResetRev() {
        this.interceptTrackerReset = true;
    }

    @Override
	public boolean isAlignLine() {
        return false;
    }

    @Override
	public boolean isCardboardMode() {
        return false;
    }

    @Override
	public boolean isDTRMode() {
        return this.getNVRParamI(NVR_DTR_MODE) == 1;
    }

    /**
     * The system manager's setting wins when the manager exists. Otherwise native NVR_DISTORTION
     * must be 1, so without a handle the result is false.
     */
    @Override
	public boolean isDistortionEnabled() {
        boolean result = true;
        if (this.mBrisatoVROSManger != null) {
            result = this.mBrisatoVROSManger.isEnableDistortion();
        } else if (this.getNVRParamI(NVR_DISTORTION) != 1) {
            result = false;
        }

        return result;
    }

    @Override
	public boolean isEnableDTRPolicy() {
        return 1 == this.getNVRParamI(NVR_ENABLE_ADJUST_DTR_FRAME);
    }

    @Override
	public boolean isEnableDirectRender() {
        return this.getNVRParamI(NVR_DIRECT_RENDER) == 1;
    }

    @Override
	public boolean isEnableFPS() {
        // False while isEnableFPS is still -1.
        return this.isEnableFPS == 1;
    }

    @Override
	public boolean isEnableMultiView() {
        return 1 == this.getNVRParamI(NVR_MULTIVIEW_ENABLE);
    }

    @Override
	public boolean isForceFBOLow() {
        return 1 == this.getNVRParamI(NVR_FORCE_FRAME_TIME_LOW);
    }

    /**
     * For a BrisatoVRView that uses its texture point while NvrSupport.nvrEnabled is false, the
     * view's own flag decides; otherwise the native gaze state does.
     */
    @Override
	public boolean isGazeShow() {
        if (this.mView != null && this.mView instanceof BrisatoVRView) {
            BrisatoVRView view = (BrisatoVRView) this.mView;
            if (!NvrSupport.nvrEnabled && view.isUseTexturePoint()) {
                return view.isShowTexturePoint();
            }
        }

        return this.getNVRParamI(NVR_GAZE_STATE) == 1;
    }

    @Override
	public boolean isInterceptTrackerReset() {
        return this.interceptTrackerReset;
    }

    /**
     * Needs the native SDK version to be strictly greater than SDK_VERSION_6_DOF. Without a handle
     * the version reads 0 and the result is false.
     */
    @Override
	public boolean isSupport6Dof() {
        int version = this.getNVRParamI(NVR_GET_SDK_VERSION);
        if (version <= SDK_VERSION_6_DOF) {
            android.util.Log.w("ccc","Not Support 6 Dof ! Version is " + version);
            return false;
        } else {
            return true;
        }
    }

    @Override
	public boolean isSupportDTR() {
        // Needs the main library, a handle, and native DTR support equal to 1.
        return !this.isLocalSupport && this.mNativeService != 0 && this.isDTRSupport(this.mNativeService) == 1;
    }

    /**
     * A native value of 1 means supported, and any other non-negative value means not supported.
     * Without a handle the value reads 0, so the result is false. Only a negative value falls back
     * to the other test: unsupported when DTR is supported or the system manager enables
     * distortion, supported otherwise.
     */
    @Override
	public boolean isSupportDirectRender() {
        int sup_direct_render = this.getNVRParamI(NVR_SUPPORT_DIRECT_RENDER);
        boolean result = true;
        if (sup_direct_render >= 0) {
            if (sup_direct_render != 1) {
                result = false;
            }
        } else {
            boolean isSupportDTR = this.isSupportDTR();
            boolean isHaveDistortion = this.mBrisatoVROSManger != null
                    && this.mBrisatoVROSManger.isEnableDistortion();
            if (isSupportDTR || isHaveDistortion) {
                result = false;
            }
        }

        return result;
    }

    @Override
	public boolean isSupportMultiView() {
        return 1 == this.getNVRParamI(NVR_MULTIVIEW_SUPPORT);
    }

    @Override
	public boolean isSupportMultiView2() {
        return 1 == this.getNVRParamI(NVR_MULTIVIEW_2_SUPPORT);
    }

    @Override
	public boolean isTimeWarpEnabled() {
        return this.getNVRParamI(NVR_ENABLE_TIMEWARP) == 1;
    }

    /**
     * False without a handle.
     */
    boolean isUseNibSignature() {
        return this.mNativeService == 0 ? false : this.isBrisatoApp(this.mNativeService);
    }

    @Override
	public boolean isUseVREngine() {
        return this.isUseVREngine;
    }

    /**
     * Without a handle the render mode reads 0, which equals RENDER_MODE_DEMAND, so this returns
     * true.
     */
    @Override
	public boolean isVideoMode() {
        return this.getNVRParamI(NVR_RENDER_MODE) == RENDER_MODE_DEMAND;
    }

    public void leaveVRMode() {
        if (this.mNativeService != 0) {
            this.leaveNVRMode(this.mNativeService);
        }

    }

    @Override
	public void lockTracker() {
        if (this.mNativeService != 0) {
            this.lockTracker(this.mNativeService);
        }

    }

    @Override
	public void lockTrackerToFront() {
        this.setNVRParamI(NVR_LOCK_SENSOR, 1);
    }

    @Override
	public void notifyVideoFrameUpdate() {
        this.requestRender();
    }

    /**
     * Runs init again when destory has zeroed the handle, so a re-attach after a detach gets a new
     * native service, then reports ATTACH.
     */
    @Override
	public void onAttachWindow() {
        this.logStateMachine("=== on attach window ===");
        if (this.mNativeService == 0 && this.mContext != null) {
            this.init(this.mContext);
        }

        this.setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_ATTACH);
    }

    /**
     * Reports DETACH while the handle is still valid, then destroys it and the global service.
     */
    @Override
	public void onDetachWindow() {
        this.logStateMachine("=== on detach window ===");
        this.setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_DETACH);
        this.destory();
        BrisatoVR.destroyBrisatoVRService();
    }

    @Override
	public void onDetached() {
    }

    @Override
	public void onFPSEnable(boolean enable) {
        this.mFPS = enable;
    }

    @Override
	public void onLowPowerMode(boolean enable) {
        this.setLowPowerMode(enable);
    }

    /**
     * The order matters. The state change and leaving VR mode need the live handle.
     * onPauseInternal then stops the manager, drops mConfig so the next getNVRConfig reloads it,
     * and unregisters the receiver.
     */
    @Override
	public void onPause() {
        this.logStateMachine("=== on pause  ===");
        this.setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_PAUSE);
        this.leaveVRMode();
        this.onPauseInternal();
    }

    void onPauseInternal() {
        this.logStateMachine("=== on pause internal ===");
        if (this.mVRManager != null && this.mContext != null) {
            this.mVRManager.onStop(this.mContext, this);
        }

        this.mConfig = null;
        if (this.mReceiver != null && this.mContext != null) {
            this.mContext.unregisterReceiver(this.mReceiver);
            this.mReceiver = null;
        }

    }

    @Override
	public void onResetHeadTracker() {
        this.resetHeadTracker();
    }

    @Override
	public void onResume() {
        this.logStateMachine("=== on resume  ===");
        this.setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_RESUME);
        this.onResumeInternal();
    }

    /**
     * Restarts the manager, registers the action receiver once, not exported from API 33 on, and
     * re-applies immersive mode. Nothing happens without a context.
     */
    void onResumeInternal() {
        this.logStateMachine("=== on resume internal ===");
        if (this.mContext != null) {
            if (this.mVRManager != null) {
                this.mVRManager.onStart(this.mContext, this);
            }

            if (this.mReceiver == null) {
                this.mReceiver = new NVRActionReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.brisato.vr.sdk.action.helper");
                filter.addAction("com.brisato.vr.sdk.action.reset");
                filter.addAction("com.brisato.adb.cmd");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.mContext.registerReceiver(this.mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.mContext.registerReceiver(this.mReceiver, filter);
                }
            }

            this.setImmersiveSticky();
        }

    }

    /**
     * Native code gets [w, h] for every size, but only landscape sizes are stored and copied into
     * the config. For 1080 by 1920 the stored 1920 by 1080 stays, while native code still sees
     * [1080, 1920].
     */
    @Override
	public void onSurfaceChanged(int w, int h) {
        this.logStateMachine("=== on surface changed ===" + w + ", " + h);
        float[] eyes = new float[]{w, h};
        if (w > h) {
            this.mWidth = w;
            this.mHeight = h;
            if (this.mConfig != null) {
                this.mConfig.setScreen_width(this.mWidth);
                this.mConfig.setScreen_height(this.mHeight);
            }
        }

        this.setNVRParamFloatArray(NVR_STATE_SURFACE_CHANGED, eyes);
    }

    @Override
	public void onSurfaceCreated() {
        this.logStateMachine("=== on surface created ===");
        this.setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_SURFACE_CREATED);
    }

    /**
     * A null config keeps the current one but still wakes a waiter, so getNVRConfig stops waiting
     * early and takes its fallback path. notify wakes only one waiting thread.
     */
    @Override
	public void onVRConfigLoaded(NVRConfig config) {
        if (config != null) {
            this.mConfig = config;
        }

        synchronized (this.mConfigLock) {
            this.mConfigLock.notify();
        }
    }

    @Override
	public void postDraw() {
        if (this.mNativeService != 0) {
            this.postDraw(this.mNativeService);
        }

    }

    @Override
	public void postDrawEye(int eye) {
        if (this.mNativeService != 0) {
            this.postDrawEye(this.mNativeService, eye);
        }

    }

    /**
     * Takes the head matrix from native code and updates mHeadInfo and both internal eyes; fewer
     * than 16 values, or null, gives null. The first 16 values are the head view. Values 16 to 18
     * are the position and override the external sensor position set just before. mHeadInfo is
     * reused every frame, and without a handle it is returned unchanged.
     */
    @Override
	public HeadInfo preDraw() {
        if (this.mNativeService != 0) {
            float[] heads = this.preDraw(this.mNativeService);
            if (heads != null && heads.length >= 16) {
                float[] head = heads;
                if (this.mExtSensorPosition != null) {
                    this.mHeadInfo.setPosition(new float[]{this.mExtSensorPosition[0], this.mExtSensorPosition[1], this.mExtSensorPosition[2]});
                }

                if (heads.length > 16) {
                    // Only the 4x4 part goes to the head view and the eyes.
                    head = Arrays.copyOfRange(heads, 0, 16);
                    this.mHeadInfo.setPosition(new float[]{heads[16], heads[17], heads[18]});
                }

                this.mHeadInfo.updateHeadView(head);

                for (int i = 0; i < this.mEyeInternal.length; ++i) {
                    this.mEyeInternal[i].updateRotation(head);
                }
            } else {
                return null;
            }

            return this.mHeadInfo;
        } else {
            return this.mHeadInfo;
        }
    }

    @Override
	public int preDrawEye(int eye) {
        // Returns -1 without a handle.
        return this.mNativeService != 0 ? this.preDrawEye(this.mNativeService, eye) : -1;
    }

    public void readyDTR() {
        if (this.mView != null) {
            this.mView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (mNativeService != 0) {
                        onDTRReady(mNativeService);
                    }

                }
            });
        }
    }

    /**
     * mode 1 enables; the setting goes to the system manager, or else out as a broadcast.
     */
    @Override
	public void regHandleNKey(int mode) {
        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setNKeyHandler(mode == 1);
        } else if (this.mContext != null) {
            Intent intent = new Intent("com.brisato.mode.self.action");
            intent.putExtra("brisato_mode", mode == 1);
            this.mContext.sendBroadcast(intent);
        }

    }

    /**
     * Only BrisatoVRManager is told to enable the helper. With the system manager, the callback is
     * just stored, and the receiver's helper action calls it.
     */
    public void registerHelperCallback(NVRHelperCallback callback) {
        this.mHelperCallback = callback;
        if (this.mHelperCallback != null && this.mVRManager != null) {
            this.mVRManager.setEnableHelper(true);
        }

    }

    @Override
	public void registerSensorEventListener(SensorEventListener listener) {
        if (!this.sensorEventListeners.contains(listener)) {
            this.sensorEventListeners.add(listener);
        }

    }

    @Override
	public void requestRender() {
        if (this.mNativeService != 0) {
            this.requestRender(this.mNativeService);
        }

    }

    @Override
	public void resetHeadTracker() {
        if (this.mNativeService != 0) {
            this.resetTracker(this.mNativeService);
        }

    }

    @Override
	public void resumeTrackerResetRev() {
        this.interceptTrackerReset = false;
    }

    /**
     * Runs a native event on a chosen thread: 0 is the main handler, 1 is the GL thread through
     * queueEvent, 2 is the pool; other values are ignored. Each EventRunnable checks the handle
     * when it runs. Thread 0 drops the event while the handler is still being created, and thread
     * 1 drops it when there is no view.
     */
    void sendEventForThread(final int eventID, int thread) {
        if (thread == 0) {
            if (this.mHandler == null) {
                this.initHandle();
            }

            if (this.mHandler != null) {
                this.mHandler.post(new BrisatoVRServiceGL.EventRunnable(eventID));
            }
        } else if (thread == 1) {
            if (this.mView != null) {
                this.mView.queueEvent(new BrisatoVRServiceGL.EventRunnable(eventID));
            }
        } else if (thread == 2) {
            this.fixedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    new EventRunnable(eventID).run();
                }
            });
        }
    }

    /**
     * Checks the category of the new activity and throws IllegalArgumentException on failure. It
     * then reads the SDK key and ensures a handler. The activity goes to native code only when
     * BrisatoVRApi.NVR_SDK_VERSION is 206 or higher and a handle exists. Token verification runs
     * again.
     */
    @Override
    public void setActivity(Activity activity) {
        this.mActivity = activity;
        if (!this.isValidCategory(this.mActivity)) {
            throw new IllegalArgumentException("\nNVR CATEGORY CHECK FAILED:  "
                    + "com.brisato.intent.category.NVR"
                    + " is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
        } else {
            if (this.mActivity != null) {
                NvrSupport.readSdkKey(this.mActivity);
            }

            this.initHandle();
            if (BrisatoVRApi.NVR_SDK_VERSION >= 206) {
                if (this.mNativeService != 0) {
                    this.setActivity(this.mNativeService, activity);
                }
            }

            this.verifyAppToken();
        }
    }

    @Override
	public void setAlignLine(boolean flag) {
    }

    /**
     * Forwards to both managers and writes no native parameter. setCPUPerformanceLevel instead
     * writes NVR_CPU and skips BrisatoVRManager.
     */
    void setCPULevelJNI(int level) {
        if (this.mVRManager != null) {
            this.mVRManager.setCPUPerformanceLevel(level);
        }

        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setCPULevel(level);
        }

    }

    @Override
	public void setCPUPerformanceLevel(int level) {
        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setCPULevel(level);
        }

        this.setNVRParamI(NVR_CPU, level);
    }

    @Override
	public void setDTRFrameFloorLevel(int level) {
        this.setNVRParamI(NVR_SET_DTR_POLICY_FLOOR, level);
    }

    /**
     * Writes the level to the system manager and to the native NVR_DTR_LEVEL parameter.
     */
    @Override
	public void setDTRLevel(int level) {
        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setDTRLevel(level);
        }

        this.setNVRParamI(NVR_DTR_LEVEL, level);
    }

    /**
     * Forwards to both managers and writes no native parameter, unlike setDTRLevel.
     */
    void setDTRLevelJNI(int level) {
        if (this.mVRManager != null) {
            this.mVRManager.setDTRLevel(level);
        }

        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setDTRLevel(level);
        }

    }

    @Override
	public void setDTRMode(boolean mode) {
        this.setNVRParamI(NVR_DTR_MODE, mode ? 1 : 0);
    }

    @Override
	public void setDisplayQuality(int quality) {
        this.setNVRParamI(NVR_DISPLAY_QUALITY, quality);
    }

    @Override
	public void setDistortionEnable(boolean flag) {
        this.setNVRParamI(NVR_DISTORTION, flag ? 1 : 0);
    }

    @Override
	public void setEnableDTRPolicy(boolean enable) {
        this.setNVRParamI(NVR_ENABLE_ADJUST_DTR_FRAME, enable ? 1 : 0);
    }

    @Override
	public void setEnableDirectRender(boolean enable) {
        this.setNVRParamI(NVR_DIRECT_RENDER, enable ? 1 : 0);
    }

    /**
     * Stores the choice in isEnableFPS so that a later init can re-apply it.
     */
    @Override
	public void setEnableFPS(boolean enable) {
        this.isEnableFPS = enable ? 1 : 0;
        this.setNVRParamI(NVR_ENABLE_FPS, enable ? 1 : 0);
    }

    /**
     * Checks the handle first, so nothing is logged when there is none.
     */
    @Override
	public void setEnableMSAA(boolean enable) {
        if (this.mNativeService != 0) {
            this.setNVRParamI(NVR_ENABLE_MSAA, enable ? 1 : 0);
        }

    }

    @Override
	public void setEnableMultiView(boolean enable) {
        this.setNVRParamI(NVR_MULTIVIEW_ENABLE, enable ? 1 : 0);
    }

    /**
     * Returns 1 when the system manager accepts FIFO scheduling for the given thread id inside
     * this process, else 0.
     */
    int setFIFOSched(int pid, int priority) {
        int result = 0;
        if (this.mBrisatoVROSManger != null) {
            result = this.mBrisatoVROSManger.setThreadSchedFifo(this.getClientPackageName(), android.os.Process.myPid(), pid, priority) ? 1 : 0;
        } else {
           Log.e(Logger.logTag,"set fifo sched failed since manager is null");
        }

        return result;
    }

    /**
     * Forwards to both managers and writes no native parameter, unlike setGPUPerformanceLevel.
     */
    void setGPULevelJNI(int level) {
        if (this.mVRManager != null) {
            this.mVRManager.setGPUPerformanceLevel(level);
        }

        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setGPULevel(level);
        }

    }

    @Override
	public void setGPUPerformanceLevel(int level) {
        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setGPULevel(level);
        }

        this.setNVRParamI(NVR_GPU, level);
    }

    @Override
	public void setGameMode(boolean enable) {
        this.setNVRParamI(NVR_GAME_MODE, enable ? 1 : 0);
    }

    @Override
	public void setGazeColor(float r, float g, float b) {
        float[] values = new float[]{r, g, b};
        this.setNVRParamFloatArray(NVR_GAZE_COLOR, values);
    }

    @Override
	public void setGazeDistance(float distance) {
        float[] values = new float[]{distance};
        this.setNVRParamFloatArray(NVR_GAZE_DISTANCE, values);
    }

    @Override
	public void setGazeSize(int size) {
        this.setNVRParamI(NVR_GAZE_SIZE, size);
    }

    /**
     * On the UI thread, keeps the screen on and hides the system bars in sticky immersive mode;
     * does nothing without an activity.
     */
    void setImmersiveSticky() {
        if (this.mActivity != null) {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    View decor = mActivity.getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    decor.setSystemUiVisibility(uiOptions);
                }
            });
        }

    }

    @Override
	public void setIntKeyValue(int key, int value) {
        this.setNVRParamI(key, value);
    }

    @Override
	public void setLowPowerMode(boolean enable) {
        this.setNVRParamI(NVR_LOW_POWER, enable ? 1 : 0);
    }

    /**
     * A null config only clears the manual one; mConfig keeps its value.
     */
    @Override
	public void setNVRConfig(NVRConfig config) {
        this.manualConfig = config;
        if (this.manualConfig != null) {
            this.mConfig = this.manualConfig;
        }
    }

    @Override
	public void setNVRGLStateListener(NVRGLStateListener listener) {
        this.mGLStateListener = listener;
    }

    /**
     * Sends the value as its decimal string, e.g. 0.5 becomes "0.5".
     */
    void setNVROSParameterFloat(String key, float value) {
        if (this.mBrisatoVROSManger != null && key != null) {
            this.mBrisatoVROSManger.setParameters(key, "" + value);
        }

    }

    void setNVROSParameterInt(String key, int value) {
        if (this.mBrisatoVROSManger != null && key != null) {
            this.mBrisatoVROSManger.setParameters(key, "" + value);
        }

    }

    void setNVROSParameterString(String key, String value) {
        if (this.mBrisatoVROSManger != null && key != null && value != null) {
            this.mBrisatoVROSManger.setParameters(key, value);
        }

    }

    /**
     * Null or empty arrays are not sent.
     */
    void setNVROSParameters(String key, float[] values) {
        if (this.mBrisatoVROSManger != null && values != null && values.length > 0) {
            this.mBrisatoVROSManger.setParametersFloatArray(key, values);
        }

    }

    @Override
	public void setNVRTrackerListener(NVRTrackerListener listener) {
        this.trackerListener = listener;
    }

    @Override
	public void setOptMode(boolean flag) {
    }

    /**
     * The system manager gets the same level for CPU and GPU, and native code gets it under
     * NVR_PERFORMANCE.
     */
    @Override
	public void setPerformanceLevel(int level) {
        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setCPULevel(level);
            this.mBrisatoVROSManger.setGPULevel(level);
        }

        this.setNVRParamI(NVR_PERFORMANCE, level);
    }

    /**
     * Sends a two-element array, near first and far second.
     */
    @Override
	public void setProjectionNearFar(float near, float far) {
        float[] values = new float[]{near, far};
        this.setNVRParamFloatArray(NVR_PROJECTION_NEARFAR, values);
    }

    @Override
	public void setRenderMode(int renderMode) {
        this.setNVRParamI(NVR_RENDER_MODE, renderMode);
    }

    @Override
	public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {
        return null;
    }

    @Override
	public void setStringKeyValue(int key, String value) {
        if (this.mNativeService != 0) {
            this.setNVRParamS(this.mNativeService, key, value);
        }

    }

    /**
     * Accepts only the first non-null view; later calls keep the existing view and factories. This
     * object becomes the EGL context and surface factory only when DTR is supported, the main
     * library loaded and the engine type is not ENGINE_NONE; otherwise the inner default factories
     * are used. GLSurfaceView rejects factory changes after setRenderer, so this must come first.
     * The EGL context is kept across pauses.
     */
    @Override
    public void setSurfaceView(GLSurfaceView surfaceView) {
        if (surfaceView != null && this.mView == null) {
            this.mView = surfaceView;
            if (BrisatoVRApi.NVR_SDK_VERSION >= 206) {
                if (this.mNativeService != 0) {
                    this.setView(this.mNativeService, surfaceView);
                }
            }

            this.logStateMachine("========set_view_" + this.isSupportDTR() + "," + this.isLocalSupport + "," + this.mEngineType);
            if (this.isSupportDTR() && !this.isLocalSupport && this.mEngineType != BrisatoVR.ENGINE_NONE) {
                this.mView.setEGLContextFactory(this);
                this.mView.setEGLWindowSurfaceFactory(this);
            } else {
                this.mView.setEGLContextFactory(new BrisatoVRServiceGL.DefaultContextFactory());
                this.mView.setEGLWindowSurfaceFactory(new BrisatoVRServiceGL.DefaultSurfaceFactory());
            }

            this.mView.setPreserveEGLContextOnPause(true);
        }

    }

    /**
     * Without the system manager, a broadcast carries vr_mode as true for any non-zero mode.
     */
    @Override
	public void setSystemVRMode(int mode) {
        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setSystemVRMode(mode);
        } else if (this.mContext != null) {
            Intent i = new Intent("com.brisato.vr.sdk.action.switchvr");
            i.putExtra("vr_mode", mode != 0);
            this.mContext.sendBroadcast(i);
        }

    }

    @Override
	public void setTimeWarpEnable(boolean flag) {
        this.setNVRParamI(NVR_ENABLE_TIMEWARP, flag ? 1 : 0);
    }

    /**
     * POSITION is downgraded to ROTATION when 6DoF is unsupported, then the mode's value is
     * written.
     */
    @Override
	public void setTrackingMode(TrackerMode mode) {
        if (mode == TrackerMode.POSITION && !this.isSupport6Dof()) {
            android.util.Log.w("ccc","Not Support 6 Dof , But Set TrackerMode.POSITION !!! We Just Use TrackerMode.ROTATION");
            mode = TrackerMode.ROTATION;
        }

        this.setNVRParamI(NVR_SUPPORT_6DOF, mode.getValue());
    }

    @Override
	public void setUseVREngine(boolean use) {
        this.isUseVREngine = use;
    }

    @Override
	public void setVRState(boolean mode) {

    }

    @Override
	public void setVRView(BrisatoVRView v) {

    }

    /**
     * Writes the enable flag, then reports whether init found gaze supported, whatever the write
     * did.
     */
    @Override
	public boolean showGaze() {
        this.setNVRParamI(NVR_ENABLE_GAZE, 1);
        return this.isSupportGaze;
    }

    /**
     * Returns false for a null activity or intent. After a successful send, createVerifyToken
     * runs.
     */
    @Override
	public boolean startIntent(Intent intent) {
        boolean result = false;
        if (this.mActivity != null && intent != null) {
            result = BrisatoVRApi.sendIntent(this.mActivity, intent);
            if (result) {
                this.createVerifyToken();
            }
        }

        return result;
    }

    /**
     * Resolves the package's launch intent and sends it. After a successful send,
     * createVerifyToken runs.
     */
    @Override
	public boolean startIntent(String packageName) {
        boolean result = false;
        if (this.mActivity != null && packageName != null) {
            Intent intent = BrisatoVRApi.getLaunchIntentForPackage(this.mActivity, packageName);
            result = BrisatoVRApi.sendIntent(this.mActivity, intent);
            if (result) {
                this.createVerifyToken();
            }
        } else {
            Log.e("ccc","startIntent failed , mActivity is null !");
        }

        return result;
    }

    /**
     * Starts nvrSensor with a listener that stores the rotation and position arrays as delivered.
     * Raw sensor events go to native code and then to the registered listeners, but only while a
     * handle exists; accuracy changes go to the listeners in any case.
     */
    void startSensor(int sensor) {
        this.nvrSensor.start(this.mContext, sensor, new NVRSensorListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                notityAccuracyChanged(sensor, accuracy);
            }

            @Override
            public void onHeadPosition(float[] pos) {
                mExtSensorPosition = pos;
            }

            @Override
            public void onHeadRotation(float[] values) {
                mExtSensorHeadView = values;
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                if (mNativeService != 0) {
                    onRevSensorData(mNativeService, event.sensor.getType(), event.timestamp, event.accuracy, event.values);
                    notitySensorChanged(event);
                }
            }
        });
    }

    /**
     * Restarts the vsync thread: a live earlier thread is asked to quit safely, then a new
     * HandlerThread runs the VsyncCallback, which is created once and reused afterwards. Each
     * vsync timestamp goes to native code while the callback and the handle exist.
     */
    void startVSync() {
        if (this.vsyncThread != null && this.vsyncThread.isAlive()) {
           Log.w(Logger.logTag,"already has vsync thread");
            this.vsyncThread.quitSafely();
        }

        this.vsyncThread = new HandlerThread("java_vsync");
        this.vsyncThread.start();
        this.mVsyncHandler = new Handler(this.vsyncThread.getLooper());
        this.mVsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mVSync == null) {
                    mVSync = new VsyncCallback(new VsyncListener() {
                        @Override
                        public void onVSync(long timestamp) {
                            if (mVSync != null && mNativeService != 0) {
                                notifyVSync(mNativeService, timestamp);
                            }

                        }
                    });

                }

                mVSync.start();
            }
        });
    }

    @Override
	public void startVideoMode() {
        this.setNVRParamI(NVR_RENDER_MODE, RENDER_MODE_DEMAND);
    }

    void stopSensor() {
        this.nvrSensor.stop();
    }

    @Override
	public void stopTracker() {
    }

    /**
     * The quit is posted before quitSafely, which still delivers messages already due, so the
     * callback is stopped and cleared on the vsync thread. After that the thread and handler
     * references are dropped.
     */
    void stopVSync() {
        if (this.mVsyncHandler != null) {
            this.mVsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mVSync != null) {
                        mVSync.quit();
                        mVSync = null;
                    }

                }
            });
        }

        if (this.vsyncThread != null) {
            this.vsyncThread.quitSafely();
            this.vsyncThread = null;
        }

        this.mVsyncHandler = null;
    }

    @Override
	public void stopVideoMode() {
        this.setNVRParamI(NVR_RENDER_MODE, RENDER_MODE_CONTINUOUS);
    }

    /**
     * Sent only through the system manager, under "submit_fps", as [render, display].
     */
    @Override
	public void submitFPS(float renderFps, float displayFps) {
        if (this.mBrisatoVROSManger != null) {
            float[] values = new float[]{renderFps, displayFps};
            this.mBrisatoVROSManger.setParametersFloatArray("submit_fps", values);
        }

    }

    @Override
	public void switchSystemVRMode() {
        if (this.mBrisatoVROSManger != null) {
            this.mBrisatoVROSManger.setSystemVRMode(1000);
        }

    }

    /**
     * Adds a trailing "/": "/data" becomes "/data/", "/data/" is unchanged, and null or "" becomes
     * "/".
     */
    public String toFolderPathFormat(String path) {
        if (path != null && path.length() != 0) {
            if (path.charAt(path.length() - 1) != '/') {
                path = path + "/";
            }
        } else {
            path = "/";
        }

        return path;
    }

    /**
     * A listener that is not registered is ignored.
     */
    @Override
	public void unRegisterSensorEventListener(SensorEventListener listener) {
        if (this.sensorEventListeners.contains(listener)) {
            this.sensorEventListeners.remove(listener);
        }

    }

    @Override
	public void unlockTracker() {
        if (this.mNativeService != 0) {
            this.unlockTracker(this.mNativeService);
        }

    }

    /**
     * Clears the callback; only BrisatoVRManager is told to disable the helper.
     */
    public void unregisterHelperCallback() {
        this.mHelperCallback = null;
        if (this.mVRManager != null) {
            this.mVRManager.setEnableHelper(false);
        }

    }

    /**
     * eye must be 0 or 1. Null data is ignored, and nothing happens before initEye has built the
     * eyes.
     */
    void updateEyeProjection(int eye, float[] data) {
        if (this.mEyeInternal != null && data != null) {
            this.mEyeInternal[eye].updateNativeProjection(data);
        }

    }

    void updateEyeView(int eye, float[] data) {
        if (this.mEyeInternal != null && data != null) {
            this.mEyeInternal[eye].updateNativeView(data);
        }

    }

    /**
     * Runs only before NvrSupport marks the check done, outside the system VR OS, and with a
     * context. It uses mContext when that is an Activity, else mActivity, and skips launcher
     * packages. Unless the launching intent sets "brisato_sign_verify" to false, isBrisatoApp must
     * be true. The intent must then carry "brisato_vr_pkg", and native verifyTokenData must accept
     * it. Any failed step throws RuntimeException out of init, setActivity and the constructors.
     */
    void verifyAppToken() {
        if (!NvrSupport.nvrChecked && !NVRUtils.isBrisatoOS() && this.mContext != null) {
            Activity activity = null;
            if (this.mContext instanceof Activity) {
                activity = (Activity) this.mContext;
            } else {
                activity = this.mActivity;
            }

            if (activity != null && !this.isLauncherApp(activity.getPackageName())) {
                boolean isCheckBrisatoToken = activity.getIntent().getBooleanExtra("brisato_sign_verify", true);
                if (isCheckBrisatoToken) {
                    isCheckBrisatoToken = this.isBrisatoApp(this.mNativeService);
                    if (!isCheckBrisatoToken) {
                        throw new RuntimeException("VerifyTokenData failed , App is not use System Signature, please check it !!!");
                    }
                }

                String initiatorPkgName = activity.getIntent().getStringExtra("brisato_vr_pkg");
                if (initiatorPkgName == null) {
                    throw new RuntimeException("VerifyTokenData failed , initiatorPkgName is null , please check the intent extra !!!");
                } else {
                    boolean result = this.verifyTokenData(this.mNativeService, initiatorPkgName);
                    if (!result) {
                        throw new RuntimeException("VerifyTokenData failed , please check it !!!");
                    } else {
                        Log.d(Logger.logTag,"VerifyTokenData success");
                    }
                }
            }
        }

    }

    /**
     * Receiver registered in onResumeInternal and unregistered in onPauseInternal; it handles the
     * helper, reset and command broadcasts.
     */
    class NVRActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("ccc","REV HEAD RESET BROADCAST , intercept = " + interceptTrackerReset + "," + intent.getAction());
            if ("com.brisato.vr.sdk.action.helper".equals(intent.getAction())) {
                // act 0, which is also the default when the extra is missing, shows the helper;
                // any other value hides it.
                int action = intent.getIntExtra("act", 0);
                if (mHelperCallback != null) {
                    if (action == 0) {
                        mHelperCallback.onHelperShow();
                    } else {
                        mHelperCallback.onHelperHide();
                    }
                }
            } else if ("com.brisato.vr.sdk.action.reset".equals(intent.getAction())) {
                // The reset is skipped when intercepted or without a handle, but the tracker
                // listener is told in both cases, with the intercept flag.
                if (mNativeService != 0 && !interceptTrackerReset) {
                    resetTracker(mNativeService);
                    nvrSensor.reset();
                }

                if (trackerListener != null) {
                    trackerListener.onResetTrigger(interceptTrackerReset);
                }
            } else if ("com.brisato.adb.cmd".equals(intent.getAction())) {
                // A missing CMD_VALUE becomes 0.
                String cmdKey = intent.getStringExtra("CMD_KEY");
                int cmdValue = intent.getIntExtra("CMD_VALUE", 0);
                BrisatoVRApi.parseAdbCMD(BrisatoVRServiceGL.this, cmdKey, cmdValue);
            }

        }
    }

    /**
     * Fallback context factory, used when this object is not the view's factory. It creates a
     * context with client version 2 and tells the listener.
     */
    final class DefaultContextFactory implements GLSurfaceView.EGLContextFactory {
        private  int EGL_CONTEXT_CLIENT_VERSION = 12440;
        private int contextVersion = 2;

        private DefaultContextFactory() {
        }

        @Override
        public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] attrib_list = new int[]{this.EGL_CONTEXT_CLIENT_VERSION, this.contextVersion, EGL10.EGL_NONE};
            // A contextVersion of 0 would pass no attribute list; this class only sets it to 2.
            EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, this.contextVersion == 0 ? null : attrib_list);
            if (mGLStateListener != null) {
                mGLStateListener.onContextCreate();
            }

            return context;
        }

        @Override
        public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            if (mGLStateListener != null) {
                mGLStateListener.onContextDestory();
            }

            // A failure is logged with the EGL error code and not thrown.
            if (!egl.eglDestroyContext(display, context)) {
                Log.e("NVRDefaultContextFactory", "display:" + display + " context: " + context);
                logStateMachine("NVRDefaultContextFactory ,eglDestroyContex Failed : " + egl.eglGetError());
            }

        }
    }

    /**
     * Fallback surface factory. An IllegalArgumentException from eglCreateWindowSurface gives
     * null, and the listener is told about the creation even then.
     */
    final class DefaultSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {
        private DefaultSurfaceFactory() {
        }

        @Override
        public final EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            EGLSurface result = null;

            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                Log.e(this.getClass().getSimpleName(), "eglCreateWindowSurface", e);
            }

            if (mGLStateListener != null) {
                mGLStateListener.onSurfaceCreate();
            }

            return result;
        }

        @Override
        public final void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            if (mGLStateListener != null) {
                mGLStateListener.onSurfaceDestory();
            }

            egl.eglDestroySurface(display, surface);
        }
    }

    /**
     * Carries one event code to handleNVREventNative. The handle is checked at run time, so an
     * event that runs after destory does nothing.
     */
    final class EventRunnable implements Runnable {
        private int eventCode = 0;

        public EventRunnable(int eventCode) {
            this.eventCode = eventCode;
        }

        @Override
        public final void run() {
            if (mNativeService != 0) {
                handleNVREventNative(mNativeService, this.eventCode);
            }
        }
    }
}
