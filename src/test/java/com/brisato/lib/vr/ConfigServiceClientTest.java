/*
 * Checks how the VR GL service and manager work with an installed config service, and how an
 * implicit intent is turned into an explicit one. Each test installs the config service under its
 * action and runs the main looper so the bind callback arrives. It then checks data in both
 * directions: config and channel flow into the GL service, while platform, helper flag and CPU/DTR
 * levels flow out to the service. The service's listener calls reach the app. Stopping the manager
 * removes the listener and unbinds the connection.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ConfigServiceStandIn;
import standin.Device;
import standin.GLHost;

public class ConfigServiceClientTest extends VRTestBase {
    @Test
    public void glServiceGetsConfigAndChannelFromTheConfigServiceAndIsDrivenByIt() throws Exception {
        ConfigServiceStandIn svc = Device.installService(ConfigServiceStandIn.class, ConfigServiceStandIn.ACTION, "com.brisato.vrservice");
        svc.config.setInter_lens_distance(0.07f);
        svc.channel = "store9";
        // Setting nvrChecked before building the GL service lets construction go ahead; GLPathTest
        // shows that without it the VR view throws.
        NvrSupport.nvrChecked = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrisatoVRServiceGL gl = new BrisatoVRServiceGL(activity, 0);
        BrisatoVRManager manager = gl.getOldBrisatoVRManager();
        manager.setPlatform(5);
        gl.registerHelperCallback(new NVRHelperCallback() {
            public void onHelperShow() {
            }

            public void onHelperHide() {
            }
        });
        // The connection callback is posted to the main looper, so nothing below has been copied
        // from the service until this idle runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0.07f, gl.mConfig.getInter_lens_distance(), 0f);
        assertEquals("store9", gl.mConfig.getChannel());
        // The full config string must match the service's own, so every config field is carried
        // across, not just the two checked above.
        assertEquals(svc.config.toFullString(), gl.getNVRConfigFullStr());
        assertEquals("store9", gl.getChannel());
        // The platform set on the manager before the bind completes is still delivered to the
        // service once connected.
        assertEquals(5, svc.platform);
        assertEquals(true, svc.helperEnabled.get(activity.getPackageName()));
        gl.setCPULevelJNI(3);
        gl.setDTRLevelJNI(2);
        assertEquals(3, svc.cpuLevel);
        assertEquals(2, svc.dtrLevel);
        // Calls on the first registered listener stand for the service pushing state; the two
        // asserts after them read that state back from the GL service's parameters.
        svc.listeners.get(0).setFPS(true);
        svc.listeners.get(0).setLowPowerMode(true);
        assertEquals(1, gl.getNVREnvParam()[3]);
        assertEquals(1, gl.getParameterIFromJni(7));

        // onStop has to both unregister the listener and unbind, or the service would keep a
        // listener to a stopped app.
        manager.onStop(activity, gl);
        assertTrue(svc.listeners.isEmpty());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void theConfigServicesTrackerResetBringsTheAppsHeadBackToTheFront() throws Exception {
        ConfigServiceStandIn svc = Device.installService(ConfigServiceStandIn.class, ConfigServiceStandIn.ACTION, "com.brisato.vrservice");
        NvrSupport.nvrChecked = true;
        BrisatoVRView view = new BrisatoVRView(Robolectric.buildActivity(Activity.class).setup().get());
        RecordingRenderer renderer = new RecordingRenderer();
        view.setNVRRenderer(renderer);
        view.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        GLHost host = new GLHost(view);
        host.surface(1920, 1080);
        Device.sendGyroscope(1_000_000_000L, 0, 2, 0);
        Device.sendGyroscope(1_100_000_000L, 0, 2, 0);
        host.frames(1);
        // The second gyroscope sample at the same rate lets the tracker integrate a turn before
        // the frame, so the head is no longer the identity.
        assertNotEquals("the gyroscope turned the head", 1f, renderer.heads.get(0)[0], 1e-3f);

        // A tracker reset from the service's listener must return the next frame's head to the
        // unturned pose, headTurned(0).
        svc.listeners.get(0).resetTracker();
        host.frames(1);
        assertArrayEquals(headTurned(0), renderer.heads.get(1), 1e-6f);
    }

    @Test
    public void aConfigServiceThatDiedDrivesTheAppAgainWhenRestartedAndIsUnboundAtStop() throws Exception {
        Device.installService(ConfigServiceStandIn.class, ConfigServiceStandIn.ACTION, "com.brisato.vrservice");
        NvrSupport.nvrChecked = true;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrisatoVRServiceGL gl = new BrisatoVRServiceGL(activity, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The test takes the app's own ServiceConnection so it can replay a service death and
        // restart exactly as the system would deliver them.
        ServiceConnection connection = shadowOf(activity.getApplication()).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName("com.brisato.vrservice", ConfigServiceStandIn.class.getName());
        connection.onServiceDisconnected(name);

        // A freshly created service object has no listeners, so finding one at index 0 below
        // proves the client registered again on reconnect.
        ConfigServiceStandIn restarted = Robolectric.buildService(ConfigServiceStandIn.class).create().get();
        connection.onServiceConnected(name, restarted.onBind(new Intent(ConfigServiceStandIn.ACTION)));
        restarted.listeners.get(0).setLowPowerMode(true);
        assertEquals(1, gl.getParameterIFromJni(7));

        // The unbind and listener removal must apply to the restarted service, not the one that
        // died.
        gl.getOldBrisatoVRManager().onStop(activity, gl);
        assertTrue(restarted.listeners.isEmpty());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aManagerWithoutAClientStillConnectsAndPassesOnLevels() {
        ConfigServiceStandIn svc = Device.installService(ConfigServiceStandIn.class, ConfigServiceStandIn.ACTION, "com.brisato.vrservice");
        BrisatoVRManager manager = new BrisatoVRManager();
        // A null second argument means no GL client; the manager must still bind and forward
        // levels.
        manager.onStart(RuntimeEnvironment.getApplication(), null);
        shadowOf(Looper.getMainLooper()).idle();
        manager.setCPUPerformanceLevel(3);
        assertEquals(3, svc.cpuLevel);
    }

    @Test
    public void withoutTheServiceNothingIsBoundAndThereIsNoConfig() {
        BrisatoVRManager manager = new BrisatoVRManager();
        // With no service installed, onStart binds nothing and getNVRConfig stays null instead of
        // throwing.
        manager.onStart(RuntimeEnvironment.getApplication(), null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        assertNull(manager.getNVRConfig());
    }

    @Test
    public void explicitIntentNamesTheFirstMatchAndNoMatchGivesNull() {
        Application app = RuntimeEnvironment.getApplication();
        Intent implicit = new Intent(ConfigServiceStandIn.ACTION);
        // No service answers the action yet, so the conversion returns null.
        assertNull(BrisatoVRManager.createExplicitFromImplicitIntent(app, implicit, false));

        Device.installService(ConfigServiceStandIn.class, ConfigServiceStandIn.ACTION, "com.a");
        ComponentName first = new ComponentName("com.a", ConfigServiceStandIn.class.getName());
        assertEquals(first, BrisatoVRManager.createExplicitFromImplicitIntent(app, implicit, false).getComponent());
        // A second matching package does not change the result: the first match, com.a, is kept.
        Device.installService(ConfigServiceStandIn.class, ConfigServiceStandIn.ACTION, "com.b");
        Intent explicit = BrisatoVRManager.createExplicitFromImplicitIntent(app, implicit, false);
        assertEquals(first, explicit.getComponent());
        assertEquals(ConfigServiceStandIn.ACTION, explicit.getAction());

        // Passing true with ACTION_MAIN and the NVR category resolves to an activity instead of a
        // service.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory("com.brisato.intent.category.NVR");
        assertEquals("com.brisato.example.VRExampleActivity",
                BrisatoVRManager.createExplicitFromImplicitIntent(app, launcher, true).getComponent().getClassName());
    }
}
