/*
 * Checks every head-tracking source the SDK can use and how it picks between them. These are
 * Android sensors per sensor mode, an external tracking service bound as a client, the dlodlo
 * rotation provider polled on the main looper, and the native tracker. Tests send sensor events or
 * service callbacks, run the main looper so posted work is delivered, and read the head from
 * preDraw, a renderer or a Recorder listener. The helpers yaw, rotation and headTurned turn an
 * angle about y into the quaternion or 4x4 matrix the assertions compare against. turn() sends 0.5
 * s at 1 rad/s, so a gyroscope-only head is expected to read 0.5 rad.
 */
package com.brisato.lib.vr;

import static android.hardware.Sensor.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.brisato.lib.vr.sensor.NVRSensorListener;
import com.brisato.lib.vr.sensor.SensorBase;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerNative;
import com.brisato.vrconfig.NVRConfig;
import com.valsatra.ValsaTra;
import com.valsatra.ValsaTraEvent;
import com.valsatra.ValsaTraService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;

import standin.DataProviderStandIn;
import standin.Device;
import standin.GLHost;
import standin.ShadowTrackerNative;
import standin.VRManagerStandIn;
import standin.ValsaTraServiceStandIn;

public class HeadTrackingTest extends VRTestBase {
    private static final float EPS = 1e-4f;
    private static final int[] TYPES = {TYPE_GYROSCOPE, TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD,
            TYPE_GYROSCOPE_UNCALIBRATED, TYPE_MAGNETIC_FIELD_UNCALIBRATED, TYPE_ROTATION_VECTOR};
    private static final float[] VALUES = {0.1f, 0.2f, 0.3f};
    private static final ComponentName EXTERNAL = new ComponentName("com.valsatra.tracking",
            ValsaTraServiceStandIn.class.getName());
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder heard = new Recorder();

