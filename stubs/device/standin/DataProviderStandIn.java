/*
 * Until the first rotation-vector event, the orientation is the identity quaternion (w = 1), and
 * it stays so if the device has no such sensor. getQuaternion reorders the sensor's (w, x, y, z)
 * into (w, -z, -x, y). permissionObtain grants only 32 lowercase hex characters and pushes the
 * answer to every registered callback.
 */
package standin;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.dlodlo.dataprovider.IService;
import com.dlodlo.dataprovider.IServiceCallback;
import com.dlodlo.dataprovider.Quaternion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the headset's data provider (another app on the device, package
 * com.dlodlo.dataprovider): follows the device's rotation-vector sensor and answers its
 * orientation as a quaternion in the provider's axes; grants a client that presents a well-formed
 * MD5 key.
 */
public class DataProviderStandIn extends Service implements SensorEventListener {
    public static final String ACTION = "com.dlodlo.dataprovider.IService";
    public static final String PACKAGE = "com.dlodlo.dataprovider";

    private final float[] orientation = {1f, 0f, 0f, 0f};
    private final List<IServiceCallback> callbacks = new CopyOnWriteArrayList<>();
    private SensorManager sensorManager;

    private final IService.Stub binder = new IService.Stub() {
        @Override
        public Quaternion getQuaternion() {
            synchronized (orientation) {
                float w = orientation[0];
                float x = orientation[1];
                float y = orientation[2];
                float z = orientation[3];
                return new Quaternion(new float[]{w, -z, -x, y});
            }
        }

        @Override
        public void registerCallback(IServiceCallback callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterCallback(IServiceCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void permissionObtain(String md5Key) throws RemoteException {
            boolean granted = md5Key != null && md5Key.matches("[0-9a-f]{32}");
            for (IServiceCallback callback : callbacks) {
                callback.pushPermission(granted);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (orientation) {
            SensorManager.getQuaternionFromVector(orientation, event.values);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
