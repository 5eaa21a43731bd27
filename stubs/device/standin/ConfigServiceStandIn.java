/*
 * Serves an INVRService binder whose getNVRConfig returns a new NVRConfig built by writing the
 * public config field to a Parcel and reading it back. The setter and listener calls only record
 * into public fields for tests to read.
 */
package standin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.brisato.vrconfig.INVRListener;
import com.brisato.vrconfig.INVRService;
import com.brisato.vrconfig.NVRConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the VR config service (another app on the device, action
 * com.brisato.vr.sdk.service): serves the NVRConfig and channel it is given, as a copy sent through
 * a Parcel, keeps the levels, platform and helper flags its clients set, and holds the listeners
 * through which it drives them.
 */
public class ConfigServiceStandIn extends Service {
    public static final String ACTION = "com.brisato.vr.sdk.service";

    public NVRConfig config = new NVRConfig();
    public String channel = "";
    public int cpuLevel = -1;
    public int gpuLevel = -1;
    public int dtrLevel = -1;
    public int platform = -1;
    public final Map<String, Boolean> helperEnabled = new HashMap<>();
    public final List<INVRListener> listeners = new CopyOnWriteArrayList<>();

    private final INVRService.Stub binder = new INVRService.Stub() {
        @Override
        public NVRConfig getNVRConfig() {
            Parcel parcel = Parcel.obtain();
            try {
                config.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                return NVRConfig.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        }

        @Override
        public String getChannel() {
            return channel;
        }

        @Override
        public void registerListener(INVRListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(INVRListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void setCPUPerformanceLevel(int level) {
            cpuLevel = level;
        }

        @Override
        public void setGPUPerformanceLevel(int level) {
            gpuLevel = level;
        }

        @Override
        public void setDTRLevel(int level) {
            dtrLevel = level;
        }

        @Override
        public void setPlatform(int platformId) {
            platform = platformId;
        }

        @Override
        public void setEnableHelper(String packageName, boolean enable) {
            helperEnabled.put(packageName, enable);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
