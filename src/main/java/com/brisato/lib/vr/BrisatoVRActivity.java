/*
 * Base activity that app screens extend to reach the VR runtime. onCreate reads the system VR
 * flags through BrisatoVR.initCardboardInfo. On the non-cardboard path it also binds the shared
 * cached service as a fallback, before the app attaches a view through setNVRView. Most public
 * methods then try the view first and the fallback second. When neither exists they return a
 * neutral value such as false, null, -1 or an empty array. Key events are forwarded to whichever
 * service is active, and getChecker derives an MD5 hex text from the app's signing key.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.INibiruVRManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.brisato.lib.vr.activity.ActivityHelper;
import com.brisato.lib.vr.listener.NVRTrackerListener;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Base activity that routes each call to the attached BrisatoVRView when one is set, and otherwise
 * to fallbackService, which exists only when NvrSupport.nvrEnabled is false at creation.
 */
public class BrisatoVRActivity extends Activity
{
  public static final String TAG = "ccc";
  /**
   * Taken from the process-wide BrisatoVR cache, so other activities may share the same object;
   * setActivity rebinds it to this activity.
   */
  private BrisatoVRService fallbackService;
  /**
   * Set only by setNVRView. Once set, it takes priority over fallbackService in each delegating
   * method.
   */
  private BrisatoVRView brisatoVRView;

  // Extracts the modulus text from the signing certificate's public key.
  private static String getPublicSig(byte[] paramArrayOfByte)
  {
    String str4;
    if (paramArrayOfByte == null)
    {
      str4 = null;
    }
    else
    {
      try
      {
        str4 = ((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(paramArrayOfByte))).getPublicKey().toString();
        // Only the text after the first "modulus" is kept. The code then strips literal
        // backslash-n pairs (not newlines), drops the first character, cuts the text before
        // "public" and removes commas. If the key text has no "modulus", it is returned whole.
        String[] arrayOfString = str4.split("modulus");
        if (arrayOfString.length > 1)
        {
          str4 = arrayOfString[1].replace("\\n", "").substring(1).trim();
          str4 = str4.split("public")[0].replace("\\n", "").replace(",", "").trim();
        }
      }
      catch (CertificateException localCertificateException)
      {
        localCertificateException.printStackTrace();
        Logger.error(localCertificateException.toString());
        str4 = null;
      }
    }
    return str4;
  }

  /**
   * Returns 32 lowercase hex characters. It returns null for null input and "-1" when MD5 is
   * unavailable.
   */
  private static String md5(String paramString)
  {
    if (paramString == null)
      return null;
    try
    {
      MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
      localMessageDigest.update(paramString.getBytes());
      byte[] arrayOfByte = localMessageDigest.digest();
      StringBuffer localStringBuffer = new StringBuffer();
      for (int i = 0; i < arrayOfByte.length; i++)
      {
        String str = Integer.toHexString(arrayOfByte[i] & 0xFF);
        // Integer.toHexString drops leading zeros, so a byte 0x0A gives "a", which is padded to
        // "0a".
        while (str.length() < 2)
          str = "0" + str;
        localStringBuffer.append(str);
      }
      return localStringBuffer.toString();
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      Logger.error(localNoSuchAlgorithmException.toString());
      localNoSuchAlgorithmException.printStackTrace();
      return "-1";
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    int keyCode = event.getKeyCode();
    int action = event.getAction();
    // key code and action packed into one value: code + action * 1000
    if (getBrisatoVRService() != null)
      getBrisatoVRService().setIntKeyValue(BrisatoVRService.NVR_KEYEVENT_DISPATCH, keyCode + action * 1000);
    return super.dispatchKeyEvent(event);
  }

  public int getAPILevel()
  {
    // Without a view this reports level 1.
    if (this.brisatoVRView == null)
      return 1;
    return this.brisatoVRView.getAPILevel();
  }

  public TRACKER getCardboardTrackerType()
  {
    return NvrSupport.trackerSource;
  }

  public String getChannelCode()
  {
    if (getNVRManagerService() == null)
      return null;
    return getNVRManagerService().getChannelCode();
  }

  protected String getChecker(Context paramContext)
  {
    String result = null;
    if (paramContext != null)
    {
      String str = paramContext.getPackageName();
      try
      {
        PackageManager localPackageManager = paramContext.getPackageManager();
        // 64 is PackageManager.GET_SIGNATURES, and only the first signature is used. Any failure,
        // such as a missing package, leaves the result null.
        Signature[] arrayOfSignature = localPackageManager.getPackageInfo(str, 64).signatures;
        byte[] localObject = arrayOfSignature[0].toByteArray();
        result = md5(getPublicSig(localObject));
      }
      catch (Exception localException)
      {
        Logger.error(localException.toString());
      }
    }
    return result;
  }

  public Gaze getGaze()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.getGaze();
    return null;
  }