    /**
     * Adds the two uncalibrated sensors so that a mode asking for them finds them in the sensor
     * manager.
     */
    @Before
    public void addUncalibratedSensors() {
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(TYPE_GYROSCOPE_UNCALIBRATED));
        sensors.addSensor(ShadowSensor.newInstance(TYPE_MAGNETIC_FIELD_UNCALIBRATED));
    }

    @Test
    public void androidSensorsReachTheListenerFromStartToStop() {
        // Mode 102 passes on the gyroscope, accelerometer and magnetometer, and drops the other
        // three types sent.
        assertEquals(asList(TYPE_GYROSCOPE, TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD), heardIn(102));
        // Event values reach the listener unchanged.
        assertArrayEquals(VALUES, heard.events.get(0).values, 0);
    }

    @Test
    public void sensorModesRegisterUncalibratedOrRotationVectorSensors() {
        // Each mode picks its own set: 103 swaps in the uncalibrated gyroscope and magnetometer,
        // 104 adds the rotation vector, and 101 uses only the rotation vector.
        assertEquals(asList(TYPE_ACCELEROMETER, TYPE_GYROSCOPE_UNCALIBRATED, TYPE_MAGNETIC_FIELD_UNCALIBRATED),
                heardIn(103));
        assertEquals(asList(TYPE_GYROSCOPE, TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD, TYPE_ROTATION_VECTOR),
                heardIn(104));
        assertEquals(asList(TYPE_ROTATION_VECTOR), heardIn(101));
    }

    @Test
    public void externalServiceGivesTheEngineItsRotationAndPosition() throws Exception {
        ValsaTraServiceStandIn ext = installExternal(true);
        BrisatoVRService vr = resumedGLService();
        // With rotation enabled, both the external quaternion and the position replace the
        // engine's own head.
        ext.track(yaw(0.4f), VALUES);
        idle();
        HeadInfo head = vr.preDraw();
        assertArrayEquals(rotation(yaw(0.4f)), head.getHeadView(), EPS);
        assertArrayEquals(VALUES, head.getPosition(), 0);
    }

    @Test
    public void deviceState2OrFiveSilentMinutesHandTheHeadBackToTheGyroscope() throws Exception {
        ValsaTraServiceStandIn ext = installExternal(true);
        BrisatoVRService vr = resumedGLService();
        // While the external service reports it is not connected, the gyroscope drives the head:
        // turn(0) gives 0.5 rad.
        ext.setConnected(false);
        idle();
        turn(0);
        assertArrayEquals(headTurned(0.5f), vr.preDraw().getHeadView(), EPS);

        ext.setConnected(true);
        idle();
        // Once reconnected, external rotation overrides the gyroscope data sent by the turn that
        // follows.
        ext.track(yaw(0.4f), new float[3]);
        idle();
        turn(1_000_000_000L);
        assertArrayEquals(rotation(yaw(0.4f)), vr.preDraw().getHeadView(), EPS);

        // Moving lastEventTime back 5 * 60 * 1000 + 1 = 300001 ms puts the last external event
        // just past five minutes, so the next turn is the gyroscope's again.
        ReflectionHelpers.setField(BrisatoVR.getBrisatoSensor(app), "lastEventTime",
                System.currentTimeMillis() - 5 * 60 * 1000 - 1);
        turn(2_000_000_000L);
        assertArrayEquals(headTurned(1f), vr.preDraw().getHeadView(), EPS);
    }

    @Test
    public void positionOnlyModeGivesPositionAndLeavesRotationToTheGyroscope() throws Exception {
        ValsaTraServiceStandIn ext = installExternal(false);
        BrisatoVRService vr = resumedGLService();
        // With rotation disabled, the external yaw of 0.4 is ignored, but its position {1, 2, 3}
        // is still used.
        ext.track(yaw(0.4f), new float[]{1, 2, 3});
        idle();
        turn(0);
        HeadInfo head = vr.preDraw();
        assertArrayEquals(headTurned(0.5f), head.getHeadView(), EPS);
        assertArrayEquals(new float[]{1, 2, 3}, head.getPosition(), 0);
    }

    @Test
    public void pausedExternalServiceDropsEventsUntilStartedAgain() throws Exception {
        ValsaTraServiceStandIn ext = installExternal(true);
        SensorBase sensor = BrisatoVR.getBrisatoSensor(app);
        sensor.start(app, 102, heard);
        idle();
        // After stop, tracked data is dropped, not queued, so nothing arrives even once the looper
        // runs.
        sensor.stop();
        ext.track(yaw(0.4f), new float[3]);
        idle();
        assertNull(heard.rotation);
        sensor.start(app, 102, heard);
        // No idle is needed between start and track: the client from the first start is reused.
        ext.track(yaw(0.4f), new float[3]);
        idle();
        assertArrayEquals(rotation(yaw(0.4f)), heard.rotation, EPS);
    }

    @Test
    public void externalServiceThatDisconnectedIsBoundAgainByTheNextStart() throws Exception {
        installExternal(true);
        List<Boolean> told = new ArrayList<>();
        ValsaTraService client = externalClient(told);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(EXTERNAL);
        // A disconnect alone turns isEnable off without telling the listener, since told holds no
        // false.
        assertFalse(client.isEnable());

        client.onStart();
        idle();
        assertTrue(client.isEnable());
        // The listener hears true once for each successful connection: the first bind and the
        // rebind made by onStart.
        assertEquals(asList(true, true), told);
    }

    @Test
    public void externalServiceThatDiesAsItIsListenedToTellsTheClient() throws Exception {
        installExternal(true);
        List<Boolean> told = new ArrayList<>();
        ValsaTraService client = externalClient(told);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(EXTERNAL);
        connection.onServiceConnected(EXTERNAL, new Binder() {  // restarted, its process dies at once
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        });
        idle();
        assertFalse(client.isEnable());
        // The first call on the dead binder fails, so the client reports false and ends disabled
        // instead of retrying.
        assertEquals(asList(true, false), told);
    }

    @Test
    public void dlodloSensorReportsYawFromTheFirstHeadingAndRezeroesOnReset() {
        SensorBase sensor = startDlodlo();
        // The first heading becomes zero yaw, and later yaws are relative to it: 0.8 - 0.5 = 0.3.
        // After reset, 0.8 is the new zero, so 1.0 gives 0.2.
        assertArrayEquals(rotation(yaw(0)), heading(0.5f), EPS);
        assertArrayEquals(rotation(yaw(0.3f)), heading(0.8f), EPS);
        sensor.reset();
        assertArrayEquals(rotation(yaw(0)), heading(0.8f), EPS);
        assertArrayEquals(rotation(yaw(0.2f)), heading(1f), EPS);
    }

    @Test
    public void dlodloYawWrapsAroundPlusMinusPi() {
        SensorBase sensor = startDlodlo();
        heading(3f);
        // A difference of -3 - 3 = -6 falls below -π, so 2π is added, giving 2π - 6 ≈ 0.283. After
        // reset, 3 - (-3) = 6, so 2π is taken off, giving about -0.283.
        assertArrayEquals(rotation(yaw((float) (2 * Math.PI - 6))), heading(-3f), EPS);
        sensor.reset();
        heading(-3f);
        assertArrayEquals(rotation(yaw((float) (6 - 2 * Math.PI))), heading(3f), EPS);
    }

    @Test
    public void dlodloPollingWaitsOutAProviderThatDiedAndGoesOnWhenItIsBack() {
        startDlodlo();
        assertArrayEquals(rotation(yaw(0)), heading(0.5f), EPS);
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        ComponentName provider = new ComponentName(DataProviderStandIn.PACKAGE, DataProviderStandIn.class.getName());
        // While the provider is gone, polling must go on without throwing; polls() runs those
        // attempts.
        connection.onServiceDisconnected(provider);
        polls();

        DataProviderStandIn restarted = Device.installService(DataProviderStandIn.class,
                DataProviderStandIn.ACTION, DataProviderStandIn.PACKAGE);
        // The new provider's binder is delivered on the old connection. Its heading of 0.8 still
        // reads 0.3 against the 0.5 taken before the death, so the reference survives the
        // reconnect.
        connection.onServiceConnected(provider, restarted.onBind(new Intent(DataProviderStandIn.ACTION)));
        assertArrayEquals(rotation(yaw(0.3f)), heading(0.8f), EPS);
    }

    @Test
    public void onTheVrOsTheAppsHeadFollowsTheDlodloProviderNotTheGyroscope() {
        ShadowSystemProperties.override("nvr.dlodlo.sensor", "1");
        Device.installService(DataProviderStandIn.class, DataProviderStandIn.ACTION, DataProviderStandIn.PACKAGE);
        VRManagerStandIn os = new VRManagerStandIn(new NVRConfig(), "test");
        // The VR manager being installed with "nvr.sdk.level" 1, together with the dlodlo
        // property, makes the view take its head from the provider.
        os.setParameters("nvr.sdk.level", "1");
        Device.installVRManager(os);
        BrisatoVRView view = new BrisatoVRView(Robolectric.buildActivity(Activity.class).create().get());
        RecordingRenderer renderer = new RecordingRenderer();
        view.setNVRRenderer(renderer);
        view.onResume();
        GLHost gl = new GLHost(view);
        gl.surface(1920, 1080);
        polls();  // the provider connects and grants; the first poll takes the front heading
        Device.sendSensorEvent(TYPE_ROTATION_VECTOR, 0, yaw(0.4f));
        polls();
        // A gyroscope turn is sent on purpose: the frame's head must still be the provider's 0.4
        // yaw, not the gyroscope's 0.5.
        turn(0);
        gl.frames(1);
        assertArrayEquals(rotation(yaw(0.4f)), renderer.heads.get(0), EPS);
    }

    @Test
    public void cardboardPathTakesHeadPoseAndEyeViewsFromTheNativeTracker() throws Exception {
        NVRConfig config = new NVRConfig();
        config.setInter_lens_distance(0.07f); // Cardboard's eyes 7 cm apart, the tracker's 6.1 cm
        BrisatoVRView view = nativeTrackerView(config);
        List<float[]> seen = new ArrayList<>();
        view.setNVRRenderer(new NVRStereoRenderer() {
            public void onDrawEye(NVREye eye) { seen.add(eye.getView().clone()); }
            public void onPreFrame(HeadInfo head) { seen.add(head.getHeadView()); }
            public void onSurfaceCreated(EGLConfig config) { }
            public void onSurfaceChanged(int width, int height) { }
            public void onFinFrame() { }
            public void onRendererShutdown() { }
        });
        view.onResume();
        GLHost gl = new GLHost(view);
        gl.surface(1920, 1080);
        turn(0);
        gl.frames(1);
        float[] head = headTurned(0.5f);
        assertArrayEquals(head, seen.get(0), EPS);
        // 0.0305 is half of 0.061, so each eye is offset by half the tracker's separation, and the
        // configured 0.07 does not reach the eye views.
        assertArrayEquals(eyeView(head, 0.0305f), seen.get(1), EPS);
        assertArrayEquals(eyeView(head, -0.0305f), seen.get(2), EPS);
    }

    @Test
    public void destroyingTheCardboardServiceReleasesItsNativeTracker() {
        // Counting relative to the current size keeps the test correct even if earlier tests left
        // trackers alive.
        int live = ShadowTrackerNative.live.size();
        BrisatoVRView view = nativeTrackerView(new NVRConfig());
        assertEquals(live + 1, ShadowTrackerNative.live.size());
        view.getBrisatoVRService().destory();
        assertEquals(live, ShadowTrackerNative.live.size());
    }

    @Test
    public void nativeTrackerTurnsWithReportedGyroscopeDataNotWithTheAccelerometers() {
        TrackerNative tracker = new TrackerNative(app, TrackerNative.SYSTEM);
        assertTrue(tracker.initAPI());
        // The accelerometer reads gravity only and the magnetometer stays constant, so any turn
        // must come from the gyroscope's 1 rad/s about y.
        float[] lyingFlat = {0, 0, SensorManager.GRAVITY_EARTH};
        tracker.reportData(new float[]{0, 1, 0}, lyingFlat, new float[]{0, 20, -40});
        // reportData takes no timestamp, so the 100 ms between samples comes from the clock: 1
        // rad/s × 0.1 s gives headTurned(0.1f).
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        tracker.reportData(new float[]{0, 1, 0}, lyingFlat, new float[]{0, 20, -40});
        assertArrayEquals(headTurned(0.1f), tracker.getHeadInfo().getHeadView(), EPS);
    }

    /** A view on the VR OS whose cardboard service takes the head from the native tracker. */
    private static BrisatoVRView nativeTrackerView(NVRConfig config) {
        VRManagerStandIn os = new VRManagerStandIn(config, "test");
        os.setParameters("nvr.sdk.level", "1");
        os.setParameters("current_nvr_sensor_tracker", "1");
        Device.installVRManager(os);
        return new BrisatoVRView(Robolectric.buildActivity(Activity.class).create().get());
    }

    private ValsaTraServiceStandIn installExternal(boolean rotation) throws Exception {
        ValsaTraServiceStandIn ext = Device.installService(ValsaTraServiceStandIn.class,
                ValsaTraServiceStandIn.ACTION, "com.valsatra.tracking");
        ext.rotationEnabled = rotation;
        ext.setConnected(true);
        return ext;
    }

    /** A client of the external service, made as the SDK's sensor makes it, started and connected. */
    private ValsaTraService externalClient(List<Boolean> told) {
        ValsaTraService client = ValsaTra.getValsaTraService(app);
        // Callbacks are posted to this handler on the main looper, so idle() is needed before they
        // land in told.
        client.setMainHandler(new Handler(app.getMainLooper()));
        client.setValsaTraListener(new ValsaTraService.OnValsaTraListener() {
            public void onValsaTraService(boolean running) { told.add(running); }
            public void onValsaTraEvent(int type, ValsaTraEvent event) { }
            public void onValsaTraDevice(int state, int device) { }
        });
        client.onStart();
        idle();
        return client;
    }

    private BrisatoVRService resumedGLService() {
        NvrSupport.nvrChecked = true;
        BrisatoVRService vr = BrisatoVR.getBrisatoVRService(app);
        vr.onResume();
        idle();
        return vr;
    }

    private SensorBase startDlodlo() {
        ShadowSystemProperties.override("nvr.dlodlo.sensor", "1");
        Device.installService(DataProviderStandIn.class, DataProviderStandIn.ACTION, DataProviderStandIn.PACKAGE);
        SensorBase sensor = BrisatoVR.getBrisatoSensor(app);
        sensor.start(app, 1, heard);
        return sensor;
    }

    /** The headset faces the given yaw; the rotation that the next poll reports. */
    private float[] heading(float yaw) {
        Device.sendSensorEvent(TYPE_ROTATION_VECTOR, 0, yaw(yaw));
        heard.rotation = null;
        // Clearing rotation first and stopping at the first report returns this event's rotation;
        // if nine tasks pass with no report, the result is null.
        for (int i = 0; i < 9 && heard.rotation == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return heard.rotation;
    }

    /** Runs the main looper's next few tasks, among them the data provider's polls, which repost themselves. */
    private static void polls() {
        for (int i = 0; i < 9; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The types of the sensor events that the sensor, started in the mode, passes on until stopped. */
    private List<Integer> heardIn(int mode) {
        SensorBase sensor = BrisatoVR.getBrisatoSensor(app);
        heard.events.clear();
        sensor.start(app, mode, heard);
        for (int type : TYPES) {
            // Each of the six types is sent once, so the returned list shows which types the mode
            // registered.
            Device.sendSensorEvent(type, 1, VALUES);
        }
        sensor.stop();
        // This sample comes after stop and must not be heard, which proves stop unregisters the
        // listeners.
        Device.sendGyroscope(2, 1, 0, 0);
        List<Integer> types = new ArrayList<>();
        for (SensorEvent event : heard.events) {
            types.add(event.sensor.getType());
        }
        return types;
    }

    /** Half a second of turning at 1 rad/s about y, from the given time. */
    private static void turn(long nanos) {
        Device.sendGyroscope(nanos, 0, 0, 0);
        Device.sendGyroscope(nanos + 500_000_000L, 0, 1, 0);
    }

    /** A rotation of the given angle about y as a rotation vector / quaternion (x, y, z, w). */
    private static float[] yaw(float radians) {
        // A quaternion for angle θ about y is (0, sin θ/2, 0, cos θ/2); for example, yaw(π) is (0,
        // 1, 0, 0).
        return new float[]{0, (float) Math.sin(radians / 2), 0, (float) Math.cos(radians / 2)};
    }

    private static float[] rotation(float[] vector) {
        float[] matrix = new float[16];
        // A 16-element array makes getRotationMatrixFromVector fill a 4x4 matrix, the same shape
        // as getHeadView.
        SensorManager.getRotationMatrixFromVector(matrix, vector);
        return matrix;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final class Recorder implements NVRSensorListener {
        final List<SensorEvent> events = new ArrayList<>();
        float[] rotation;

        public void onSensorChanged(SensorEvent event) { events.add(event); }
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        public void onHeadPosition(float[] position) { }
        /**
         * Keeps only the latest rotation; heading() clears it before each event.
         */
        public void onHeadRotation(float[] rotation) { this.rotation = rotation; }
    }
}
