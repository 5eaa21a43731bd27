/*
 * Checks how a VR view launches other installed apps and sets the system VR mode. installOtherApp
 * registers a package with a MAIN/LAUNCHER activity, so launch lookups resolve to it. Launch
 * intents must name that package, carry the caller's package and, for the API helpers, a command
 * and data. Without a VR manager, VR-mode and key-handling requests go out as broadcasts; with one
 * installed, they are set on the manager directly.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brisato.vrconfig.NVRConfig;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import standin.Device;
import standin.VRManagerStandIn;

/**
 * Launching other VR apps, and the system VR mode.
 */
public class LaunchTest extends VRTestBase {
    private static final String OTHER_APP = "com.other.vrgame";
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void installOtherApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_APP;
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(OTHER_APP, OTHER_APP + ".MainActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without this filter, the package would have no launcher activity and startIntent would
        // treat it as not launchable.
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
    }

    private BrisatoVRView view() {
        // Setting nvrChecked first lets the view be built without the token check that otherwise
        // throws.
        NvrSupport.nvrChecked = true;
        return new BrisatoVRView(activity);
    }

    @Test
    public void startIntentLaunchesAnInstalledAppTellingItWhoLaunchedIt() {
        installOtherApp();
        BrisatoVRView view = view();

        assertFalse(view.startIntent("com.not.installed"));
        assertTrue(view.startIntent(OTHER_APP));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OTHER_APP, started.getComponent().getPackageName());
        assertEquals(activity.getPackageName(), started.getStringExtra("brisato_vr_pkg"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Exactly one activity was started: the failed call for the missing package started
        // nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutTheOSVRModeAndNKeyAreBroadcastWithItTheyGoToTheVRManager() {
        BrisatoVRView phone = view();
        phone.setSystemVRMode(1);
        phone.regHandleNKey(1);
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(BrisatoVRService.ACTION_VR_MODE, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getBooleanExtra("vr_mode", false));
        assertEquals(BrisatoVRService.ACTION_HANDLE_NKEY, broadcasts.get(1).getAction());
        assertTrue(broadcasts.get(1).getBooleanExtra("brisato_mode", false));
        // Destroying the shared service makes the next view build a new one that finds the VR
        // manager installed below.
        BrisatoVR.destroyBrisatoVRService();

        VRManagerStandIn os = new VRManagerStandIn(new NVRConfig(), "");
        Device.installVRManager(os);
        BrisatoVRView view = view();
        view.setSystemVRMode(0);
        view.regHandleNKey(1);
        assertEquals(0, os.systemVRMode);
        assertTrue(os.appHandlesNKey);
        view.switchSystemVRMode();
        // switchSystemVRMode moves the manager from 0 to 1000; the tests do not give that value a
        // meaning.
        assertEquals(1000, os.systemVRMode);
    }

    @Test
    public void intentHelpersCarryTheCommandAndTheCallerPackage() {
        installOtherApp();

        assertTrue(BrisatoVRApi.sendLaunchIntent(activity, OTHER_APP, "play", "vr://level/2"));
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("play", BrisatoVRApi.getCommandStringFromIntent(launched));
        assertEquals(activity.getPackageName(), BrisatoVRApi.getPackageStringFromIntent(launched));
        assertEquals("vr://level/2", launched.getDataString());
        // A package that is not installed makes the launch helper return false instead of
        // throwing.
        assertFalse(BrisatoVRApi.sendLaunchIntent(activity, "com.not.installed", "play", ""));

        // The receiver class is given explicitly, so the broadcast targets that one component.
        BrisatoVRApi.broadcastIntent(activity, "com.other.ACTION", OTHER_APP, OTHER_APP + ".Receiver", "stop", "");
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(OTHER_APP + ".Receiver", broadcast.getComponent().getClassName());
        assertEquals("stop", BrisatoVRApi.getCommandStringFromIntent(broadcast));

        assertTrue(BrisatoVRApi.isActivityInPackage(activity, OTHER_APP, OTHER_APP + ".MainActivity"));
        assertFalse(BrisatoVRApi.isActivityInPackage(activity, OTHER_APP, OTHER_APP + ".Other"));
        assertFalse(BrisatoVRApi.packageIsInstalled(activity, "com.not.installed"));
        // An intent with no command gives an empty string, not null.
        assertEquals("", BrisatoVRApi.getCommandStringFromIntent(new Intent()));
    }
}
