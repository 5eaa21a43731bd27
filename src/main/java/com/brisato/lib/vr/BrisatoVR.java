/*
 * Static entry point that gives engines (plain SDK, Unity, Unreal) a shared BrisatoVRService and
 * sensor, and forwards Unity-style calls to that service. Most helpers read the cached static
 * service. Until a getBrisatoVRService call or one of the init methods for Unity or Unreal has
 * created it, they do nothing or return an empty string, false or -1. System properties are read
 * and written through reflection on android.os.SystemProperties. initCardboardInfo copies
 * system-service parameters into NvrSupport flags, which BrisatoVRActivity.onCreate reads right
 * after calling it.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.brisato.lib.vr.sensor.DlodloSensor;
import com.brisato.lib.vr.sensor.SensorBase;
import com.brisato.lib.vr.sensor.ValsaTraSensor;

public class BrisatoVR
{
  /**
   * Process-wide cache shared by all static helpers. The two getBrisatoVRService overloads fill it
   * only when it is empty, while the Unity and Unreal init methods overwrite it every time.
   */
  private static BrisatoVRService service = null;
  private static SensorBase nvrSensor = null;

  public static final int ENGINE_NONE = -1;
  public static final int ENGINE_SDK = 0;
  public static final int ENGINE_NDK = 1;
  public static final int ENGINE_COCOS = 2;
  public static final int ENGINE_UNITY = 3;
  public static final int ENGINE_UNREAL = 4;

  public static final String TAG = "ccc";

  /**
   * Set by initCardboardInfo and cleared only by destroyNVRSensor.
   */
  private static boolean cardboardInitialized = false;

  public static final int NKEY_SYS_HANDLE = 0;
  public static final int NKEY_APP_HANDLE = 1;

  public static final int NVR_KEY_NONE = -1;
  public static final int NVR_KEY_NKEY = 110;
  public static final int NVR_KEY_UP = 19;
  public static final int NVR_KEY_DOWN = 20;
  public static final int NVR_KEY_LEFT = 21;
  public static final int NVR_KEY_RIGHT = 22;
  public static final int NVR_KEY_ENTER = 23;
  public static final int NVR_KEY_BACK = 4;

  public static final int MODE_NVR = 0;
  public static final int MODE_2D = 1;
  public static final int RENDER_MODE_DEMAND = 0;
  public static final int RENDER_MODE_CONTINUOUS = 1;

  public static final int NVR_DISPLAY_QUALITY_DEFAULT = 0;
  public static final int NVR_DISPLAY_QUALITY_HIGH = 1;
  public static final int NVR_DISPLAY_QUALITY_LOW = 2;

  /**
   * Only drops the cached reference; the next getBrisatoVRService call builds a fresh
   * BrisatoVRServiceGL.
   */
  public static final void destroyBrisatoVRService()
  {
    service = null;
  }

  /**
   * Besides dropping the cached sensor, clears the initialized flag, so the next initCardboardInfo
   * runs as if it were the first call.
   */
  public static final void destroyNVRSensor()
  {
    nvrSensor = null;
    cardboardInitialized = false;
  }

  /**
   * Both overloads share one cache, so whichever runs first picks the constructor. Later arguments
   * are ignored until destroyBrisatoVRService clears the cache.
   */
  public static final BrisatoVRService getBrisatoVRService(Context context)
  {
    if (service == null)
      service = new BrisatoVRServiceGL(context, ENGINE_SDK);
    return service;
  }

  public static final BrisatoVRService getBrisatoVRService(GLSurfaceView view, Activity activity)
  {
    if (service == null)
      service = new BrisatoVRServiceGL(view, activity, ENGINE_SDK);
    return service;
  }

  /**
   * Builds a new instance on each call and never stores it, so the helpers here that read the
   * cached service never see it.
   */
  public static BrisatoVRService getBrisatoVRServiceForCardboard(Context context, GLSurfaceView view)
  {
    return new BrisatoVRServiceCardboard(context, view);
  }

  public static final void dismissVideoPlayer()
  {
    if (service != null)
    {
      Intent intent = new Intent("com.brisato.videofinish");
      service.getContext().sendBroadcast(intent);
    }
  }

  public static final String getBrisatoVRConfigFull()
  {
    if (service != null)
      return service.getNVRConfigFullStr();
    return "";
  }

  public static final String getChannelCode()
  {
    if (service != null)
      return service.getChannel();
    return "";
  }

  /**
   * The sensor is chosen once per cache lifetime. The property nvr.dlodlo.sensor equal to "1"
   * gives a DlodloSensor; anything else, including the default "0" or a failed read, gives a
   * ValsaTraSensor. The result is reused until destroyNVRSensor.
   */
  public static final SensorBase getBrisatoSensor(Context context)
  {
    if (nvrSensor == null)
    {
      String property = getSystemProperty("nvr.dlodlo.sensor", "0");
      SensorType sensorType;
      if ((!TextUtils.isEmpty(property)) && (TextUtils.equals(property, "1")))
        sensorType = SensorType.DLODLO;
      else
        sensorType = SensorType.ANDROID;
      if (sensorType == SensorType.ANDROID)
        nvrSensor = new ValsaTraSensor(context, sensorType);
      else if (sensorType == SensorType.DLODLO)
        nvrSensor = new DlodloSensor(sensorType);
    }
    return nvrSensor;
  }

  /**
   * Commands are 0 show, 1 hide, 2 distance, 3 size and 4 colour. Only command 0 can return true;
   * other commands, unknown commands and a missing service return false. A non-numeric value
   * throws NumberFormatException to the caller.
   */
  public static final boolean gazeApiForUnity(int command, String value)
  {
    boolean result = false;
    if (service != null)
    {
      switch (command)
      {
      case 0:
        result = service.showGaze();
        break;
      case 1:
        service.hideGaze();
        break;
      case 2:
        service.setGazeDistance(Float.parseFloat(value));
        break;
      case 3:
        service.setGazeSize(Integer.parseInt(value));
        break;
      case 4:
        // colour is passed as "r_g_b"
        String[] rgb = value.split("_");
        // For example "1_0.5_0" sets red 1, green 0.5 and blue 0. A value with fewer than three
        // parts throws ArrayIndexOutOfBoundsException.
        service.setGazeColor(Float.parseFloat(rgb[0]), Float.parseFloat(rgb[1]), Float.parseFloat(rgb[2]));
        break;
      default:
        break;
      }
    }
    return result;
  }

  public static final void setDisplayQualityForUnity(int quality)
  {
    if (service != null)
      service.setDisplayQuality(quality);
  }

  public static final void setProjectionNearFarForUnity(float near, float far)
  {
    if (service != null)
      service.setProjectionNearFar(near, far);
  }

  /**
   * The four arguments travel as intent extras, and nothing is started when there is no cached
   * service.
   */
  public static final void showVideoPlayer(String path, int type2dOr3d, int modelType, int decodeType)
  {
    if (service != null)
    {
      Intent intent = new Intent("com.brisato.videostart");
      intent.putExtra("PATH", path);
      intent.putExtra("TYPE_2DOR3D", type2dOr3d);
      intent.putExtra("TYPE_MODEL", modelType);
      intent.putExtra("TYPE_DECODE", decodeType);
      service.getContext().startActivity(intent);
    }
  }

  public static String getSystemPlatform()
  {
    return getSystemProperty("ro.board.platform", "unknown");
  }

  /**
   * Replaces any cached service unconditionally and returns that service's result string to the
   * engine side.
   */
  public static final String initBrisatoVRServiceForUnreal(Activity activity)
  {
    service = new BrisatoVRServiceGL(activity, activity, ENGINE_UNREAL);
    return service.getResultStr();
  }

  /**
   * The array holds the SDK version, the Unity jar version, the platform id and the platform
   * version. The last two stay -1 when there is no service or no platform.
   */
  public static final int[] getVersionForUnity()
  {
    int platformVersion = -1;
    int platformId;
    if ((service != null) && (service.getPlatform() != null))
    {
      platformId = service.getPlatform().getPlatform();
      platformVersion = service.getPlatform().getVersion();
    }
    else
    {
      platformId = -1;
    }
    int[] versions = new int[4];
    versions[0] = BrisatoVRApi.NVR_SDK_VERSION;
    versions[1] = BrisatoVRApi.NVR_UNITY_JAR_VERSION;
    versions[2] = platformId;
    versions[3] = platformVersion;
    return versions;
  }

  public static final String initBrisatoVRServiceForUnity(Activity activity)
  {
    service = new BrisatoVRServiceGL(activity, activity, ENGINE_UNITY);
    return service.getResultStr();
  }

  public static final void setAppVRMode(Context context, int mode)
  {
    // Negative modes are rejected. MODE_NVR (0) reports the package as in VR, and any other mode,
    // such as MODE_2D (1), reports it as out of VR.
    if ((context == null) || (mode < 0))
    {
      Log.e(Logger.logTag, "invalid param on set system vr mode");
      return;
    }
    INibiruVRManager vrManager = (INibiruVRManager)context.getSystemService("nibiruvr");
    if (vrManager == null)
    {
      Log.e(Logger.logTag, "cannot get system service");
      return;
    }
    boolean inVR = mode == MODE_NVR;
    vrManager.reportApplicationInVR(context.getPackageName(), inVR);
  }

  public static void setSystemProperty(String key, String value)
  {
    try
    {
      // SystemProperties is not public API, so it is reached by reflection, and any failure is
      // only logged.
      Class<?> systemProperties = Class.forName("android.os.SystemProperties");
      systemProperties.getMethod("set", String.class, String.class).invoke(systemProperties, key, value);
    }
    catch (Exception e)
    {
      Log.e("ccc", key + " get failed ," + e.getLocalizedMessage());
    }
  }

  /**
   * Does nothing when there is no cached service or the service has no manager.
   */
  public static void setSystemParameters(String key, String value)
  {
    if ((service != null) && (service.getBrisatoVRManager() != null))
      service.getBrisatoVRManager().setParameters(key, value);
  }

  public static String getSystemProperty(String key, String defaultValue)
  {
    String value;
    try
    {
      Class<?> systemProperties = Class.forName("android.os.SystemProperties");
      // invoke ignores the receiver for a static method. Any reflection failure falls back to
      // defaultValue.
      value = (String)systemProperties.getMethod("get", String.class, String.class).invoke(systemProperties, key, defaultValue);
    }
    catch (Exception e)
    {
      Log.e("ccc", key + " get failed ," + e.getLocalizedMessage());
      value = defaultValue;
    }
    return value;
  }

  public static long getAppVsyncOffsetNanos(Activity activity)
  {
    // Display.getAppVsyncOffsetNanos exists only from API 21, so older devices report 0.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
      return 0L;
    return activity.getWindowManager().getDefaultDisplay().getAppVsyncOffsetNanos();
  }

  /**
   * Maps Surface.ROTATION_0..270 to degrees, for example ROTATION_90 gives 90; any other value gives
   * -1.
   */
  public static int getDisplayOrientation(Activity activity)
  {
    int degrees = -1;
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    if (rotation == Surface.ROTATION_0)
      degrees = 0;
    else if (rotation == Surface.ROTATION_90)
      degrees = 90;
    else if (rotation == Surface.ROTATION_180)
      degrees = 180;
    else if (rotation == Surface.ROTATION_270)
      degrees = 270;
    return degrees;
  }

  public static float getRefreshRate(Activity activity)
  {
    return activity.getWindowManager().getDefaultDisplay().getRefreshRate();
  }

  public enum SensorType
  {
    ANDROID,
    DLODLO
  }

  /**
   * Each call installs a new CrashHandler as the default uncaught-exception handler and recomputes
   * the NvrSupport flags.
   */
  public static void initCardboardInfo(Context context)
  {
    if (cardboardInitialized)
      Log.d("ccc", ">>>>>> has initCardboardInfo , just pass it !");
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
    cardboardInitialized = true;
    INibiruVRManager vrManager = (INibiruVRManager)context.getSystemService("nibiruvr");
    // Without the system service only the tracker source is reset, and nvrEnabled keeps whatever
    // value it had before.
    if (vrManager == null)
    {
      Log.d("ccc", "getSystemService is null !!!");
      NvrSupport.trackerSource = TRACKER.ORIGIN;
    }
    else
    {
      String sensorTracker = vrManager.getParameters("current_nvr_sensor_tracker");
      String sdkLevel = vrManager.getParameters("nvr.sdk.level");
      // "nvr.sdk.level" equal to "1" turns on the cardboard path; any other value, or null, turns
      // on the fallback service path in BrisatoVRActivity.onCreate.
      if ((sdkLevel != null) && (TextUtils.equals(sdkLevel, "1")))
      {
        Log.d("ccc", "use cardboard sdk mode");
        NvrSupport.nvrEnabled = true;
      }
      else
      {
        Log.d("ccc", "use dtr sdk mode");
        NvrSupport.nvrEnabled = false;
      }
      // The NVR tracker is used only when the parameter is exactly "1"; null or any other value
      // selects the original tracker.
      if ((sensorTracker != null) && (TextUtils.equals(sensorTracker, "1")))
      {
        Log.d("ccc", "allow nvr tracker working");
        NvrSupport.trackerSource = TRACKER.NVR;
      }
      else
      {
        Log.d("ccc", "not support nvr tracker");
        NvrSupport.trackerSource = TRACKER.ORIGIN;
      }
    }
  }
}
