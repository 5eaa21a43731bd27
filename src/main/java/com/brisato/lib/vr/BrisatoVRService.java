/*
 * Declares the contract of a VR rendering service that the rest of the library codes against. It
 * holds shared string constants for broadcast actions, an intent category, a service name and adb
 * command keys, plus a run of int keys for the generic getIntValue/setIntKeyValue channel. Its
 * methods cover the frame loop (setRenderer, surface callbacks, preDraw returning a HeadInfo,
 * postDraw, and per-eye preDrawEye/postDrawEye), head tracking, lifecycle hooks and render-quality
 * switches. All state lives in implementations; the interface fixes only values and signatures, so
 * changing one affects every implementer and caller at once.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;

import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

/**
 * 接口定义
 */
public interface BrisatoVRService {
    /**
     * Interface fields are implicitly public static final, so these modifiers are redundant.
     * Intent actions match by exact string, so renaming one separates senders from receivers that
     * still use the old text.
     */
    public final static String ACTION_HELPER = "com.brisato.vr.sdk.action.helper";
    public final static String ACTION_HANDLE_NKEY = "com.brisato.mode.self.action";
    public final static String ACTION_VR_MODE = "com.brisato.vr.sdk.action.switchvr";
    public final static String ACTION_TRACKER_RESET = "com.brisato.vr.sdk.action.reset";
    public final static String ACTION_ADB_CMD = "com.brisato.adb.cmd";

    public final static String INTENT_CATEGORY_VR = "com.brisato.intent.category.NVR";


    public final static String SYSTEM_PARAMETER_KEY_SUBMIT_FPS = "submit_fps";
    public final static int SDK_VERSION_6_DOF = 0xda;

    public static final String ADB_CMD_KEY_DISTORTION = "DISTORTION"; // 是否开启畸变
    public final static String ADB_CMD_KEY_LOG_LEVEL = "LOG"; // 进程日志等级
    public static final String ADB_CMD_KEY_TRACE = "TRACE"; // 帧率追踪
    public static final String ADB_CMD_KEY_FPS = "FPS"; // 帧率跟踪

    public final static String VR_SERVICE_NAME = "com.brisato.vr.sdk.service";

    /**
     * Three consecutive levels, 0, 1 and 2. No method here takes a dedicated type for them, so
     * they travel as plain ints and any range check is up to the implementation.
     */
    public final static int FRAME_TIME_SYNC = 0;
    public final static int FRAME_TIME_LOW = 1;
    public final static int FRAME_TIME_LOW_LOW = 2;

    // getIntValue / setIntKeyValue 使用的键
    public final static int NVR_PROJECTION_NEARFAR = 1;
    /**
     * The keys run consecutively from 1 to 55 with no gaps or repeats. Each one selects a setting
     * through the single int key parameter, so a new key needs an unused value such as 56; reusing
     * a value would make two settings indistinguishable.
     */
    public final static int NVR_ENABLE_GAZE = 2;
    public final static int NVR_PERFORMANCE = 3;
    public final static int NVR_CPU = 4;
    public final static int NVR_GPU = 5;
    public final static int NVR_RENDER_MODE = 6;
    public final static int NVR_LOW_POWER = 7;
    public final static int NVR_DTR_MODE = 8;
    public final static int NVR_DTR_LEVEL = 9;
    public final static int NVR_DISTORTION = 10;
    public final static int NVR_FRAME_LEVEL = 11;
    public final static int NVR_ENABLE_MSAA = 12;
    public final static int NVR_STATE_CHANGED = 13;
    public final static int NVR_STATE_SURFACE_CREATED = 14;
    public final static int NVR_STATE_SURFACE_CHANGED = 15;
    public final static int NVR_GAME_MODE = 16;
    public final static int NVR_GET_SDK_VERSION = 17;
    public final static int NVR_DISPLAY_QUALITY = 18;
    public final static int NVR_DTR_SUPPORT = 19;
    public final static int NVR_ENABLE_FPS = 20;
    public final static int NVR_LOCK_SENSOR = 21;
    public final static int NVR_GAZE_COLOR = 22;
    public final static int NVR_GAZE_SIZE = 23;
    public final static int NVR_GAZE_DISTANCE = 24;
    public final static int NVR_GAZE_SUPPORT = 25;
    public final static int NVR_MULTIVIEW_ENABLE = 26;
    public final static int NVR_MULTIVIEW_SUPPORT = 27;
    public final static int NVR_VIDEO_MODE = 28;
    public final static int NVR_REQUEST_RENDER = 29;
    public final static int NVR_MULTIVIEW_2_SUPPORT = 30;
    public final static int NVR_DIRECT_RENDER = 31;
    public final static int NVR_SUPPORT_DIRECT_RENDER = 32;
    public final static int NVR_ENABLE_TIMEWARP = 33;
    public final static int NVR_ENABLE_VRUI = 34;
    public final static int NVR_ENABLE_ADJUST_DTR_FRAME = 35;
    public final static int NVR_TRACKER_LOCK_STATE = 36;
    public final static int NVR_GAZE_STATE = 37;
    public final static int NVR_FORCE_FRAME_TIME_LOW = 38;
    public final static int NVR_ENABLE_LOG = 39;
    public final static int NVR_ENABLE_TRACE = 40;
    public final static int NVR_EXT_SENSOR = 41;
    public final static int NVR_KEYEVENT_DISPATCH = 42;
    public final static int NVR_FADE_ANIM_ENABLE = 43;
    public final static int NVR_FADE_ANIM_STATUS = 44;
    public final static int NVR_FADE_ANIM_SELF_CONTROLL = 45;
    public final static int NVR_FADE_ANIM_FADE_FACTOR = 46;
    public final static int NVR_SDK_TW_MODE = 47;
    public final static int NVR_SUPPORT_6DOF = 48;
    public final static int NVR_DTR_RENDERING = 49;
    public final static int NVR_PROJECTION_NEAR = 50;
    public final static int NVR_CHANGE_FOV = 51;
    public final static int NVR_RELEASE_DATE = 52;
    public final static int NVR_SVN_REVISION_VERSION = 53;
    public final static int NVR_SET_DTR_POLICY_FLOOR = 54;
    public final static int NVR_DO_UPDATE_SENSOR_STATUS = 55;

