/*
 * Drives the phone frame loop through the native engine and checks what the app's renderer
 * receives. Each test builds a view on an activity, attaches a renderer and resumes. A GL host
 * gives it a 1920x1080 surface and runs frames, with gyroscope samples in between. The tests check
 * the call order, per-eye view matrices offset by half the IPD, the perspective projection, the
 * eye order, and refusal when the app is not verified.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import standin.Device;
import standin.GLHost;
import standin.ShadowBrisatoVRServiceGL;

/**
 * The frame loop on a phone, through the native engine.
 */
public class GLPathTest extends VRTestBase {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The first frame runs before any gyroscope data, so heads.get(0) is unturned and heads.get(1)
     * carries the turn.
     */
    private RecordingRenderer startView() {
        NvrSupport.nvrChecked = true;
        BrisatoVRView view = new BrisatoVRView(activity);
        RecordingRenderer renderer = new RecordingRenderer();
        view.setNVRRenderer(renderer);
        view.onResume();
        GLHost host = new GLHost(view);
        host.surface(1920, 1080);
        host.frames(1);
        Device.sendGyroscope(1_000_000_000L, 0, 2, 0);
        Device.sendGyroscope(1_100_000_000L, 0, 2, 0);
        host.frames(1);
        return renderer;
    }

    @Test
    public void eachFrameGivesTheAppTheHeadPoseThenBothEyesWithViewAndProjection() {
        RecordingRenderer renderer = startView();

        assertEquals(Arrays.asList("created", "changed 1920x1080", "pre", "eye 0", "eye 1", "fin",
                "pre", "eye 0", "eye 1", "fin"), renderer.calls);
        float[] turned = renderer.heads.get(1);
        assertNotEquals("the gyroscope turned the head", 1f, turned[0], 1e-3f);
        float halfIpd = new com.brisato.vrconfig.NVRConfig().eye_ipd / 2;
        // The views list holds two entries per frame, so indices 2 and 3 are the second frame's
        // eyes: eye 0 is offset by +halfIpd and eye 1 by -halfIpd.
        assertArrayEquals(eyeView(turned, halfIpd), renderer.views.get(2), 1e-6f);
        assertArrayEquals(eyeView(turned, -halfIpd), renderer.views.get(3), 1e-6f);
        float[] projection = renderer.projections.get(2);
        // In a column-major OpenGL perspective matrix, element 11 is -1; positive elements 0 and 5
        // mean the x and y scales are not flipped.
        assertEquals(-1f, projection[11], 0f);
        assertTrue(projection[0] > 0 && projection[5] > 0);
    }

    @Test
    public void aRightToLeftPlatformDrawsTheRightEyeFirst() {
        ShadowBrisatoVRServiceGL.platformInfo[9] = 0;

        RecordingRenderer renderer = startView();

        // Entries 0 and 1 are "created" and "changed", so 2 to 5 are the first frame, here with
        // eye 1 drawn first.
        assertEquals(Arrays.asList("pre", "eye 1", "eye 0", "fin"), renderer.calls.subList(2, 6));
    }

    @Test
    public void afterTheWindowIsDetachedAndAttachedAgainTheEngineCanStillRunEventsOnItsWorkers() {
        NvrSupport.nvrChecked = true;
        BrisatoVRServiceGL service = (BrisatoVRServiceGL) new BrisatoVRView(activity).getBrisatoVRService();
        service.onDetachWindow();
        service.onAttachWindow();
        // The test has no assertion: it passes as long as posting an event after a detach and
        // reattach does not throw.
        service.sendEventForThread(1, 2);
    }

    @Test
    public void anAppNeitherSignedNorLaunchedWithATokenIsRefused() {
        try {
            // Unlike the other tests, nvrChecked is not set here, so construction runs the token
            // check and throws.
            new BrisatoVRView(activity);
            fail("the unsigned app got a VR view");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("VerifyTokenData failed"));
        }
    }
}
