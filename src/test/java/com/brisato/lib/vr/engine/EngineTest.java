/*
 * Runs EngineSimple and EngineNative on a SurfaceRenderer fed by a started TrackerNative, with a
 * renderer that logs the first eight calls, counts eye draws and keeps each eye's latest view.
 * Gyroscope events sent to the device turn the head, and each test polls until the drawn views
 * match the tracker's rotation offset by half the default IPD per eye. The tests also check by
 * name which render threads are alive after pause, resume and quit. quitEngine stops the engine
 * and the tracker after every test.
 */
package com.brisato.lib.vr.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.Surface;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRStereoRenderer;
import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.VRTestBase;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerNative;
import com.brisato.vrconfig.NVRConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLConfig;

import standin.Device;

/**
 * The Java render engines on a SurfaceRenderer with the native tracker, their threads
 * really running.
 */
public class EngineTest extends VRTestBase {
    /**
     * This is half the default eye_ipd; the engines are given a default NVRConfig, so it is each
     * eye's x offset.
     */
    private static final float HALF_IPD = new NVRConfig().eye_ipd / 2;

    private final List<String> firstCalls = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger drawn = new AtomicInteger();
    /**
     * Indexed by eye type, 0 or 1, each slot holds the newest view drawn for that eye.
     */
    private final AtomicReferenceArray<float[]> views = new AtomicReferenceArray<>(2);
    private TrackerNative tracker;
    private BaseRenderer engine;
    private SurfaceRenderer renderer;
    private final Surface surface = new Surface(new SurfaceTexture(0));

    private final NVRStereoRenderer app = new NVRStereoRenderer() {
        public void onSurfaceCreated(EGLConfig config) { }
        public void onSurfaceChanged(int width, int height) { }
        public void onPreFrame(HeadInfo headInfo) { }
        public void onFinFrame() { }
        public void onRendererShutdown() { }

        public void onDrawEye(NVREye eye) {
            log("eye " + eye.getType());
            views.set(eye.getType(), eye.getView().clone());
            drawn.incrementAndGet();
        }
    };

    /**
     * Only the first eight calls are kept, so later frames cannot disturb the order check.
     */
    private void log(String call) {
        synchronized (firstCalls) {
            if (firstCalls.size() < 8) {
                firstCalls.add(call);
            }
        }
    }

    @Before
    public void setUpRenderer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        tracker = new TrackerNative(activity, TrackerNative.SYSTEM);
        assertTrue(tracker.initAPI());
        tracker.startTracker();
        renderer = new SurfaceRenderer(activity, new Platform(), app, tracker);
    }

    @After
    public void quitEngine() {
        if (engine != null) {
            // engine stays null if a test fails before creating one.
            engine.quit();
        }
        tracker.stopTracker();
    }

    /** Waits up to 5 s for the render threads to bring the condition about. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and gives up silently after 5 s; the assertion that follows is what
        // reports a timeout.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    private static boolean alive(String threadName) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(threadName) && t.isAlive());
    }

    /** Turns the head a tenth of a radian about the vertical axis; the eye view that follows. */
    private float[] turnHeadForLeftEye() {
        // Two readings 0.1 s apart at 1 rad/s about y turn the head by 0.1 rad.
        Device.sendGyroscope(1_000_000_000L, 0, 1, 0);
        Device.sendGyroscope(1_100_000_000L, 0, 1, 0);
        float[] head = tracker.getCurrentRotationMatrix(0);
        float[] left = new float[16];
        Matrix.translateM(left, 0, head, 0, HALF_IPD, 0, 0);
        return left;
    }

    private static boolean near(float[] actual, float[] expected) {
        // An eye with no view yet counts as no match.
        if (actual == null) {
            return false;
        }
        for (int i = 0; i < 16; i++) {
            if (Math.abs(actual[i] - expected[i]) > 1e-5f) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void engineSimpleRendersBothEyesWithTheHeadThroughTheLensMeshUntilQuit() throws Exception {
        engine = new EngineSimple(renderer) {
            @Override
            public boolean isUseTimewarp() {  // asked by the distortion renderer at each eye's mesh draw
                log("mesh");
                return super.isUseTimewarp();
            }
        };
        engine.setNVRConfig(new NVRConfig());
        engine.start(surface);
        await(() -> firstCalls.size() == 8);
        // Each frame draws eye 0 and eye 1 and then does two mesh draws, so eight calls cover two
        // frames.
        assertEquals(Arrays.asList("eye 0", "eye 1", "mesh", "mesh", "eye 0", "eye 1", "mesh", "mesh"), firstCalls);

        float[] left = turnHeadForLeftEye();
        await(() -> near(views.get(0), left));
        assertArrayEquals(left, views.get(0), 1e-5f);

        engine.onPause();
        // This is checked straight after onPause, so pausing must have ended the render thread
        // before returning.
        assertFalse(alive("thread-render-simple"));
        int drawnBeforeResume = drawn.get();
        engine.onResume();
        await(() -> drawn.get() > drawnBeforeResume);
        assertTrue("drawing again after resume", drawn.get() > drawnBeforeResume);

        engine.quit();
        assertFalse(engine.isRun());
        assertFalse(alive("thread-render-simple"));
    }

    @Test
    public void engineNativeRunsItsDrawAndScreenThreadsWithTheHeadUntilQuit() throws Exception {
        engine = new EngineNative(renderer);
        engine.setNVRConfig(new NVRConfig());
        engine.start(surface);
        await(() -> alive("thread-draw") && alive("thread-screen"));
        assertTrue(alive("thread-draw") && alive("thread-screen"));

        float[] left = turnHeadForLeftEye();
        float[] right = new float[16];
        // The right eye is the left view shifted by -2·HALF_IPD, which puts it at -HALF_IPD from
        // the head.
        Matrix.translateM(right, 0, left, 0, -2 * HALF_IPD, 0, 0);
        await(() -> near(views.get(0), left) && near(views.get(1), right));
        assertArrayEquals(left, views.get(0), 1e-5f);
        assertArrayEquals(right, views.get(1), 1e-5f);

        engine.quit();
        assertFalse(alive("thread-draw"));
        assertFalse(alive("thread-screen"));
    }
}
