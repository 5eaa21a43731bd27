package standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.valsatra.ValsaTra;
import com.valsatra.ValsaTraEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ruiyue.valsatra.sdk.IValsaTraListener;
import ruiyue.valsatra.sdk.IValsaTraService;

/**
 * Stand-in for the external 6DoF tracking service (another app on the device, action
 * ruiyue.valsatra.service): reports its tracking device's connection and whether it tracks
 * rotation, and pushes each pose it tracks to its listeners as a Bundle, the position relative to
 * the origin that reset last set.
 */
public class ValsaTraServiceStandIn extends Service {
    public static final String ACTION = ValsaTra.SERVICE_NAME;

    public boolean rotationEnabled = true;
    private boolean connected = false;
    private final float[] position = new float[3];
    private final float[] origin = new float[3];
    private Bundle lastEvent;
    private final List<IValsaTraListener> listeners = new CopyOnWriteArrayList<>();

    private final IValsaTraService.Stub binder = new IValsaTraService.Stub() {
        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public Bundle getValsaTraEvent() {
            return lastEvent;
        }

        @Override
        public boolean isRotationEnable() {
            return rotationEnabled;
        }

        @Override
        public boolean isValsaTraConn() {
            return connected;
        }

        @Override
        public void registerListener(IValsaTraListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(IValsaTraListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void reset() {
            System.arraycopy(position, 0, origin, 0, 3);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The tracking device comes or goes.
     */
    public void setConnected(boolean connected) throws RemoteException {
        this.connected = connected;
        for (IValsaTraListener listener : listeners) {
            listener.onValsaTraDevice(connected ? ValsaTra.Connect.CONNECTED : ValsaTra.Connect.DISCONNECTED,
                    ValsaTra.Device.INTEL_REAL_SENSE);
        }
    }

    /**
     * The device tracked a pose: a rotation quaternion (x, y, z, w) and a position in metres.
     */
    public void track(float[] rotation, float[] position) throws RemoteException {
        System.arraycopy(position, 0, this.position, 0, 3);
        lastEvent = new ValsaTraEvent(rotation[0], rotation[1], rotation[2], rotation[3], position[0] - origin[0],
                position[1] - origin[1], position[2] - origin[2], 0, SystemClock.uptimeMillis()).getBundle();
        for (IValsaTraListener listener : listeners) {
            listener.onValsaTraEvent(lastEvent);
        }
    }
}
