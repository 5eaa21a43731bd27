/*
 * Feeds Android sensor events into a native tracking service, held as the long handle
 * nativeService, and reads back the fused head pose as a 4x4 matrix or a quaternion.
 * SensorRegistrar delivers events on its own thread to onSensorChanged. onSensorChanged forwards
 * them to the service and reposts them on mHandler to any extra listeners registered here. Native
 * calls are guarded by nativeService != 0, so with no service the tracker returns zero arrays and
 * ignores input. reportData lets callers push gyroscope, accelerometer and magnetometer samples
 * directly.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.vr.Logger;
import com.brisato.lib.vr.Platform;

import java.util.ArrayList;

/**
 * Tracker Native库,内置传感器
 */

public class TrackerNative extends TrackerBase implements SensorEventListener {

    /**
     * Zero means there is no native service. It is set by the three-argument constructor or by
     * initAPI, and cleared by onStop.
     */
    private long nativeService = 0L;
    private SensorRegistrar sensorRegistrar;

    /**
     * cpp native functions
     **/

    private native long getNativeService(int[] param);

    private native void setLog(int enabled);

    private native int getVersion(long service);

    private native void onResume(long service);

    private native void onPause(long service);

    private native void onRevEvent(long service, int type, long timestamp, int accuracy, float[] values);

    private native void resetNative(long service);

    private native void startSensorNative(long service);

    private native void stopSensorNative(long service);

    private native float[] getHeadInfoNative(long service, long delayNanos);

    private native float[] getQuat(long service, long delayNanos);

    private native void destoryService(long service);

    private native void setAlgMode(long service, int mode);

    /**
     * Extra listeners that receive each event after the native service does. Duplicates are
     * skipped when registering.
     */
    private ArrayList<SensorEventListener> sensorEventListeners = new ArrayList<>();
    /**
     * Handler on the constructing thread. It is null when the two-argument constructor gets
     * anything but SYSTEM, and then listener notification is skipped.
     */
    private Handler mHandler;

    // system sensor
    public static final int SYSTEM = 0;
    /**
     * Any value but SYSTEM in the two-argument constructor leaves sensorRegistrar and mHandler
     * null, so no system sensors are registered.
     */
    public static final int NINEAXIS = 1;

    /**
     * 9 axis
     */
    public static final int ALG_MODE_9 = 9;

    /**
     * initAPI passes this mode to setAlgMode.
     */
    public static final int ALG_MODE_6 = 6;

    /**
     * This constructor never loads the native library, so nativeService stays 0 until initAPI
     * succeeds.
     */
    public TrackerNative(Context context, int sensorManagerkTp) {
        super(context);
        if (sensorManagerkTp == SYSTEM) {
            // The raw-data mode registers the calibrated gyroscope, accelerometer and magnetometer.
            sensorRegistrar = new SensorRegistrar(context, Platform.TRACKING_RAW);
            mHandler = new Handler();
        }
    }

    public TrackerNative(Context context, int game, Platform platform) {
        super(context);
        sensorRegistrar = new SensorRegistrar(context, game);
        mHandler = new Handler();

        // If loading fails, the constructor returns with nativeService still 0 while
        // sensorRegistrar and mHandler are already set. Sensors then still register, but
        // onSensorChanged ignores their events.
        try {
            System.loadLibrary("nvr_tracker");
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("Tracker", "can not find lib: nvr_tracker");
            return;
        }

        // Sends the sensor mode, a zero and the platform id; the returned version is only logged.
        this.nativeService = getNativeService(new int[]{game, 0, platform.getPlatform()});
        int version = getVersion(nativeService);
        Log.i(Logger.logTag, ">>>> Load Brisato Tracker Lib >> Version: " + version);
        // Goes through the boolean overload, which checks nativeService before making the native
        // call.
        setLog(true);
    }

    @Override
    public void onStart() {

    }

    /**
     * Releases the native tracker service.
     */
    @Override
    public void onStop() {
        if (nativeService != 0L) {
            destoryService(nativeService);
            nativeService = 0L;
        }
    }

    @Override
    public float[] getCurrentRotationMatrix(long sTimeMs) {
        // Without a service the result is an all-zero matrix, not the identity.
        return nativeService == 0L ? new float[16] : getHeadInfoNative(nativeService, sTimeMs);
    }

    @Override
    public HeadInfo getHeadInfo() {
        return getHeadInfo(0);
    }

    @Override
    public HeadInfo getHeadInfo(long sTimeMs) {

        if (headInfo == null) {
            headInfo = new HeadInfo();
        }

        // judge
        if (nativeService != 0L && !locked) {
            float[] mat = getCurrentRotationMatrix(sTimeMs);
            headInfo.updateHeadView(mat);
        }
        return headInfo;
    }

    @Override
    public void reset() {
        if (nativeService != 0L)
            resetNative(nativeService);
    }

    public void setLog(boolean isLog) {
        if (nativeService != 0L)
            setLog(isLog ? 1 : 0);
    }

    @Override
    public void startTracker() {
        super.startTracker();

        // With a null registrar, only the native start runs.
        if (sensorRegistrar != null) {
            sensorRegistrar.startListening(this);
        }

        if (nativeService != 0L) {
            startSensorNative(nativeService);
        }
    }

