package com.brisato.lib.vr;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.Matrix;

import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

import standin.Device;
import standin.GLHost;
import standin.VRManagerStandIn;

/**
 * The VR OS's cardboard path and its FPS statistics, driven as the GL thread would.
 */
public class CardboardPathTest extends VRTestBase {
    private static final float EPS = 1e-5f;
    private static final NVRConfig CONFIG = new NVRConfig();
    /**
     * NVREye moves the left eye by +HALF_IPD and the right eye by -HALF_IPD.
     */
    private static final float HALF_IPD = CONFIG.eye_ipd / 2;

    /**
     * Callback names in call order, checked against whole expected sequences.
     */
    private final List<String> calls = new ArrayList<>();
    private final float[][] eyeViews = new float[2][];
    private float[] head;
    private float[] leftProjection;
    private VRManagerStandIn manager;
    private BrisatoVRView view;
    private BrisatoVRService service;
    private GLHost host;

    /**
     * getView returns the eye's own array, which later frames overwrite, so each value is cloned
     * at the time of the call.
     */
    private final NVRStereoRenderer app = new NVRStereoRenderer() {
        public void onSurfaceCreated(EGLConfig config) { calls.add("created"); }
        public void onSurfaceChanged(int width, int height) { calls.add("changed " + width + "x" + height); }
        public void onPreFrame(HeadInfo headInfo) { calls.add("pre"); head = headInfo.getHeadView().clone(); }
        public void onFinFrame() { calls.add("fin"); }
        public void onRendererShutdown() { }

        public void onDrawEye(NVREye eye) {
            calls.add("eye " + eye.getType());
            eyeViews[eye.getType()] = eye.getView().clone();
            if (eye.getType() == 0) {
                leftProjection = eye.getPerspectiveMatrix().clone();
            }
        }
    };

    /**
     * The manager must be installed before the view is built.
     */
    private void startOnVrOs() throws Exception {
        manager = new VRManagerStandIn(CONFIG, "channel");
        manager.setParameters("nvr.sdk.level", "1");
        Device.installVRManager(manager);
        view = new BrisatoVRView(Robolectric.buildActivity(Activity.class).setup().get());
        service = view.getBrisatoVRService();
        view.setNVRRenderer(app);
        view.onResume();
        host = new GLHost(view);
        host.surface(1920, 1080);
    }

    /** Ends the view's GL thread, as leaving the window does. */
    @After
    public void detachView() {
        // The view stays null when a test fails before startOnVrOs builds it.
        if (view != null) {
            view.onDetachedFromWindow();
        }
    }

    /** The gyroscope turns the head about the vertical axis at 1 rad/s until the given time. */
    private static void gyroAt(long millis) {
        // Milliseconds become sensor nanoseconds; the rate vector is (0, 1, 0) rad/s.
        Device.sendGyroscope(millis * 1_000_000L, 0, 1, 0);
    }

    private static float tan(float degrees) {
        return (float) Math.tan(Math.toRadians(degrees));
    }

