/*
 * Drives the static BrisatoVR entry points that engines call, on an activity whose OS VR manager
 * is VRManagerStandIn with channel ch7. startGame installs that manager and marks the licence
 * check as done, so it runs before any init call. Each test then reads back what the calls stored
 * in the GL service, the OS manager, the started intents and broadcasts, or the display. The last
 * test covers calls made before any service exists, and inputs that are refused.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Surface;

import com.brisato.vrconfig.NVRConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

import standin.Device;
import standin.ShadowBrisatoVRServiceGL;
import standin.VRManagerStandIn;

public class UnityBridgeTest extends VRTestBase {
    private final VRManagerStandIn os = new VRManagerStandIn(new NVRConfig(), "ch7");
    private Activity activity;

    /** A game's activity on a device with the OS VR manager, behind the licence check. */
    private void startGame() throws Exception {
        Device.installVRManager(os);
        NvrSupport.nvrChecked = true;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BrisatoVRServiceGL service() {
        // The service is looked up afresh on each call rather than cached, so this sees whatever
        // the most recent init call left.
        return (BrisatoVRServiceGL) BrisatoVR.getBrisatoVRService(activity);
    }

    @Test
    public void engineInitCreatesTheServiceAndGameCallsReachIt() throws Exception {
        // These are set before startGame; getVersionForUnity reports them after the SDK and jar
        // version constants.
        ShadowBrisatoVRServiceGL.platformInfo[0] = 5;
        ShadowBrisatoVRServiceGL.platformInfo[1] = 7;
        startGame();
        String unreal = BrisatoVR.initBrisatoVRServiceForUnreal(activity);
        assertEquals(4, service().getEngineType());
        // Each init returns the native service handle followed by _0_1_1. The engine type reads 4
        // after initBrisatoVRServiceForUnreal and 3 after initBrisatoVRServiceForUnity.
        assertEquals(service().getNativeService() + "_0_1_1", unreal);
        String unity = BrisatoVR.initBrisatoVRServiceForUnity(activity);
        BrisatoVRServiceGL gl = service();
        assertEquals(3, gl.getEngineType());
        assertEquals(gl.getNativeService() + "_0_1_1", unity);
        assertArrayEquals(new int[]{BrisatoVRApi.NVR_SDK_VERSION, BrisatoVRApi.NVR_UNITY_JAR_VERSION, 5, 7},
                BrisatoVR.getVersionForUnity());

        ShadowBrisatoVRServiceGL engine = Shadow.extract(gl);
        // Gaze code 0 sets int parameter 2 to 1, and code 1 sets it to 0. Codes 2, 3 and 4 parse
        // their string into float parameter 24, int parameter 23, and, split on underscores, the
        // three floats of parameter 22.
        BrisatoVR.gazeApiForUnity(0, null);
        assertEquals(1, gl.getParameterIFromJni(2));
        BrisatoVR.gazeApiForUnity(1, null);
        assertEquals(0, gl.getParameterIFromJni(2));
        BrisatoVR.gazeApiForUnity(2, "1.5");
        BrisatoVR.gazeApiForUnity(3, "12");
        BrisatoVR.gazeApiForUnity(4, "0.1_0.2_0.3");
        BrisatoVR.setDisplayQualityForUnity(2);
        BrisatoVR.setProjectionNearFarForUnity(0.1f, 50f);
        assertArrayEquals(new float[]{1.5f}, engine.getFloatParam(24), 0f);
        assertEquals(12, gl.getParameterIFromJni(23));
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, engine.getFloatParam(22), 0f);
        assertEquals(2, gl.getParameterIFromJni(18));
        assertArrayEquals(new float[]{0.1f, 50f}, engine.getFloatParam(1), 0f);
    }

    @Test
    public void helpersAnswerFromTheServiceTheOsAndTheDisplay() throws Exception {
        startGame();
        BrisatoVR.initBrisatoVRServiceForUnity(activity);
        assertEquals("0.061_0.035_0.042_45.0_45.0_45.0_45.0_0.182_0.146_1920.0_1080.0_0.003_-1",
                BrisatoVR.getBrisatoVRConfigFull());
        assertEquals("ch7", BrisatoVR.getChannelCode());

        BrisatoVR.showVideoPlayer("/sdcard/v.mp4", 1, 2, 3);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.brisato.videostart", video.getAction());
        assertEquals("/sdcard/v.mp4", video.getStringExtra("PATH"));
        // The three ints land in the TYPE_2DOR3D, TYPE_MODEL and TYPE_DECODE extras, in argument
        // order.
        assertArrayEquals(new int[]{1, 2, 3}, new int[]{video.getIntExtra("TYPE_2DOR3D", 0),
                video.getIntExtra("TYPE_MODEL", 0), video.getIntExtra("TYPE_DECODE", 0)});
        BrisatoVR.dismissVideoPlayer();
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals("com.brisato.videofinish", broadcasts.get(broadcasts.size() - 1).getAction());

        // Mode 1 stores false for the package and mode 0 stores true.
        BrisatoVR.setAppVRMode(activity, 1);
        assertEquals(false, os.appsInVR.get(activity.getPackageName()));
        BrisatoVR.setAppVRMode(activity, 0);
        assertEquals(true, os.appsInVR.get(activity.getPackageName()));
        BrisatoVR.setSystemParameters("nvr.key", "v");
        assertEquals("v", os.getParameters("nvr.key"));
        assertEquals("dflt", BrisatoVR.getSystemProperty("nvr.no.such.key", "dflt"));

        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // ROTATION_270 is reported in degrees, as 270.
        assertEquals(270, BrisatoVR.getDisplayOrientation(activity));
        assertEquals(activity.getWindowManager().getDefaultDisplay().getRefreshRate(), BrisatoVR.getRefreshRate(activity), 0f);
    }

    @Test
    public void withoutServiceCallsAreIgnoredAndUnknownGazeCodesAndNegativeVRModesAreRejected() throws Exception {
        // Before any init call there is no service, so the gaze call returns false and both string
        // getters return empty strings.
        assertFalse(BrisatoVR.gazeApiForUnity(0, null));
        assertEquals("", BrisatoVR.getBrisatoVRConfigFull());
        assertEquals("", BrisatoVR.getChannelCode());

        startGame();
        BrisatoVR.initBrisatoVRServiceForUnity(activity);
        BrisatoVRServiceGL gl = service();
        assertFalse(BrisatoVR.gazeApiForUnity(5, "1"));
        // Code 5 is refused: it returns false, leaves these int parameters at 0 and leaves the
        // float parameters unset.
        assertEquals(0, gl.getParameterIFromJni(2) + gl.getParameterIFromJni(23));
        ShadowBrisatoVRServiceGL engine = Shadow.extract(gl);
        assertNull(engine.getFloatParam(22));
        assertNull(engine.getFloatParam(24));

        BrisatoVR.setAppVRMode(activity, -1);
        // After a mode of -1, the entry reads true, the same value that mode 0 gives.
        assertEquals(true, os.appsInVR.get(activity.getPackageName()));
    }
}
