package com.brisato.example;

import com.brisato.vrconfig.NVRConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.GLHost;
import standin.VRManagerStandIn;

/**
 * The host's part for the example: starts VRExampleActivity under Robolectric on two devices, a
 * phone and the vendor's VR OS, with the device's stand-ins, drives the VR view's renderer as the
 * GL thread would and prints what the app's renderer received.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * One frame at 60 Hz in nanoseconds: 1,000,000,000 / 60 is 16,666,666.7, rounded up.
     */
    private static final long FRAME_NANOS = 16_666_667L;

    @Test
    public void run() {
        // Saved so the finally block can put back the process-wide handler, whatever the run sets.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Device.signApp();
        Device.addSensors();
        try {
            System.out.println("== phone without the VR OS");
            // Without a VR manager, setup may throw. The refusal is printed rather than failing
            // the run.
            Robolectric.buildActivity(VRExampleActivity.class).setup();
            System.out.println("the app started");
        } catch (RuntimeException refusal) {
            System.out.println("the SDK refuses the app: " + refusal.getMessage());
        }

        System.out.println("== VR OS");
        VRManagerStandIn os = new VRManagerStandIn(new NVRConfig(), "example");
        os.setParameters("nvr.sdk.level", "1");
        // Installed before the activity is built, so the SDK finds the VR OS when the activity
        // starts.
        Device.installVRManager(os);
        try {
            VRExampleActivity activity = Robolectric.buildActivity(VRExampleActivity.class).setup().get();
            GLHost gl = new GLHost(activity.getBrisatoVRView());
            gl.surface(1920, 1080);
            long time = 0;
            for (int frame = 0; frame < 4; frame++) {
                // the head turns about the vertical axis at 90 degrees a second
                Device.sendGyroscope(time += FRAME_NANOS, 0, (float) Math.toRadians(90), 0);
                gl.frames(1);
            }
            System.out.println("VR mode (on only with the SDK key): " + activity.getBrisatoVRService().getVRState());
            for (String frame : activity.frames) {
                System.out.println(frame);
            }
        } finally {
            Device.removeVRManager();
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }
}