    @Test
    public void cardboardPathDrivesTheAppsFramesWithHeadPoseGazeAndFov() throws Exception {
        startOnVrOs();
        assertFalse("no SDK key: VR mode off", service.getVRState());
        // Two samples 100 ms apart at 1 rad/s give a turn of 0.1 rad, as headTurned(0.1) expects.
        gyroAt(1000);
        gyroAt(1100);

        host.frames(1);

        // The surface size reported to the app is 960x1080, half of the 1920 width for each eye.
        assertEquals(asList("created", "changed 960x1080", "pre", "eye 0", "eye 1", "fin"), calls);
        assertArrayEquals(headTurned(0.1), head, EPS);
        // Each eye view is the head view times that eye's offset, plus half the IPD on the left
        // and minus half on the right.
        assertArrayEquals(eyeView(head, HALF_IPD), eyeViews[0], EPS);
        assertArrayEquals(eyeView(head, -HALF_IPD), eyeViews[1], EPS);

        Gaze gaze = view.getGaze();
        assertTrue(view.showGaze());
        gaze.setColor(1, 0, 0);
        // Drawing the shown gaze point takes up the colour change and clears the flag; once
        // hidden, the flag stays set.
        host.frames(1);
        assertFalse("the shown gaze point takes the new colour", gaze.colorChanged);
        view.hideGaze();
        gaze.setColor(0, 1, 0);
        host.frames(1);
        assertTrue("a hidden gaze is not drawn", gaze.colorChanged);

        // Widening the FOV by 5 degrees turns the 45-degree edges into 50 degrees, so each frustum
        // edge is near * tan(50), with near taken from the screen-to-lens distance and far at
        // 1000.
        service.changeFov(5);
        host.frames(1);
        float near = CONFIG.getScreen_to_lens_distance();
        float edge = near * tan(CONFIG.getLeft_eye_fov_left() + 5);  // the lens FOV is 45 degrees each way
        float[] expected = new float[16];
        Matrix.frustumM(expected, 0, -edge, edge, -edge, edge, near, 1000f);
        assertArrayEquals(expected, leftProjection, EPS);

        view.onPause();
        view.onResume();
        calls.clear();
        // After a resume, the first 19 frames reach the app only as onFinFrame; the 20th runs the
        // full pre, eyes and fin sequence.
        host.frames(19);
        assertEquals("frames after a resume are cleared", Collections.nCopies(19, "fin"), calls);
        calls.clear();
        host.frames(1);
        assertEquals(asList("pre", "eye 0", "eye 1", "fin"), calls);
    }

    @Test
    public void fadeInAndOutAdvanceFrameByFrameAndKeepBlackHolds() throws Exception {
        startOnVrOs();
        // The factor starts at 100 and loses about 100 / 6 per frame: 50 after 3 frames, 0 after
        // 6, and on the 7th the fade ends with a factor of -1.
        view.startFadeEffects(BrisatoVRView.FADE_IN, 100);  // 100 ms at 60 Hz: 6 frames
        assertTrue(view.isFadeEffectsRunning());
        assertEquals(100, view.getFadeEffectsFactor());
        host.frames(3);
        assertEquals(50, view.getFadeEffectsFactor());
        host.frames(3);
        assertEquals(0, view.getFadeEffectsFactor());
        host.frames(1);
        assertFalse(view.isFadeEffectsRunning());
        assertEquals(-1, view.getFadeEffectsFactor());

        // A fade out runs the other way: 0 at the start, 50 after 3 frames, and over after 7.
        view.startFadeEffects(BrisatoVRView.FADE_OUT, 100);
        assertEquals(0, view.getFadeEffectsFactor());
        host.frames(3);
        assertEquals(50, view.getFadeEffectsFactor());
        host.frames(4);
        assertFalse(view.isFadeEffectsRunning());

        // With keep-black the fade out holds at 100 and stays running well past its 7 frames.
        view.startFadeEffects(BrisatoVRView.FADE_OUT, 100, true);
        host.frames(10);
        assertTrue("keep black holds after the fade out", view.isFadeEffectsRunning());
        assertEquals(100, view.getFadeEffectsFactor());

        // A new fade in replaces the held black and starts again from 100.
        view.startFadeEffects(BrisatoVRView.FADE_IN, 100);
        assertEquals("a fade in starts again from black", 100, view.getFadeEffectsFactor());
        host.frames(3);
        assertEquals(50, view.getFadeEffectsFactor());

        view.clearFadeEffects();
        assertFalse(view.isFadeEffectsRunning());
        assertEquals(-1, view.getFadeEffectsFactor());
    }

