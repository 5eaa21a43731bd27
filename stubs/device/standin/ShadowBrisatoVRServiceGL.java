package standin;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native engine library (libnvr_v2.so / libnvr_local.so), which this repository
 * cannot have: a Robolectric shadow answering the natives that the GL service calls. It keeps a
 * parameter table per engine, integrates the gyroscope events it is given into the head pose, and
 * on the resume and pause states makes the upcalls that only the engine makes. Its licence calls
 * refuse. Other natives do nothing.
 */
@Implements(className = "com.brisato.lib.vr.BrisatoVRServiceGL")
public class ShadowBrisatoVRServiceGL {
    private static final int KEY_STATE = 13;
    private static final int KEY_EXT_SENSOR = 41;
    private static final int STATE_RESUME = 0;
    private static final int STATE_PAUSE = 1;
    /**
     * The platform's calibrated raw-sensor mode, which SensorRegistrar registers.
     */
    private static final int SENSOR_MODE_RAW = 102;
    private static final AtomicLong handles = new AtomicLong();

    /**
     * What getPlatformInfo answers: a general platform (id 0, version 1) refreshing left then
     * right, 60 Hz, with tracking by the app and no vsync support.
     */
    public static long[] platformInfo = generalPlatform();

    @RealObject
    private Object service;
    private final Map<Integer, Integer> ints = new HashMap<>();
    private final Map<Integer, float[]> floats = new HashMap<>();
    private final Map<Integer, String> strings = new HashMap<>();
    private final Gyro gyro = new Gyro();
    private int frameIndex = -1;

    public static long[] generalPlatform() {
        long[] info = new long[25];
        info[1] = 1;
        info[3] = 16666666;
        info[4] = 1;
        info[5] = SENSOR_MODE_RAW;
        info[7] = -1;
        info[9] = 1;
        return info;
    }

    @Implementation
    protected long initNativeApi(GLSurfaceView view, Activity activity, int engineType) {
        return handles.incrementAndGet();
    }

    @Implementation
    protected long[] getPlatformInfo(long handle) {
        return platformInfo.clone();
    }

    @Implementation
    protected int getNVRParamI(long handle, int key) {
        Integer value = ints.get(key);
        return value == null ? 0 : value;
    }

    @Implementation
    protected void setNVRParamI(long handle, int key, int value) {
        ints.put(key, value);
        if (key == KEY_STATE && value == STATE_RESUME) {
            ReflectionHelpers.callInstanceMethod(service, "startSensor", ClassParameter.from(int.class, SENSOR_MODE_RAW));
            ReflectionHelpers.callInstanceMethod(service, "startVSync");
        } else if (key == KEY_STATE && value == STATE_PAUSE) {
            ReflectionHelpers.callInstanceMethod(service, "stopSensor");
            ReflectionHelpers.callInstanceMethod(service, "stopVSync");
        }
    }

    @Implementation
    protected void setNVRParamFloatArray(long handle, int key, float[] values) {
        floats.put(key, values.clone());
    }

    /**
     * The float values last set for the key, or null.
     */
    public float[] getFloatParam(int key) {
        return floats.get(key);
    }

    @Implementation
    protected void setNVRParamS(long handle, int key, String value) {
        strings.put(key, value);
    }

    @Implementation
    protected void onRevSensorData(long handle, int sensorType, long timestamp, int accuracy, float[] values) {
        gyro.onEvent(sensorType, timestamp, values);
    }

    /**
     * The head view for the coming frame: the external sensor's when key 41 says it supplies
     * rotation, else the integrated gyroscope's.
     */
    @Implementation
    protected float[] preDraw(long handle) {
        frameIndex++;
        if (getNVRParamI(handle, KEY_EXT_SENSOR) == 1) {
            return ReflectionHelpers.callInstanceMethod(service, "getHeadInfoFromExtSensor");
        }
        return gyro.headView();
    }

    @Implementation
    protected int preDrawEye(long handle, int eye) {
        return frameIndex;
    }

    @Implementation
    protected void resetTracker(long handle) {
        gyro.reset();
    }

    @Implementation
    protected boolean isBrisatoApp(long handle) {
        return false;
    }

    @Implementation
    protected boolean verifyTokenData(long handle, String packageName) {
        return false;
    }

    @Implementation
    protected boolean isLauncherApp(String packageName) {
        return false;
    }
}