  public int getInputKey(int key)
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.getInputKey(key);
    return -1;
  }

  public float[] getNVRConfigArray()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.getNVRConfigArray();
    // Returns an empty array rather than null, so callers can read its length without a check.
    return new float[0];
  }

  public INibiruVRManager getNVRManagerService()
  {
    // The view's service wins over the fallback. A view that has no service still falls through to
    // the fallback.
    if ((this.brisatoVRView != null) && (this.brisatoVRView.getBrisatoVRService() != null))
      return this.brisatoVRView.getBrisatoVRService().getBrisatoVRManager();
    if (this.fallbackService != null)
      return this.fallbackService.getBrisatoVRManager();
    return null;
  }

  public BrisatoVRService getBrisatoVRService()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.getBrisatoVRService();
    return this.fallbackService;
  }

  public BrisatoVRView getBrisatoVRView()
  {
    return this.brisatoVRView;
  }

  public String getStoreChannel()
  {
    if (getNVRManagerService() == null)
      return null;
    return getNVRManagerService().getParameters("current_nvr_store_channel");
  }

  public void hideGaze()
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.hideGaze();
  }

  public void interceptTrackerReset(boolean intercept)
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.interceptTrackerReset(intercept);
    else if (this.fallbackService != null)
    {
      // On the fallback path, true maps to interceptTrackerResetRev and false to
      // resumeTrackerResetRev.
      if (intercept)
        this.fallbackService.interceptTrackerResetRev();
      else
        this.fallbackService.resumeTrackerResetRev();
    }
  }

  public boolean isDistortionEnable()
  {
    if (getNVRManagerService() == null)
      return false;
    return getNVRManagerService().isEnableDistortion();
  }

  public boolean isEnableDirectRender()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.isEnableDirectRender();
    if (this.fallbackService != null)
      return this.fallbackService.isEnableDirectRender();
    return false;
  }

  public boolean isMobileEnv()
  {
    // Always false here, which keeps NvrSupport.nvrChecked false in onCreate unless a subclass
    // overrides it.
    return false;
  }

  public boolean isStoreOversea()
  {
    if (getNVRManagerService() == null)
      return false;
    // Boolean.parseBoolean is true only for "true" in any case, so a missing parameter reads as false.
    return Boolean.parseBoolean(getNVRManagerService().getParameters("current_nvr_store_oversea"));
  }

  public boolean isSupportDTR()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.isSupportDTR();
    if (this.fallbackService != null)
      return this.fallbackService.isSupportDTR();
    return false;
  }

  public boolean isSupportDirectRender()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.isSupportDirectRender();
    if (this.fallbackService != null)
      return this.fallbackService.isSupportDirectRender();
    return false;
  }

  public boolean isSupportMultiView()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.isSupportMultiView();
    if (this.fallbackService != null)
      return this.fallbackService.isSupportMultiView();
    return false;
  }

  public boolean isSupportMultiView2()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.isSupportMultiView2();
    if (this.fallbackService != null)
      return this.fallbackService.isSupportMultiView2();
    return false;
  }

  public void lockTrackerToFront()
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.lockTrackerToFront();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The title bar must be turned off before any content view is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    String str;
    if (getIntent() == null)
      str = null;
    else
      str = getIntent().getStringExtra("brisato_pkg");
    // True only when isMobileEnv is true and the brisato_pkg extra contains "brisato".
    NvrSupport.nvrChecked = (isMobileEnv()) && (str != null) && (str.contains("brisato"));
    super.onCreate(savedInstanceState);
    // Must run before the nvrEnabled check below, because this call sets that flag from the system
    // service.
    BrisatoVR.initCardboardInfo(this);
    if (!NvrSupport.nvrEnabled)
    {
      // Because the service is cached, a second activity gets the same instance, which setActivity
      // then rebinds to it.
      this.fallbackService = BrisatoVR.getBrisatoVRService(this);
      this.fallbackService.setActivity(this);
    }
    ActivityHelper.getInstance().requestActivityService(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    // The view pauses before the activity does, and on resume it restarts only after
    // super.onResume, so the two orders mirror each other.
    if (this.brisatoVRView != null)
      this.brisatoVRView.onPause();
    super.onPause();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (this.brisatoVRView != null)
      this.brisatoVRView.onResume();
  }

  public void regHandleNKey(int key)
  {
    if (this.brisatoVRView != null)
    {
      this.brisatoVRView.regHandleNKey(key);
      return;
    }
    Log.e("ccc", "regHandleNKey failed, mView is null ," + key);
  }

  public void setDisplayQuality(int quality)
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.setDisplayQuality(quality);
  }

  public void setEnableDirectRender(boolean enable)
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.setEnableDirectRender(enable);
    else if (this.fallbackService != null)
      this.fallbackService.setEnableDirectRender(enable);
  }

  public void setEnableFPS(boolean enable)
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.setEnableFPS(enable);
    else if (this.fallbackService != null)
      this.fallbackService.setEnableFPS(enable);
  }

  public void setGameMode(boolean enable)
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.setGameMode(enable);
  }

  public boolean setHwcComposePolicy(int policy)
  {
    if (getNVRManagerService() == null)
      return false;
    // Returning true only means the parameter was handed to a manager.
    getNVRManagerService().setParameters("current_nvr_hwccompose_policy", String.valueOf(policy));
    return true;
  }

  public void setNVRTrackerListener(NVRTrackerListener listener)
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.setNVRTrackerListener(listener);
    else if (this.fallbackService != null)
      this.fallbackService.setNVRTrackerListener(listener);
  }

  public void setNVRView(BrisatoVRView view)
  {
    // Once assigned, the view overrides the fallback in every delegating method, and it also
    // becomes the content view.
    this.brisatoVRView = view;
    if (this.fallbackService != null)
      this.fallbackService.setActivity(this);
    setContentView(view);
  }

  public void setSystemVRMode(int mode)
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.setSystemVRMode(mode);
  }

  public void setUseVREngine(boolean use)
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.setUseVREngine(use);
    else if (this.fallbackService != null)
      this.fallbackService.setUseVREngine(use);
    else if (NvrSupport.nvrEnabled)
      NvrSupport.nvrAvailable = use;
  }

  public boolean showGaze()
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.showGaze();
    return false;
  }

  public boolean startIntent(Intent intent)
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.startIntent(intent);
    if (this.fallbackService != null)
      return this.fallbackService.startIntent(intent);
    // Returns false when neither a view nor a fallback exists to start the intent.
    return false;
  }

  public boolean startIntent(String packageName)
  {
    if (this.brisatoVRView != null)
      return this.brisatoVRView.startIntent(packageName);
    if (this.fallbackService != null)
      return this.fallbackService.startIntent(packageName);
    return false;
  }

  public void switchSystemVRMode()
  {
    if (this.brisatoVRView != null)
      this.brisatoVRView.switchSystemVRMode();
  }
}