    @Test
    public void selfControlledFadeShowsTheAppsClampedFactorUntilReleased() throws Exception {
        startOnVrOs();
        // Self-control starts the effect at 0; the app's factor is clamped to 0..100, so 150 reads
        // 100 and -5 reads 0, and releasing it ends the effect on the next frame.
        view.selfControllFadeEffects(true);
        assertTrue(view.isFadeEffectsRunning());
        assertEquals(0, view.getFadeEffectsFactor());

        view.updateFadeEffectsFactor(40);
        host.frames(1);
        assertTrue(view.isFadeEffectsRunning());
        assertEquals(40, view.getFadeEffectsFactor());
        view.updateFadeEffectsFactor(150);
        assertEquals(100, view.getFadeEffectsFactor());
        view.updateFadeEffectsFactor(-5);
        assertEquals(0, view.getFadeEffectsFactor());

        view.selfControllFadeEffects(false);
        host.frames(1);
        assertFalse(view.isFadeEffectsRunning());
    }

    @Test
    public void lockTrackerHoldsTheCurrentPoseOrTheFrontUntilUnlocked() throws Exception {
        startOnVrOs();
        gyroAt(1000);
        gyroAt(1100);
        host.frames(1);

        // The first lock wins: lockTrackerToFront while locked leaves LOCK_CURRENT in place.
        view.lockTracker();
        assertEquals(TRACKER_LOCK_STATE.LOCK_CURRENT, service.getTrackerLockState());
        view.lockTrackerToFront();
        assertEquals("a second lock is ignored", TRACKER_LOCK_STATE.LOCK_CURRENT, service.getTrackerLockState());
        // The turn up to 1200 ms is not shown while locked; the head stays at 0.1 rad.
        gyroAt(1200);
        host.frames(1);
        assertArrayEquals(headTurned(0.1), head, EPS);
        assertArrayEquals(eyeView(headTurned(0.1), HALF_IPD), eyeViews[0], EPS);

        view.unlockTracker();
        assertEquals(TRACKER_LOCK_STATE.LOCK_NONE, service.getTrackerLockState());
        // After unlocking, the next frame shows the whole turn, from 1000 to 1200 ms at 1 rad/s,
        // which is 0.2 rad.
        host.frames(1);
        assertArrayEquals(headTurned(0.2), head, EPS);

        // Locking to the front reports the head as unturned, so the right eye's view is its offset
        // alone.
        view.lockTrackerToFront();
        assertEquals(TRACKER_LOCK_STATE.LOCK_FRONT, service.getTrackerLockState());
        gyroAt(1300);
        host.frames(1);
        assertArrayEquals(headTurned(0), head, EPS);
        assertArrayEquals(eyeView(headTurned(0), -HALF_IPD), eyeViews[1], EPS);
    }

    @Test
    public void fpsMeasuredOverEachSecondIsSubmittedToTheOsUntilDisabled() throws Exception {
        startOnVrOs();
        view.setEnableFPS(true);
        host.frames(30);
        // Submission happens asynchronously, so this polls up to 60 times every 50 ms, about 3 s
        // in all, for submit_fps.
        for (int i = 0; i < 60 && manager.getParametersFloatArray("submit_fps") == null; i++) {
            Thread.sleep(50);
        }
        view.setEnableFPS(false);

        float[] fps = manager.getParametersFloatArray("submit_fps");
        assertNotNull("nothing submitted", fps);
        // The first value is -1 and the second is the measured rate; 30 frames drawn in quick
        // succession must give 10 to 30.
        assertEquals(-1f, fps[0], 0f);
        assertTrue("30 frames within the first second, submitted " + fps[1], fps[1] >= 10 && fps[1] <= 30);
        FrameStats stats = ((BrisatoVRServiceCardboard) service).collection;
        // Disabling FPS stops the frame statistics and enabling it starts them again.
        assertFalse("disabled", stats.isStatsRunning());
        view.setEnableFPS(true);
        assertTrue("enabled again", stats.isStatsRunning());
        view.setEnableFPS(false);
    }
}
