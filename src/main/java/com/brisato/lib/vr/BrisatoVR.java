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

/**
 * Static entry point for the VR runtime; holds one shared service and one shared sensor for the
 * whole process, so every caller sees the same instances until the destroy methods clear them.
 */
public class BrisatoVR
{
  private static BrisatoVRService service = null;
  private static SensorBase nvrSensor = null;

  public static final int ENGINE_NONE = -1;
  public static final int ENGINE_SDK = 0;
  public static final int ENGINE_NDK = 1;
  public static final int ENGINE_COCOS = 2;
  public static final int ENGINE_UNITY = 3;
  public static final int ENGINE_UNREAL = 4;

  public static final String TAG = "ccc";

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
   * Also clears cardboardInitialized so the next initCardboardInfo call re-reads the system
   * parameters.
   */
  public static final void destroyNVRSensor()
  {
    nvrSensor = null;
    cardboardInitialized = false;
  }

  /**
   * Lazy singleton: once a service exists, later calls return it and ignore the given context, so
   * the first caller's context is the one kept. Not synchronized, so concurrent first calls can
   * each build one.
   */
  public static final BrisatoVRService getBrisatoVRService(Context paramContext)
  {
    if (service == null)
      service = new BrisatoVRServiceGL(paramContext, ENGINE_SDK);
    return service;
  }

  public static final BrisatoVRService getBrisatoVRService(GLSurfaceView paramGLSurfaceView, Activity paramActivity)
  {
    if (service == null)
      service = new BrisatoVRServiceGL(paramGLSurfaceView, paramActivity, ENGINE_SDK);
    return service;
  }

  /**
   * Unlike the other getters this is never cached, and it does not touch the shared service field.
   */
  public static BrisatoVRService getBrisatoVRServiceForCardboard(Context paramContext, GLSurfaceView paramGLSurfaceView)
  {
    return new BrisatoVRServiceCardboard(paramContext, paramGLSurfaceView);
  }

  /**
   * No-op when no service exists, because the broadcast needs the service's context.
   */
  public static final void dismissVideoPlayer()
  {
    if (service != null)
    {
      Intent localIntent = new Intent("com.brisato.videofinish");
      service.getContext().sendBroadcast(localIntent);
    }
  }

  /**
   * Returns an empty string rather than null when no service exists, so callers can test with
   * isEmpty.
   */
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
   * The sensor type is fixed on first call from the system property nvr.dlodlo.sensor: only the
   * exact value "1" selects DLODLO, and anything else, including a missing property, selects
   * ANDROID.
   */
  public static final SensorBase getBrisatoSensor(Context paramContext)
  {
    if (nvrSensor == null)
    {
      String str = getSystemProperty("nvr.dlodlo.sensor", "0");
      SensorType localSensorType;
      if ((!TextUtils.isEmpty(str)) && (TextUtils.equals(str, "1")))
        localSensorType = SensorType.DLODLO;
      else
        localSensorType = SensorType.ANDROID;
      if (localSensorType == SensorType.ANDROID)
        nvrSensor = new ValsaTraSensor(paramContext, localSensorType);
      else if (localSensorType == SensorType.DLODLO)
        nvrSensor = new DlodloSensor(localSensorType);
    }
    return nvrSensor;
  }

  /**
   * Command dispatcher for Unity: 0 show, 1 hide, 2 distance (float text), 3 size (integer text),
   * 4 colour. Only case 0 can return true; unknown codes and a missing service return false.
   * Unparsable text throws NumberFormatException.
   */
  public static final boolean gazeApiForUnity(int paramInt, String paramString)
  {
    boolean bool = false;
    if (service != null)
    {
      switch (paramInt)
      {
      case 0:
        bool = service.showGaze();
        break;
      case 1:
        service.hideGaze();
        break;
      case 2:
        service.setGazeDistance(Float.valueOf(paramString).floatValue());
        break;
      case 3:
        service.setGazeSize(Integer.valueOf(paramString).intValue());
        break;
      case 4:
        // colour is passed as "r_g_b"
        String[] arrayOfString = paramString.split("_");
        service.setGazeColor(Float.valueOf(arrayOfString[0]).floatValue(), Float.valueOf(arrayOfString[1]).floatValue(), Float.valueOf(arrayOfString[2]).floatValue());
        break;
      default:
        break;
      }
    }
    return bool;
  }

