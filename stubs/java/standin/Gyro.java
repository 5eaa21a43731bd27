package standin;

import android.hardware.Sensor;
import android.opengl.Matrix;

/**
 * Stand-in helper shared by the device stand-ins (native engine, native tracker, Cardboard):
 * integrates gyroscope rates (rad/s, nanosecond timestamps) into a head rotation. The head view
 * is the inverse (transpose) of the integrated device rotation.
 */
public final class Gyro {
    private final float[] rotation = new float[16];
    private long lastTimestamp = -1;

    public Gyro() {
        reset();
    }

    /**
     * Events of other sensor types are ignored; the first gyroscope event only sets the clock.
     */
    public synchronized void onEvent(int sensorType, long timestamp, float[] values) {
        if (sensorType != Sensor.TYPE_GYROSCOPE) {
            return;
        }
        if (lastTimestamp >= 0) {
            float dt = (timestamp - lastTimestamp) * 1e-9f;
            float rate = Matrix.length(values[0], values[1], values[2]);
            if (dt > 0 && rate > 0) {
                float[] delta = new float[16];
                Matrix.setRotateM(delta, 0, (float) Math.toDegrees(rate * dt),
                        values[0] / rate, values[1] / rate, values[2] / rate);
                float[] next = new float[16];
                Matrix.multiplyMM(next, 0, rotation, 0, delta, 0);
                System.arraycopy(next, 0, rotation, 0, 16);
            }
        }
        lastTimestamp = timestamp;
    }

    public synchronized float[] headView() {
        float[] view = new float[16];
        Matrix.transposeM(view, 0, rotation, 0);
        return view;
    }

    /**
     * Back to looking straight ahead.
     */
    public synchronized void reset() {
        Matrix.setIdentityM(rotation, 0);
    }
}
