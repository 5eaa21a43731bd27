/*
 * Combines an external tracking device, reached through a ValsaTra service, with the Android
 * motion sensors. The constructor starts the service. start resumes it and, unless
 * isCardboardMode() is true, registers Android sensors whose events are forwarded only when no
 * external device is connected or the device gives position only. Service and device callbacks set
 * the mode, which decides whether external events deliver a rotation matrix, a position or both.
 * If an Android event finds no external event for over five minutes, the device is treated as
 * disconnected. stop pauses both sources; destroy stops the service.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.tracker.SensorRegistrar;
import com.valsatra.ValsaTra;
import com.valsatra.ValsaTraEvent;
import com.valsatra.ValsaTraService;

public final class ValsaTraSensor extends SensorBase implements ValsaTraService.OnValsaTraListener {
	private static final String TAG = "ccc";
	private ValsaTraService mValsaTraService;
	private SensorRegistrar trackerHelper;
	private boolean extDeviceConnected = false;
	/**
	 * Wall-clock time in ms of the last external event, refreshed by each onValsaTraEvent and by
	 * start and destroy; the Android sensor callback compares it against the timeout.
	 */
	private long lastEventTime = 0;

	private NVRSensorListener listener;

	public ValsaTraSensor(Context ctx, BrisatoVR.SensorType engineType) {
		super(engineType);
		Log.d(TAG, "ExtAndroid Sensor Init");
		mValsaTraService = ValsaTra.getValsaTraService(ctx);
		mValsaTraService.setMainHandler(new Handler(ctx.getMainLooper()));
		mValsaTraService.setFeature(ValsaTra.Feature.FEATURE_ORIGIN);
		mValsaTraService.setValsaTraListener(this);
		mValsaTraService.onStart();
	}

	@Override
	public final void start(Context context, int samplingPeriod,
			final NVRSensorListener listener) {
		mValsaTraService.onResume();

		this.listener = listener;
		// A null service counts as not in cardboard mode, so the Android sensors are registered.
		boolean cardboardMode = getBrisatoVRService() != null
				&& getBrisatoVRService().isCardboardMode();

		if (!cardboardMode) {
			if (trackerHelper == null) {
				// Kept across start calls; stop pauses it and clears the field, so the next start
				// builds a new one.
				trackerHelper = new SensorRegistrar(context, samplingPeriod);
			}
			lastEventTime = System.currentTimeMillis();

			trackerHelper.startListening(new SensorEventListener() {

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					// In these cases external events carry no rotation, so the Android sensors
					// supply it.
					if (!extDeviceConnected || getMode() == MODE_POSITION_ONLY) {
						ValsaTraSensor.this.listener.onAccuracyChanged(sensor, accuracy);
					}
				}

				@Override
				public void onSensorChanged(SensorEvent event) {

					// The timeout is checked only when an Android event arrives: 5*60*1000 =
					// 300000 ms, so a last external event at t triggers fallback on the first
					// Android event after t + 300000.
					if (extDeviceConnected
							&& (System.currentTimeMillis() - lastEventTime) > 5 * 60 * 1000) {
						extDeviceConnected = false;
						setMode(MODE_NONE);
						if (brisatoService != null) {
							brisatoService.setIntKeyValue(BrisatoVRService.NVR_EXT_SENSOR, 0);
						}
						// lastEventTime is pushed 30 minutes ahead; a new onValsaTraEvent resets it
						// to the current time.
						lastEventTime = System.currentTimeMillis() + 30 * 60
								* 1000;
						Log.d(TAG,
								"Ext Device Sensor Data TimeOut , > 300s !!! So We use android sensor ......");
					}

					// After a timeout the flag is already false, so this same event is forwarded.
					if (!extDeviceConnected || getMode() == MODE_POSITION_ONLY) {
						ValsaTraSensor.this.listener.onSensorChanged(event);
					}
				}
			});
		}
	}

	@Override
	public final void destroy() {
		extDeviceConnected = false;
		lastEventTime = System.currentTimeMillis();
		if (mValsaTraService != null) {
			mValsaTraService.onStop();
		}
	}

	@Override
	public final void onValsaTraDevice(int state, int type) {
		// state: 1 : ext device ok ; 2: ext device error.
		Log.d(TAG, "onValsaTraDevice_" + "type=" + type + ",state=" + state
				+ ",modetype=" + getMode());

		// Any state other than CONNECTED counts as disconnected.
		this.extDeviceConnected = state == ValsaTra.Connect.CONNECTED;

		if (!extDeviceConnected) {
			setMode(MODE_NONE);
		} else {
			// Connected with rotation gives MODE_POSITION_ROTATION (3) and NVR_EXT_SENSOR 1;
			// connected without rotation gives MODE_POSITION_ONLY (2) and 0; any other state gives
			// MODE_NONE and 0.
			setMode(mValsaTraService.isRotationEnable() ? MODE_POSITION_ROTATION
					: MODE_POSITION_ONLY);
		}

		if (brisatoService != null) {
			// NVR_EXT_SENSOR is 1 only when the external device is connected and supplies rotation.
			int sensorStatus = extDeviceConnected && isRotationMode() ? 1 : 0;
			brisatoService.setIntKeyValue(BrisatoVRService.NVR_EXT_SENSOR,
					sensorStatus);
		}

		Log.d(TAG, "onValsaTraDevice_" + "type=" + type + ",state=" + state
				+ ",modetype=" + getMode() + ",extDeviceConnected="
				+ extDeviceConnected);
	}

	@Override
	public final void onValsaTraEvent(int type, ValsaTraEvent event) {
		// Any event, whatever the mode, restarts the five-minute timeout.
		lastEventTime = System.currentTimeMillis();

		if (listener != null) {
			// Q1 to Q4 go to SensorManager in that order, filling a 4x4 matrix.
			if (getMode() == MODE_ROTATION_ONLY
					|| getMode() == MODE_POSITION_ROTATION) {
				// 3DOF

				float rotation[] = new float[16];
				SensorManager
						.getRotationMatrixFromVector(
								rotation,
								new float[] { event.getQ1(), event.getQ2(),
										event.getQ3(), event.getQ4() });
				listener.onHeadRotation(rotation);
			}

			if (getMode() == MODE_POSITION_ONLY
					|| getMode() == MODE_POSITION_ROTATION) {
				// 6DOF
				float[] position = new float[] { event.getX(), event.getY(),
						event.getZ() };
				listener.onHeadPosition(position);
			}

			// In MODE_NONE the event only produces a warning.
			if (getMode() == MODE_NONE) {
				Log.w(TAG, "onValsaTraEvent _MODE_NONE_ check it !!!");
			}
		}
	}

	@Override
	public final void onValsaTraService(boolean running) {
		Log.d(TAG, "onValsaTraService_" + running);

		if (!running) {
			setMode(MODE_NONE);
		} else {
			// ROTATION_ONLY is set first, and onValsaTraDevice then replaces it based on the current
			// connection.
			setMode(MODE_ROTATION_ONLY);
			// onValsaTraDevice only logs the device type; the connection state alone picks the
			// mode.
			onValsaTraDevice(mValsaTraService.isValsaTraConn() ? ValsaTra.Connect.CONNECTED : ValsaTra.Connect.DISCONNECTED, ValsaTra.Device.INTEL_REAL_SENSE);
		}
	}

	@Override
	public final void reset() {
		// Without a connected device the reset is only logged.
		if (extDeviceConnected && mValsaTraService != null) {
			mValsaTraService.reset();
		} else {
			Log.d(TAG,
					"reset_" + "extDeviceConnected=" + extDeviceConnected
							+ ",mValsaTraService="
							+ (mValsaTraService == null));
		}
	}

	@Override
	public final void stop() {
		// The service is paused here to match onResume in start, while destroy stops it.
		if (trackerHelper != null) {
			trackerHelper.pause();
			trackerHelper = null;
		}

		if (mValsaTraService != null) {
			mValsaTraService.onPause();
		}

	}

}