    @Override
    public void stopTracker() {
        super.stopTracker();
        if (sensorRegistrar != null) {
            sensorRegistrar.pause();
        }

        // Stops the native sensors after the registrar has stopped delivering events.
        if (nativeService != 0L) {
            stopSensorNative(nativeService);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unlike stopTracker, this leaves the stopped flag unchanged and calls the native onPause
        // instead of stopSensorNative.
        if (sensorRegistrar != null) {
            sensorRegistrar.pause();
        }
        if (nativeService != 0L)
            onPause(nativeService);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers this object, which makes the registrar replace any existing registration
        // and thread.
        if (sensorRegistrar != null) {
            sensorRegistrar.startListening(this);
        }

        if (nativeService != 0L) {
            onResume(nativeService);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are dropped, for extra listeners too, until a native service exists.
        if (nativeService != 0L) {
            onRevEvent(nativeService, event.sensor.getType(), event.timestamp, event.accuracy, event.values);
            notitySensorChanged(event);
        }
    }

    private void notitySensorChanged(final SensorEvent event) {
        // The size check skips posting when nobody listens. Delivery happens later on mHandler's
        // thread, holding the list's lock while iterating.
        if (sensorEventListeners.size() == 0 || mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    for (SensorEventListener listener : sensorEventListeners) {
                        listener.onSensorChanged(event);
                    }
                }
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not gated on nativeService, unlike onSensorChanged.
        notityAccuracyChanged(sensor, accuracy);
    }

    private void notityAccuracyChanged(final Sensor sensor, final int accuracy) {
        if (sensorEventListeners.size() == 0 || mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    for (SensorEventListener listener : sensorEventListeners) {
                        listener.onAccuracyChanged(sensor, accuracy);
                    }
                }
            }
        });
    }

    public void registerSensorEventListener(SensorEventListener eventListener) {
        if (!sensorEventListeners.contains(eventListener)) {
            sensorEventListeners.add(eventListener);
        }
    }

    public void unRegisterSensorEventListener(SensorEventListener eventListener) {
        // Removing a listener that is not registered does nothing.
        if (sensorEventListeners.contains(eventListener)) {
            sensorEventListeners.remove(eventListener);
        }
    }

    /**
     * Returns false only when the library cannot be loaded. Otherwise a new service replaces any
     * earlier one, and ALG_MODE_6 is selected.
     */
    public boolean initAPI() {
        try {
            System.loadLibrary("nvr_tracker");
            Log.e("nvr-tracker", "load lib nvr tracker success");
        } catch (Throwable e) {
            Log.e("nvr-tracker", "can not link nvr tracker");
            return false;
        }
        // A service from an earlier call is released first.
        if (nativeService != 0L) {
            destoryService(nativeService);
        }
        // The fixed parameters mirror the raw-data sensor mode passed to SensorRegistrar, with the
        // second and third values set to zero.
        this.nativeService = getNativeService(new int[]{Platform.TRACKING_RAW, 0, 0});
        int version = getVersion(nativeService);
        Log.i(Logger.logTag, ">>>> Load Brisato Tracker Lib >> Version: " + version + ",nativeService: " + nativeService);
        setAlgMode(nativeService, ALG_MODE_6);

        return true;
    }

    public void reportData(float[] g, float[] a, float[] m) {
        if (nativeService == 0L) {
            return;
        }
        // The same System.nanoTime timestamp and an accuracy of 0 are used for all three samples.
        long timestamp = System.nanoTime();
        // Reported as Android's sensor types: gyroscope (g), accelerometer (a), magnetic field (m).
        onRevEvent(nativeService, Sensor.TYPE_GYROSCOPE, timestamp, 0, g);
        onRevEvent(nativeService, Sensor.TYPE_ACCELEROMETER, timestamp, 0, a);
        onRevEvent(nativeService, Sensor.TYPE_MAGNETIC_FIELD, timestamp, 0, m);

    }

    /**
     * Builds headView times a translation: eyeIdx 1 shifts +0.0305 along x, 2 shifts -0.0305, and
     * any other index keeps the identity. With an identity pose and eyeIdx 1, the result is the
     * identity with entry 12 set to 0.0305. It uses the last stored pose and samples a new one
     * only when headInfo is null.
     */
    public float[] getEyeView(int eyeIdx) {
        float[] eye = new float[16];
        Matrix.setIdentityM(eye, 0);
        if (eyeIdx == 1) {
            Matrix.translateM(eye, 0, 0.0305f, 0.0f, 0.0f);
        } else if (eyeIdx == 2) {
            Matrix.translateM(eye, 0, -0.0305f, 0.0f, 0.0f);
        }

        if (headInfo == null) {
            getHeadInfo(40 * 1000 * 1000);
        }

        Matrix.multiplyMM(eye, 0, headInfo.getHeadView(), 0, eye, 0);
        return eye;
    }

    public float[] getQuatNative() {
        // Passes 20,000,000 ns, that is 20 ms, as the delay; without the native service all zero.
        return nativeService == 0L ? new float[4] : getQuat(nativeService, 20 * 1000 * 1000);
    }

}
