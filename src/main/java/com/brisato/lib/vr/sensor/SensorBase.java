/*
 * Base for head sensors: keeps the sensor type given at construction, an optional BrisatoVRService
 * and a mode from 0 to 3. Subclasses implement start, reset and stop and set the mode from their
 * sources. MODE_POSITION_ROTATION is 3, the two single modes combined, and isRotationMode accepts
 * it or MODE_ROTATION_ONLY.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;

public abstract class SensorBase {
	public static final int MODE_NONE = 0;
	public static final int MODE_ROTATION_ONLY = 1;
	public static final int MODE_POSITION_ONLY = 2;
	public static final int MODE_POSITION_ROTATION = 3;

	private int mode = MODE_NONE;

	protected BrisatoVRService brisatoService;

	private BrisatoVR.SensorType config;
	
	public SensorBase(BrisatoVR.SensorType engineType) {
		config = engineType;
	}

	/**
	 * Does nothing by default; subclasses override it to release resources.
	 */
	public void destroy() {

	}

	public final BrisatoVR.SensorType getConfig() {
		return config;
	}

	public final int getMode() {
		return mode;
	}

	public final boolean isRotationMode() {
		return mode == MODE_ROTATION_ONLY || mode == MODE_POSITION_ROTATION;
	}

	public abstract void start(Context context, int samplingPeriod,
			NVRSensorListener listener);

	public abstract void reset();

	public abstract void stop();

	public final BrisatoVRService getBrisatoVRService() {
		return brisatoService;
	}

	/**
	 * brisatoService may stay null; subclasses check it before use.
	 */
	public final void setService(BrisatoVRService service) {
		brisatoService = service;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}
}
