/*
 * Static helpers that a VR activity uses to talk to other packages and to read device state. Three
 * senders build an intent the same way: they put the command and the caller's package name in the
 * nvr_intent_cmd and nvr_intent_pkg extras and may add a data URI. broadcastIntent broadcasts that
 * intent, while sendIntentFromNative and sendLaunchIntent start it as an activity through
 * sendIntent. The receiving side reads the extras back with getCommandStringFromIntent and
 * getPackageStringFromIntent. Other helpers query the package manager, display metrics, rotation
 * and system settings, or post finish and fullscreen calls to the UI thread. The only state that
 * changes at run time is the cached language string.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

class BrisatoVRApi {
    /**
     * Extra keys shared by every sender below and by the two getters that read them back, so both
     * sides must agree on these names.
     */
    static final String INTENT_NVR_PKG 		= "nvr_intent_pkg";
    static final String INTENT_NVR_CMD 		= "nvr_intent_cmd";
    static int NVR_JAR_RELEASE_DATE = 20170911;
    static int NVR_UNITY_JAR_VERSION = 170524;
    /**
     * ServiceListener.getSdkVersion reports this value to the service; it starts at -1 and is not
     * final.
     */
    static int NVR_SDK_VERSION = -1;
    static int NVR_JAR_VERSION = 222;
    static final String TAG = Logger.logTag;

    /**
     * Language cache, filled lazily by getCurrentLanguage and overwritten by setCurrentLanguage;
     * null and empty both count as unset.
     */
    private static String currentLanguage = null;

    /**
     * Sends a broadcast that carries the command, the caller's package and an optional data URI,
     * and returns nothing, so delivery is not confirmed.
     */
    static void broadcastIntent( final Activity activity, final String broadcast, String toPackage, String toActivity, String cmd, String uri )
    {
        Log.d(TAG, "broadcastIntent: action: '" + broadcast + "' toPackage: '" + toPackage + "/" + toActivity + "' command: '" + cmd + "' uri: '" + uri + "'");

        Intent intent = new Intent( broadcast );
        // Targets a component only when both package and activity are non-empty; for example, a
        // package with an empty activity gives an implicit broadcast matched by action alone.
        if ( ( toPackage != null ) && ( ! toPackage.isEmpty() ) && ( toActivity != null ) && ( ! toActivity.isEmpty() ) )
        {
            ComponentName destination = new ComponentName(toPackage, toActivity);
            intent.setComponent(destination);
            Log.d(TAG, "Sending explicit broadcast: " + destination.flattenToString());
        }

        // An empty uri leaves the intent without data.
        if ( uri.length() > 0 )
        {
            intent.setData( Uri.parse( uri ) );
        }

        intent.putExtra( INTENT_NVR_CMD, cmd );
        // Uses the application's package name, which getPackageStringFromIntent on the receiving
        // side turns back into the sender's identity.
        intent.putExtra( INTENT_NVR_PKG, activity.getApplicationContext().getPackageName() );
        activity.sendBroadcast( intent );
    }

    /**
     * Maps an adb key to a service setter. For FPS and DISTORTION, only a value of 1 enables and
     * any other value disables; LOG and TRACE pass the raw value through.
     */
    public static void parseAdbCMD( BrisatoVRService s, String key, int value)
    {
	Log.d("ccc", "ACTION_ADB_CMD : key[" + key + "],value[" + value + "]");
        if ("FPS".equals(key)) {
            s.setEnableFPS(1 == value);
        } else if ("DISTORTION".equals(key)) {
            s.setDistortionEnable(1 == value);
        } else if ("LOG".equals(key)) {
            s.setIntKeyValue(BrisatoVRService.NVR_ENABLE_LOG, value);
        } else if ("TRACE".equals(key)) {
            s.setIntKeyValue(BrisatoVRService.NVR_ENABLE_TRACE, value);
        } else {
            // Any other key is read as a numeric key id, so "12" gives setIntKeyValue(12, value);
            // a key that is not a number logs the parse error and still calls setIntKeyValue with
            // -1.
            int k = -1;
            try {
                k = Integer.parseInt(key);
            } catch (Exception e) {
                Log.e("ccc", e.getLocalizedMessage() );
            }
            s.setIntKeyValue(k, value);
        }

    }

    /**
     * Returns "" both for a null intent and for a missing extra, so callers can compare the result
     * without null checks.
     */
    public static String getCommandStringFromIntent( Intent aIntent )
    {
        String command = "";
        if ( aIntent != null )
        {
            command = aIntent.getStringExtra(INTENT_NVR_CMD);
            if ( command == null )
            {
                command = "";
            }
        }
        return command;
    }

    static String getCurrentLanguage()
    {
        // An empty cache also triggers a reload, so after setCurrentLanguage("") the next call
        // reads the default locale again (for example "en").
        if ( (currentLanguage == null) || currentLanguage.isEmpty() )
        {
            currentLanguage = Locale.getDefault().getLanguage();
        }
        return currentLanguage;
    }

    static float getDisplayHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The int pixel count divided by the float dpi gives float inches, and 0.0254 turns inches
        // into meters: 1920 px at 480 dpi is 4 in, which is 0.1016 m.
        float heightInches = dm.heightPixels / dm.ydpi;
        float heightMeters = heightInches * 0.0254f;
        return heightMeters;
    }

    static float getDisplayWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Same conversion on the horizontal axis: 1080 px at 480 dpi is 2.25 in, which is 0.05715
        // m.
        float widthInches = dm.widthPixels / dm.xdpi;
        float widthMeters = widthInches * 0.0254f;
        return widthMeters;
    }

    /**
     * Returns null both when the package is not installed (the lookup throws and is logged) and
     * when the package has no launcher activity.
     */
    static Intent getLaunchIntentForPackage(Context context, String packageName)
    {
        Intent launchIntent;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            String pkgName = pInfo.applicationInfo.packageName;
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
            if (launchIntent != null) {
                // A new-task flag is set so the intent can be started from a context that is not
                // an activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } catch (PackageManager.NameNotFoundException e) {
            launchIntent = null;
            Log.e("ccc", "getLaunchIntentForPackage Failed NameNotFoundException, pkg = " + packageName
                          + " , " + e.getMessage());
        }
        return launchIntent;
    }

    /**
     * A negative version means the meta-data lookup failed, so it falls back to 2. Version 3 gives
     * "libnvr_v3.so" with prefix and suffix, and "nvr_v3" without them.
     */
    static String getNVRLib(Context context, boolean addPrefixSuffix) {
        int version = getNVRLibVersion(context);
        if (version < 0)
            version = 2;
        Log.v(Logger.logTag, "NVR Loader Ver: " + version);
        return addPrefixSuffix ? ("libnvr_v" + version + ".so") : ("nvr_v" + version);
    }

    /**
     * Reads the integer meta-data BrisatoVRVersion of the caller's own application. Returns -1
     * when there is no meta-data bundle or the lookup throws, and 2 when the bundle exists but
     * lacks the key.
     */
    static int getNVRLibVersion(Context context) {
        int version = -1;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                                          context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null) {
                Bundle bundle = appInfo.metaData;
                if (bundle != null) {
                    version = bundle.getInt("BrisatoVRVersion", 2);
                } else {
                    Log.w(Logger.logTag, "cannot load core lib version: no set");
                }
            } else {
                Log.e(Logger.logTag, "cannot load core lib version: error");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Mirror of getCommandStringFromIntent for the sender-package extra, with the same ""
     * fallback.
     */
    public static String getPackageStringFromIntent( Intent aIntent )
    {
        String pkgName = "";
        if ( aIntent != null )
        {
            pkgName = aIntent.getStringExtra(INTENT_NVR_PKG);
            if ( pkgName == null )
            {
                pkgName = "";
            }
        }
        return pkgName;
    }

    /*
     * Check for the given activity in the given package
     *
     * Returns true if the given activity exists in the given package on this
     * device
     */
    static boolean isActivityInPackage( Activity activity, String packageName,
                                        String activityName )
    {
        boolean rVal = false;
        Log.d(TAG, "isActivityInPackage( '" + packageName + "', '" + activityName + "' )");

        PackageManager pm = activity.getPackageManager();
        try
        {
            // check if the activity is in the selected package
            int flags = PackageManager.GET_ACTIVITIES;
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            if (packageInfo == null)
            {
                Log.d(TAG, "Could not get package info for " + packageName + "!");
            }
            else
            {
                ActivityInfo[] list = packageInfo.activities;
                if (list != null)
                {
                    int count = packageInfo.activities.length;
                    for (int i = 0; i < count; ++i)
                    {
                        Log.d(TAG, "activity[" + i + "] = " + packageInfo.activities[i]);
                        if (packageInfo.activities[i] != null)
                        {
                            // Matches ActivityInfo.name exactly, skips null entries and stops at
                            // the first hit.
                            if (packageInfo.activities[i].name.equals(activityName))
                            {
                                Log.d(TAG, "Found activity " + activityName + " in package " + packageName + "!");
                                rVal = true;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    Log.d(TAG, "Package " + packageName + "has no activities!");
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.d(TAG, "isActivityInPackage: package " + packageName + " does NOT exist on device!");
        }
        return rVal;
    }

    static boolean isLandscapeApp(Activity activity)
    {
        // Rotation 90 or 270 counts as landscape; rotations 0 and 180 return false.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Log.d(TAG, "getRotation():" + rotation);
        return ((rotation == Surface.ROTATION_90)
                || (rotation == Surface.ROTATION_270));
    }

    static boolean isTime24HourFormat(Activity activity)
    {
        String value = Settings.System.getString(activity.getContentResolver(),
                       Settings.System.TIME_12_24);
        // Any non-empty value other than "12" counts as 24-hour, so "24" gives true, while a null
        // or empty setting gives false.
        return (value != null) && ! value.isEmpty() && ! value.equals("12");
    }

    static boolean packageIsInstalled(Activity activity, String pkg_name)
    {
        PackageManager pm = activity.getPackageManager();
        boolean installed;
        try
        {
            // Only whether the lookup throws NameNotFoundException decides the result; the
            // returned info is not used.
            PackageInfo info = pm.getPackageInfo(pkg_name, PackageManager.GET_META_DATA);
            installed = true;
            Log.d(TAG, "Package " + pkg_name + " exists on device");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
            Log.d(TAG, "Package " + pkg_name + " does NOT exist on device");
        }
        return installed;
    }

    /**
     * Returns true once startActivity returns. A null intent gives false without starting
     * anything, and any exception is logged and also gives false.
     */
    static boolean sendIntent(Activity activity, Intent intent)
    {
        boolean rVal = false; // default

        try
        {
            if ( intent != null )
            {
                // This extra name differs from INTENT_NVR_PKG, so an intent built by the helpers
                // above carries the caller's package under both keys.
                intent.putExtra( "brisato_vr_pkg", activity.getPackageName() );

                // The no-animation flag and overridePendingTransition(0, 0) together suppress the
                // transition on both the incoming and outgoing side.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.startActivity(intent);

                activity.overridePendingTransition(0, 0);

                rVal = true;
            }
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(Logger.logTag, "startActivity " + intent + " not found!");
        }
        catch (Exception e)
        {
            Log.e(Logger.logTag, "sendIntentFromNative threw exception " + e);
        }
        return rVal;
    }

    /**
     * Builds the same intent as broadcastIntent but starts it as an activity, and returns
     * sendIntent's result.
     */
    static boolean sendIntentFromNative( final Activity activity, final String broadcast, String toPackage, String toActivity, String cmd, String uri)
    {
        Log.d(TAG, "SendIntentFromNative: action: '" + broadcast + "' toPackage: '" + toPackage + "/" + toActivity + "' command: '" + cmd + "' uri: '" + uri + "'");

        Intent intent = new Intent( broadcast );
        if ( (toPackage != null) && (!toPackage.isEmpty()) && (toActivity != null) && (!toActivity.isEmpty()) )
        {
            ComponentName destination = new ComponentName(toPackage, toActivity);
            intent.setComponent(destination);
            Log.d(TAG, "Sending explicit intent: " + destination.flattenToString());
        }

        if ( uri.length() > 0 )
        {
            intent.setData( Uri.parse( uri ) );
        }

        intent.putExtra( INTENT_NVR_CMD, cmd );
        intent.putExtra( INTENT_NVR_PKG, activity.getApplicationContext().getPackageName() );
        return sendIntent(activity, intent);
    }

    /**
     * Starts the target package's launcher activity with the command and caller extras. Returns
     * false when the package has no launch intent, including when it is not installed.
     */
    static boolean sendLaunchIntent( Activity activity, String toPackage, String cmd, String uri )
    {
        Log.d(TAG, "sendLaunchIntent: '" + toPackage + "' command: '" + cmd + "' uri: '" + uri + "'");
        Intent toPackagesLaunchIntent = activity.getPackageManager().getLaunchIntentForPackage( toPackage );
        boolean returnValue = false;
        if ( toPackagesLaunchIntent == null )
        {
            Log.d(TAG, "sendLaunchIntent: null destination activity");
        }
        else
        {
            toPackagesLaunchIntent.putExtra( INTENT_NVR_CMD, cmd );
            toPackagesLaunchIntent.putExtra( INTENT_NVR_PKG, activity.getApplicationContext().getPackageName() );

            if ( uri.length() > 0 )
            {
                toPackagesLaunchIntent.setData( Uri.parse( uri ) );
            }

            returnValue = sendIntent(activity, toPackagesLaunchIntent);
        }
        return returnValue;
    }

    //
    //  Activity management
    //

    static void finishAffinityOnUiThread(final Activity activity)
    {
        // Posting to the UI thread lets callers on other threads end the activity. finishAffinity
        // also finishes the activities below this one in the task that share its affinity, and the
        // zero transition removes the exit animation.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d(TAG, "finishAffinityOnUiThread calling finish()");
                activity.finishAffinity();
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Finishes only this activity, posted to the UI thread with the exit animation suppressed.
     */
    static void finishOnUiThread(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d(TAG, "finishOnUiThread calling finish()");
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * The fullscreen window flag is added on the UI thread, so this call may come from any thread.
     */
    static void setActivityWindowFullscreen(final Activity activity)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d(TAG, "getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN )");
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }

    /**
     * Overrides the locale-derived value; a null or empty argument makes getCurrentLanguage read
     * the default locale again.
     */
    static void setCurrentLanguage(String language)
    {
        currentLanguage = language;
        Log.d(TAG, "Current language set to '" + currentLanguage + "'.");
    }

}
