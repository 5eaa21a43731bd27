// Stand-in for the Cardboard SDK, which this repository cannot have: only what the SDK calls.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import standin.Gyro;

/**
 * Keeps its settings and device params, tracks the head from the device's gyroscope while
 * resumed, and drives a stereo renderer: per frame the head transform, the left (type 1) and
 * right (type 2) eye with views offset by half the lens distance, then the end of the frame.
 * Both eyes are drawn whether or not VR mode is on.
 */
public class CardboardViewNativeImpl implements CardboardViewApi {
    private final SensorManager sensorManager;
    private final Gyro gyro = new Gyro();
    private CardboardDeviceParams params = new CardboardDeviceParams();
    private boolean vrMode = true;
    private boolean distortionCorrection = true;
    private boolean alignmentMarker = false;
    private boolean settingsButton = true;
    private boolean restoreGLState = false;
    private boolean lowLatency = false;
    private boolean displayStabilization = false;
    private boolean gyroBiasEstimation = true;
    private boolean neckModel = true;
    private boolean chromaticAberrationCorrection = false;
    private int width;
    private int height;

    private final SensorEventListener gyroListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            gyro.onEvent(event.sensor.getType(), event.timestamp, event.values);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public CardboardViewNativeImpl(Context context, GLSurfaceView view) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public GLSurfaceView.Renderer setRenderer(final CardboardView.StereoRenderer renderer) {
        return new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                renderer.onSurfaceCreated(config);
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int w, int h) {
                width = w;
                height = h;
                renderer.onSurfaceChanged(w / 2, h);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                float[] head = gyro.headView();
                renderer.onNewFrame(new HeadTransform(head));
                renderer.onDrawEye(new Eye(Eye.Type.LEFT, eyeView(head, 1)));
                renderer.onDrawEye(new Eye(Eye.Type.RIGHT, eyeView(head, -1)));
                renderer.onFinishFrame(new Viewport(0, 0, width, height));
            }
        };
    }

    private float[] eyeView(float[] head, int side) {
        float[] offset = new float[16];
        Matrix.setIdentityM(offset, 0);
        Matrix.translateM(offset, 0, side * params.getInterLensDistance() / 2, 0, 0);
        float[] view = new float[16];
        Matrix.multiplyMM(view, 0, head, 0, offset, 0);
        return view;
    }

    @Override
    public CardboardDeviceParams getCardboardDeviceParams() {
        return params;
    }

    @Override
    public void updateCardboardDeviceParams(CardboardDeviceParams params) {
        this.params = params;
    }

    @Override
    public void resetHeadTracker() {
        gyro.reset();
    }

    @Override
    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    @Override
    public boolean getVRMode() {
        return vrMode;
    }

    @Override
    public void setDistortionCorrectionEnabled(boolean enabled) {
        // This only stores the flag and no lens distortion pass runs here, whereas the Cardboard
        // SDK distorts the eye images when it is on.
        distortionCorrection = enabled;
    }

    @Override
    public boolean getDistortionCorrectionEnabled() {
        return distortionCorrection;
    }

    @Override
    public void setAlignmentMarkerEnabled(boolean enabled) {
        alignmentMarker = enabled;
    }

    @Override
    public boolean getAlignmentMarkerEnabled() {
        return alignmentMarker;
    }

    @Override
    public void setSettingsButtonEnabled(boolean enabled) {
        settingsButton = enabled;
    }

    @Override
    public void setRestoreGLStateEnabled(boolean enabled) {
        restoreGLState = enabled;
    }

    @Override
    public void setLowLatencyModeEnabled(boolean enabled) {
        lowLatency = enabled;
    }

    @Override
    public void setElectronicDisplayStabilizationEnabled(boolean enabled) {
        displayStabilization = enabled;
    }

    @Override
    public void setGyroBiasEstimationEnabled(boolean enabled) {
        gyroBiasEstimation = enabled;
    }

    @Override
    public void setNeckModelEnabled(boolean enabled) {
        // Like the other flags set below, this is only stored: the gyroscope's head view reaches
        // the renderer unchanged, whereas the Cardboard SDK adds a neck offset to it when the neck
        // model is on.
        neckModel = enabled;
    }

    @Override
    public void setChromaticAberrationCorrectionEnabled(boolean enabled) {
        chromaticAberrationCorrection = enabled;
    }

    @Override
    public void onResume() {
        // Only the gyroscope is registered, whereas the Cardboard SDK's head tracker also reads
        // the accelerometer.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor != null) {
            sensorManager.registerListener(gyroListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onPause() {
        sensorManager.unregisterListener(gyroListener);
    }

    @Override
    public void onDetachedFromWindow() {
        onPause();
    }
}