	/**
	 * Takes a raw int selector and returns an int. Nothing in the signature ties this selector to
	 * the NVR_* keys above, so don't assume the same numbering.
	 */
	public int getParameterIFromJni(int type);

    /**
     * Named destory as it stands: implementers must override this exact spelling, and a method
     * called destroy would not satisfy the interface.
     */
    public void destory();

    /**
     * 请求push event
     */
    public void requestRender();

    /**
     * 绑callback
     *
     * @param renderer
     */
    public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer);

    // 畸变矩阵
    public NVREye[] getRenderEyes();

    public void setOptMode(boolean enable);

    public void setUseVREngine(boolean enable);

    public boolean isUseVREngine();

    public void doSaveSensorStatus();

    /**
     * Paired with getVRState, which uses a get prefix where most boolean getters here use is.
     */
    public void setVRState(boolean state);

    public boolean getVRState();

    // ========================================

    public void setActivity(Activity act);

    public Activity getActivity();

    public void onSurfaceCreated();

    public void onSurfaceChanged(int w, int h);

    public void setSystemVRMode(int mode);

    public void switchSystemVRMode();

    /**
     * Of the frame pair, only preDraw yields data. postDraw takes and returns nothing, so it can
     * act only on state the implementation kept from earlier calls.
     */
    public HeadInfo preDraw();

    public void postDraw();

    public void registerSensorEventListener(SensorEventListener li);

    public void unRegisterSensorEventListener(SensorEventListener li);

    public void setVRView(BrisatoVRView vrView);

    public int getAPILevel();

    /**
     * The generic int channel overlaps dedicated methods. For example, key NVR_DTR_LEVEL and
     * setDTRLevel, or NVR_GAZE_SIZE and setGazeSize, reach the same setting by two routes, so
     * changes to one route should keep the other consistent.
     */
    public int getIntValue(int key);

    public void setIntKeyValue(int key, int value);

    /**
     * Takes the same int key but a String value. getResultStr takes no key, so it cannot select a
     * result per key.
     */
    public void setStringKeyValue(int key, String str);

    public String getResultStr();

    public int getInputKey(int key);

    public void setNVRConfig(NVRConfig config);

    public String getNVRConfigFullStr();

    public float[] getNVRConfigArray();

    public float[] getNVREngineConfigArray(boolean isEngine);

    public boolean isCardboardMode();

    /**
     * The lock, unlock, stop and reset calls carry no arguments. getTrackerLockState and
     * lockTrackerToFront further down are the other members of this tracker-control group.
     */
    public void lockTracker();

    public void unlockTracker();

    public void stopTracker();

    public void resetHeadTracker();

    public void setNVRTrackerListener(NVRTrackerListener li);

    public NVRTrackerListener getNVRTrackerListener();

    /**
     * Both ext-sensor getters return a bare float[]. The signature fixes no length, so callers
     * should check the length before indexing.
     */
    public float[] getHeadInfoFromExtSensor();

    public void changeFov(float delta);

    /**
     * Two overloads: one takes a whole Intent, the other only a package to launch; both report a
     * boolean result.
     */
    public boolean startIntent(Intent intent);

    public boolean startIntent(String packageName);

    public void setLowPowerMode(boolean enable);

    public void setGameMode(boolean enable);

    public void setDisplayQuality(int dispQuality);

    public boolean isSupportDTR();

    public boolean isDTRMode();

    public void setDTRMode(boolean enable);

    public void setEnableMSAA(boolean enable);

    public void setPerformanceLevel(int level);

    public void setCPUPerformanceLevel(int level);

    public void setGPUPerformanceLevel(int level);

    /**
     * forceFBOLow sets the flag that isForceFBOLow reads back.
     */
    public void forceFBOLow(boolean enable);

    public boolean isForceFBOLow();

    public int getDTRLevel();

    public void setDTRLevel(int level);

    public Context getContext();

    public void setAlignLine(boolean show);

    public boolean isAlignLine();

    public void setNVRGLStateListener(NVRGLStateListener listener);

    public void setProjectionNearFar(float near, float far);

    public float[] getHeadPositionFromExtSensor();

    public TRACKER_LOCK_STATE getTrackerLockState();

    /**
     * interceptTrackerResetRev, isInterceptTrackerReset and resumeTrackerResetRev form one
     * on/query/off trio. They should stay together when any of them is changed.
     */
    public void interceptTrackerResetRev();

    /**
     * Returns the platform INibiruVRManager type, while getOldBrisatoVRManager below returns the
     * library's own BrisatoVRManager type.
     */
    public INibiruVRManager getBrisatoVRManager();

    public BrisatoVRManager getOldBrisatoVRManager();

    public Platform getPlatform();

    /**
     * These lifecycle hooks take no arguments and are not Activity callbacks themselves, so they
     * run only when the host forwards its own onPause, onResume and detach events.
     */
    public void onPause();

    public void onResume();

    public void onDetached();

    /**
     * notifyVideoFrameUpdate sits beside the start, stop and query calls for video mode. Video
     * mode itself is toggled only through startVideoMode and stopVideoMode.
     */
    public void notifyVideoFrameUpdate();

    public int getNVRTest();

    public void stopVideoMode();

    public void startVideoMode();

    public boolean isVideoMode();

    public void setDTRFrameFloorLevel(int level);

    public boolean isInterceptTrackerReset();

    public void setRenderMode(int mode);

    public int getRenderMode();

    public void setGazeColor(float r, float g, float b);

    public void setGazeSize(int size);

    public void setGazeDistance(float distance);

    public boolean isSupportDirectRender();

    /**
     * Each render option here comes as a support query, an enable query and a setter. Callers
     * should check the support query before enabling an option.
     */
    public boolean isEnableDirectRender();

    public void setEnableDirectRender(boolean enable);

    public void setDistortionEnable(boolean enable);

    public boolean isDistortionEnabled();

    public boolean isTimeWarpEnabled();

    public void setTimeWarpEnable(boolean enable);

    public boolean isSupportMultiView2();

    public boolean isGazeShow();

    /**
     * showGaze returns a boolean while hideGaze returns nothing. Callers that need the current
     * state after hiding should read isGazeShow.
     */
    public boolean showGaze();

    public void hideGaze();

    public boolean isEnableFPS();

    /**
     * enableFPS and setEnableFPS have the same signature, with isEnableFPS as the only getter.
     * Implementations must keep both setters writing the same flag.
     */
    public void enableFPS(boolean enable);

    public void setEnableFPS(boolean enable);

    /**
     * 多视图渲染要在这里判断
     */
    public boolean isSupportMultiView();

    /**
     * The enable flag is separate from the support check above, and isSupportMultiView2 is a
     * third, independent query.
     */
    public boolean isEnableMultiView();

    /**
     * 自行设置是否启用多视图渲染
     */
    public void setEnableMultiView(boolean enable);

    public void onAttachWindow();

    public void onDetachWindow();

    public void setTrackingMode(TrackerMode mode);

    public void lockTrackerToFront();

    /**
     * 按当前的帧率进行提交
     *
     * @param renderFps
     * @param displayFps
     */
    void submitFPS(float renderFps, float displayFps);

    public boolean isSupport6Dof();

    public boolean isEnableDTRPolicy();

    public void setEnableDTRPolicy(boolean enable);

    public String getChannel();

    /**
     * setSurfaceView takes the platform GLSurfaceView, while setVRView takes the library's
     * BrisatoVRView, so an implementation can hold both views.
     */
    public void setSurfaceView(GLSurfaceView vrSurfaceView);

    public void postDrawEye(int eye);

    /**
     * preDrawEye returns an int and postDrawEye returns nothing. Both take the same eye index, so
     * each postDrawEye call should use the value its preDrawEye call received.
     */
    public int preDrawEye(int eye);

    public void regHandleNKey(int key);

    public void resumeTrackerResetRev();

}
