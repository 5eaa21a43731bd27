/*
 * Registers one SensorEventListener with the system SensorManager so that its callbacks run on a
 * dedicated HandlerThread. The set of sensors is chosen from the mode given at construction.
 * startListening unregisters any earlier listener and quits any live earlier thread before
 * registering afresh. pause unregisters the listener and quits the thread. Only one listener is
 * held at a time.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.brisato.lib.vr.Logger;
import com.brisato.lib.vr.Platform;

/**
 * 传感器注册类
 */
public final class SensorRegistrar {

    /**
     * Defaults to the raw mode, but the constructor always overwrites it.
     */
    private int sensorMode = Platform.TRACKING_RAW;
    private Handler sensorHandler;
    private HandlerThread sensorThread;
    private SensorManager mSensorManager;
    private SensorEventListener sensorListener;

    /**
     * @param context
     * @param mode    传感器模式
     */
    public SensorRegistrar(Context context, int mode) {
        this.sensorMode = mode;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * 监听传感器信息
     */
    public final void startListening(SensorEventListener listener) {
        // A null listener is ignored and leaves any current registration running.
        if (listener == null) {
            return;
        }
        // unregisterListener with only the listener removes it from every sensor it was registered
        // for.
        if (sensorListener != null) {
            mSensorManager.unregisterListener(sensorListener);
        }
        sensorListener = listener;

        // Restarting removes the old listener's registrations and quits the old thread first.
        if (sensorThread != null && sensorThread.isAlive()) {
            Log.w(Logger.logTag, "already has sensor");
            sensorThread.quitSafely();
        }
        Log.i(Logger.logTag, "sensor manager on resume: " + sensorMode);

        // A new thread is made each time, since a quit HandlerThread cannot be restarted. The
        // Handler bound to its looper is passed to every registerListener call, so events arrive
        // on this thread rather than the caller's.
        sensorThread = new HandlerThread("thread-sensor-data");
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());


        // 102/104: 校准传感器; 103: 未校准传感器; 101/104: 额外注册旋转矢量
        boolean succ = false;
        if (null != sensorListener) {
            // TRACKING_RAW_ALL satisfies this first test, so the uncalibrated branch below runs
            // only for TRACKING_RAW_UNCALIBRATED.
            if (this.sensorMode == Platform.TRACKING_RAW || this.sensorMode == Platform.TRACKING_RAW_ALL) {
                succ = mSensorManager.registerListener(sensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                Log.i(Logger.logTag, "sensor manager registerListener TYPE_GYROSCOPE : " + succ);

                succ = mSensorManager.registerListener(sensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);

                Log.i(Logger.logTag, "sensor manager registerListener TYPE_ACCELEROMETER : " + succ);

                succ = mSensorManager.registerListener(sensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                Log.i(Logger.logTag, "sensor manager registerListener TYPE_MAGNETIC_FIELD : " + succ);

            } else if (this.sensorMode == Platform.TRACKING_RAW_UNCALIBRATED || this.sensorMode == Platform.TRACKING_RAW_ALL) {
                succ = mSensorManager.registerListener(sensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                Log.i(Logger.logTag, "sensor manager registerListener TYPE_GYROSCOPE_UNCALIBRATED : " + succ);

                succ = mSensorManager.registerListener(sensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                Log.i(Logger.logTag, "sensor manager registerListener TYPE_ACCELEROMETER : " + succ);

                succ = mSensorManager.registerListener(sensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                Log.i(Logger.logTag, "sensor manager registerListener TYPE_MAGNETIC_FIELD_UNCALIBRATED : " + succ);
            }

            // Checked independently of the branch above, so TRACKING_RAW_ALL gets the rotation
            // vector on top of the calibrated gyroscope, accelerometer and magnetometer. The
            // result of this registration is not kept.
            if (this.sensorMode == Platform.TRACKING_QUAT || this.sensorMode == Platform.TRACKING_RAW_ALL) {
                mSensorManager.registerListener(sensorListener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
            }
        }
        // In the raw branches this logs only the last registration's result. In TRACKING_QUAT mode
        // succ is never assigned and logs false.
        Log.i(Logger.logTag, "sensor manager registerListener: " + succ);
    }

    /**
     * 暂停监听传感器
     */
    public final void pause() {
        Log.i(Logger.logTag, "sensor manager on pause");

        // Clearing sensorListener means a later startListening has nothing to unregister. The
        // thread reference stays, and startListening quits it only if it is still alive.
        if (sensorListener != null) {
            mSensorManager.unregisterListener(sensorListener);
            sensorListener = null;
        }

        if (sensorThread != null) {
            // quitSafely lets messages that are already due be handled before the looper stops.
            sensorThread.quitSafely();
            sensorHandler = null;
        }

        Log.i(Logger.logTag, "sensor manager on pause end");
    }

}
