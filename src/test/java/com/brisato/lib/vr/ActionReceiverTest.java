/*
 * Each test builds a view on a plain Robolectric activity, resumes it and gives it a 1920x1080
 * surface through GLHost. It then sends broadcasts and idles the main looper so that the receiver
 * has run before the assertions. Tracker reset, helper show and hide, and the adb command keys are
 * covered, each read back through the renderer, the listeners or the service's getters.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.Matrix;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.GLHost;

/**
 * The broadcast commands that the GL service's receiver takes once resumed.
 */
public class ActionReceiverTest extends VRTestBase {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> heard = new ArrayList<>();
    private BrisatoVRView view;
    private BrisatoVRServiceGL service;
    private RecordingRenderer renderer;
    private GLHost host;
    /**
     * Sensor time in nanoseconds, starting at 1 s; each gyroscope sample moves it on by 100 ms.
     */
    private long time = 1_000_000_000L;

    @Before
    public void resumeView() {
        NvrSupport.nvrChecked = true;
        view = new BrisatoVRView(activity);
        service = (BrisatoVRServiceGL) view.getBrisatoVRService();
        renderer = new RecordingRenderer();
        view.setNVRRenderer(renderer);
        // The listener stores its flag as text so that the test can assert both the order and the
        // values.
        view.setNVRTrackerListener(pressed -> heard.add("reset trigger " + pressed));
        view.onResume();
        host = new GLHost(view);
        host.surface(1920, 1080);
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so without this idle the receiver would not
        // yet have run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two samples at 3 rad/s about the vertical axis turn the head; then the reset is sent and one
     * frame is drawn so that the renderer records the resulting head view, which is returned.
     */
    private float[] headAfterTurnAndReset() {
        Device.sendGyroscope(time += 100_000_000L, 0, 3, 0);
        Device.sendGyroscope(time += 100_000_000L, 0, 3, 0);
        send(new Intent(BrisatoVRService.ACTION_TRACKER_RESET));
        host.frames(1);
        return renderer.heads.get(renderer.heads.size() - 1);
    }

    @Test
    public void trackerResetRecentresUnlessInterceptedAndAlwaysTellsTheListener() {
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);

        // Without interception the reset brings the head back to identity.
        assertArrayEquals(identity, headAfterTurnAndReset(), 1e-6f);
        view.interceptTrackerReset(true);
        // While resets are intercepted the turn stays, so element 0, the cosine of the turn, is no
        // longer 1.
        assertNotEquals(1f, headAfterTurnAndReset()[0], 1e-3f);

        // The listener hears both resets, first with false and then with true once the reset is
        // intercepted.
        assertEquals(Arrays.asList("reset trigger false", "reset trigger true"), heard);
    }

    @Test
    public void helperBroadcastShowsAndHidesTheHelper() {
        service.registerHelperCallback(new NVRHelperCallback() {
            @Override
            public void onHelperShow() {
                heard.add("show");
            }

            @Override
            public void onHelperHide() {
                heard.add("hide");
            }
        });

        // Act 0 shows the helper and act 1 hides it.
        send(new Intent(BrisatoVRService.ACTION_HELPER).putExtra("act", 0));
        send(new Intent(BrisatoVRService.ACTION_HELPER).putExtra("act", 1));

        assertEquals(Arrays.asList("show", "hide"), heard);
    }

    private void adb(String key, int value) {
        send(new Intent(BrisatoVRService.ACTION_ADB_CMD).putExtra("CMD_KEY", key).putExtra("CMD_VALUE", value));
    }

    @Test
    public void adbCommandsSetFpsDistortionLogTraceAndNumericKeys() {
        adb("FPS", 1);
        adb("DISTORTION", 1);
        adb("LOG", 3);
        adb("TRACE", 1);
        // A numeric key is stored under its number; the time-warp assertion below reads key 33.
        adb("33", 1);
        adb("not-a-key", 7);

        assertTrue(service.isEnableFPS());
        assertTrue(service.isDistortionEnabled());
        // LOG is stored under int key 39 and TRACE under key 40.
        assertEquals(3, service.getIntValue(39));
        assertEquals(1, service.getIntValue(40));
        assertTrue(service.isTimeWarpEnabled());
        assertEquals("a key that is not a number is taken as -1", 7, service.getIntValue(-1));
    }
}
