/*
 * Receives Android sensor events, head position and a 16-float head rotation matrix.
 */
package com.brisato.lib.vr.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

public interface NVRSensorListener {
	public void onAccuracyChanged(Sensor sensor, int accuracy);
	public void onSensorChanged(SensorEvent event);
	public void onHeadPosition(float[] position);
	public void onHeadRotation(float[] rotMatrix);
}
