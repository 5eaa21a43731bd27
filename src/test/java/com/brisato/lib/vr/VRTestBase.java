package com.brisato.lib.vr;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Device;
import standin.ShadowBrisatoVRServiceGL;

/**
 * Every test runs on a device whose app is signed and which has motion sensors; afterwards the
 * SDK's process-wide state is put back, the licence check in force again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VRTestBase {
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUpDevice() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Device.signApp();
        Device.addSensors();
    }

    @After
    public void tearDownDevice() {
        Device.removeVRManager();
        BrisatoVR.destroyBrisatoVRService();
        BrisatoVR.destroyNVRSensor();
        NvrSupport.nvrChecked = false;
        NvrSupport.nvrEnabled = false;
        NvrSupport.nvrAvailable = false;
        NvrSupport.trackerSource = TRACKER.ORIGIN;
        ShadowBrisatoVRServiceGL.platformInfo = ShadowBrisatoVRServiceGL.generalPlatform();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }
}