  public static final void setDisplayQualityForUnity(int paramInt)
  {
    if (service != null)
      service.setDisplayQuality(paramInt);
  }

  public static final void setProjectionNearFarForUnity(float paramFloat1, float paramFloat2)
  {
    if (service != null)
      service.setProjectionNearFar(paramFloat1, paramFloat2);
  }

  public static final void showVideoPlayer(String paramString, int paramInt1, int paramInt2, int paramInt3)
  {
    if (service != null)
    {
      Intent localIntent = new Intent("com.brisato.videostart");
      localIntent.putExtra("PATH", paramString);
      localIntent.putExtra("TYPE_2DOR3D", paramInt1);
      localIntent.putExtra("TYPE_MODEL", paramInt2);
      localIntent.putExtra("TYPE_DECODE", paramInt3);
      service.getContext().startActivity(localIntent);
    }
  }

  public static String getSystemPlatform()
  {
    return getSystemProperty("ro.board.platform", "unknown");
  }

  /**
   * Always replaces any cached service with a new one using engine code 4 (ENGINE_UNREAL), with
   * the activity as both view source and owner.
   */
  public static final String initBrisatoVRServiceForUnreal(Activity paramActivity)
  {
    service = new BrisatoVRServiceGL(paramActivity, paramActivity, ENGINE_UNREAL);
    return service.getResultStr();
  }

  /**
   * Returns [SDK version, Unity jar version, platform id, platform version]; both platform entries
   * are -1 when there is no service or no platform.
   */
  public static final int[] getVersionForUnity()
  {
    int i = -1;
    int j;
    if ((service != null) && (service.getPlatform() != null))
    {
      j = service.getPlatform().getPlatform();
      i = service.getPlatform().getVersion();
    }
    else
    {
      j = -1;
    }
    int[] arrayOfInt = new int[4];
    arrayOfInt[0] = BrisatoVRApi.NVR_SDK_VERSION;
    arrayOfInt[1] = BrisatoVRApi.NVR_UNITY_JAR_VERSION;
    arrayOfInt[2] = j;
    arrayOfInt[3] = i;
    return arrayOfInt;
  }

  /**
   * Same as the Unreal initializer but with engine code 3 (ENGINE_UNITY); it also overwrites the
   * cached service.
   */
  public static final String initBrisatoVRServiceForUnity(Activity paramActivity)
  {
    service = new BrisatoVRServiceGL(paramActivity, paramActivity, ENGINE_UNITY);
    return service.getResultStr();
  }

  /**
   * Negative modes are rejected. Only MODE_NVR (0) reports the app as in VR; any positive mode
   * reports it as not in VR.
   */
  public static final void setAppVRMode(Context paramContext, int paramInt)
  {
    if ((paramContext == null) || (paramInt < 0))
    {
      Log.e(Logger.logTag, "invalid param on set system vr mode");
      return;
    }
    INibiruVRManager localIBrisatoVRManager = (INibiruVRManager)paramContext.getSystemService("nibiruvr");
    if (localIBrisatoVRManager == null)
    {
      Log.e(Logger.logTag, "cannot get system service");
      return;
    }
    boolean bool = paramInt == MODE_NVR;
    localIBrisatoVRManager.reportApplicationInVR(paramContext.getPackageName(), bool);
  }

