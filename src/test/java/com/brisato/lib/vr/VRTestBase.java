package com.brisato.lib.vr;

import android.opengl.Matrix;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.ShadowBrisatoVRServiceGL;

/**
 * Every test runs on a device whose app is signed and which has motion sensors; afterwards the
 * SDK's process-wide state is put back, the licence check in force again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VRTestBase {
    /**
     * Restored after each test, so an uncaught-exception handler installed during a test does not
     * carry into the next one.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUpDevice() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Device.signApp();
        Device.addSensors();
    }

    @After
    public void tearDownDevice() throws InterruptedException {
        BrisatoVRService service = ReflectionHelpers.getStaticField(BrisatoVR.class, "service");
        if (service instanceof BrisatoVRServiceGL) {
            // a resumed engine's vsync thread must end before the next test's Android comes up
            HandlerThread vsync = ((BrisatoVRServiceGL) service).vsyncThread;
            service.onPause();
            if (vsync != null) {
                // Waits at most 1 s, so a thread that does not end cannot hang the run.
                vsync.join(1000);
            }
        }
        Device.removeVRManager();
        BrisatoVR.destroyBrisatoVRService();
        BrisatoVR.destroyNVRSensor();
        // These static flags outlive the test, so they are returned to their starting values here,
        // as is platformInfo, which tests change.
        NvrSupport.nvrChecked = false;
        NvrSupport.nvrEnabled = false;
        NvrSupport.nvrAvailable = false;
        NvrSupport.trackerSource = TRACKER.ORIGIN;
        ShadowBrisatoVRServiceGL.platformInfo = ShadowBrisatoVRServiceGL.generalPlatform();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * The head view after turning by the angle about the vertical axis, as the gyroscope
     * stand-ins integrate a positive rate about y.
     */
    static float[] headTurned(double radians) {
        float[] head = new float[16];
        // The angle is negated: a positive rate about y gives the inverse rotation, e.g. 0.5 rad
        // gives about -28.65 degrees.
        Matrix.setRotateM(head, 0, (float) -Math.toDegrees(radians), 0, 1, 0);
        return head;
    }

    /**
     * The view of an eye offset along x from the head.
     */
    static float[] eyeView(float[] head, float offsetX) {
        float[] view = new float[16];
        // translateM multiplies head by the translation on the right, so the offset is along the
        // head's own x axis.
        Matrix.translateM(view, 0, head, 0, offsetX, 0, 0);
        return view;
    }
}