  /**
   * Reaches the hidden SystemProperties class by reflection, so any failure, such as a denied
   * permission, is only logged.
   */
  public static void setSystemProperty(String paramString1, String paramString2)
  {
    try
    {
      Class<?> localClass = Class.forName("android.os.SystemProperties");
      localClass.getMethod("set", String.class, String.class).invoke(localClass, paramString1, paramString2);
    }
    catch (Exception localException)
    {
      Log.e("ccc", paramString1 + " get failed ," + localException.getLocalizedMessage());
    }
  }

  public static void setSystemParameters(String paramString1, String paramString2)
  {
    if ((service != null) && (service.getBrisatoVRManager() != null))
      service.getBrisatoVRManager().setParameters(paramString1, paramString2);
  }

  /**
   * Any reflection failure returns the given default, so callers always get the default rather
   * than an exception.
   */
  public static String getSystemProperty(String paramString1, String paramString2)
  {
    String str;
    try
    {
      Class<?> localClass = Class.forName("android.os.SystemProperties");
      str = (String)localClass.getMethod("get", String.class, String.class).invoke(localClass, paramString1, paramString2);
    }
    catch (Exception localException)
    {
      Log.e("ccc", paramString1 + " get failed ," + localException.getLocalizedMessage());
      str = paramString2;
    }
    return str;
  }

  /**
   * getAppVsyncOffsetNanos needs API 21, so older devices report an offset of zero.
   */
  public static long getAppVsyncOffsetNanos(Activity paramActivity)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
      return 0L;
    return paramActivity.getWindowManager().getDefaultDisplay().getAppVsyncOffsetNanos();
  }

  /**
   * Maps Surface.ROTATION_0..270 to degrees, for example ROTATION_90 gives 90; any other value gives
   * -1.
   */
  public static int getDisplayOrientation(Activity paramActivity)
  {
    int i = -1;
    int j = paramActivity.getWindowManager().getDefaultDisplay().getRotation();
    if (j == Surface.ROTATION_0)
      i = 0;
    else if (j == Surface.ROTATION_90)
      i = 90;
    else if (j == Surface.ROTATION_180)
      i = 180;
    else if (j == Surface.ROTATION_270)
      i = 270;
    return i;
  }

  public static float getRefreshRate(Activity paramActivity)
  {
    return paramActivity.getWindowManager().getDefaultDisplay().getRefreshRate();
  }

  public enum SensorType
  {
    ANDROID,
    DLODLO
  }

  /**
   * The already-initialized check only logs; the body still runs again, so the crash handler is
   * reinstalled and the settings are re-read on every call.
   */
  public static void initCardboardInfo(Context paramContext)
  {
    if (cardboardInitialized)
      Log.d("ccc", ">>>>>> has initCardboardInfo , just pass it !");
    Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(paramContext));
    cardboardInitialized = true;
    INibiruVRManager localIBrisatoVRManager = (INibiruVRManager)paramContext.getSystemService("nibiruvr");
    if (localIBrisatoVRManager == null)
    {
      Log.d("ccc", "getSystemService is null !!!");
      NvrSupport.trackerSource = TRACKER.ORIGIN;
    }
    else
    {
      String str1 = localIBrisatoVRManager.getParameters("current_nvr_sensor_tracker");
      String str2 = localIBrisatoVRManager.getParameters("nvr.sdk.level");
      // "nvr.sdk.level" equal to "1" turns on the cardboard path; any other value, or null, turns
      // on the fallback service path in BrisatoVRActivity.onCreate.
      if ((str2 != null) && (TextUtils.equals(str2, "1")))
      {
        Log.d("ccc", "use cardboard sdk mode");
        NvrSupport.nvrEnabled = true;
      }
      else
      {
        Log.d("ccc", "use dtr sdk mode");
        NvrSupport.nvrEnabled = false;
      }
      // Without the system service, or unless current_nvr_sensor_tracker is exactly "1", tracking
      // falls back to TRACKER.ORIGIN.
      if ((str1 != null) && (TextUtils.equals(str1, "1")))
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
